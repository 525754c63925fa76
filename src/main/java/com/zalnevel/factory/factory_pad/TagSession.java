package com.zalnevel.factory.factory_pad;

import results.ResultCallback;

import android.nfc.tech.TagTechnology;

public final class TagSession {
    public TagTechnology technology;
    public NfcErrorTask pendingTimeout;
    /**
     * cancelled and state are volatile, so a write on one thread is visible to reads on another
     * without a lock.
     */
    public volatile boolean cancelled;
    public volatile NfcIssuerDiagnostics state;
    
    public boolean busy;
    public final ToolRequest toolRequest;
    public final WriteRequest request;
    public final SessionTicket key;
    public final ResultCallback logger;

    public TagSession(SessionTicket key, ResultCallback logger, WriteRequest request, ToolRequest toolRequest) {
        this.key = key;
        this.logger = logger;
        this.request = request;
        this.toolRequest = toolRequest;
    }
}
