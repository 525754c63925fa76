package com.zalnevel.factory.factory_pad;

import io.flutter.plugin.common.MethodChannel;

import android.nfc.tech.TagTechnology;

public final class TagSession {
    public TagTechnology technology;
    public NfcErrorTask pendingTimeout;
    /**
     * ended and diagnostics are volatile, so a write on one thread is visible to reads on another
     * without a lock.
     */
    public volatile boolean ended;
    public volatile NfcIssuerDiagnostics diagnostics;
    
    public boolean formatAttempted;
    public final ToolRequest toolRequest;
    public final WriteRequest request;
    public final SessionTicket key;
    public final MethodChannel.Result result;

    public TagSession(SessionTicket key, MethodChannel.Result result, WriteRequest request, ToolRequest toolRequest) {
        this.key = key;
        this.result = result;
        this.request = request;
        this.toolRequest = toolRequest;
    }
}
