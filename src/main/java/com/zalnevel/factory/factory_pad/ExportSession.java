package com.zalnevel.factory.factory_pad;

import java.util.List;

import io.flutter.plugin.common.MethodChannel;

/**
 * One BLE diagnostics export, from the save picker to the written zip. Compared by identity.
 */
public final class ExportSession {
    public final String sessionId;
    public final int requestCode;
    public final MethodChannel.Result result;
    public final String summary;
    public final String reportSource;
    public final String eventSource;
    public final List sensitiveValues;
    // Written on the main thread, read by the writer on the exporter's executor.
    public volatile boolean cancelled;
    public boolean finished;

    public ExportSession(String sessionId, int requestCode, MethodChannel.Result result, String summary, String reportSource, String eventSource, List sensitiveValues) {
        this.sessionId = sessionId;
        this.requestCode = requestCode;
        this.result = result;
        this.summary = summary;
        this.reportSource = reportSource;
        this.eventSource = eventSource;
        this.sensitiveValues = sensitiveValues;
    }
}
