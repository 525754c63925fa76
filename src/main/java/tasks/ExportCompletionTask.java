package tasks;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zalnevel.factory.factory_pad.DiagnosticsExporter;
import com.zalnevel.factory.factory_pad.DocumentDeleteTask;
import com.zalnevel.factory.factory_pad.ExportSession;

/**
 * Posted to the main thread once the diagnostics zip is written: frees the export, then replies
 * saved, or deletes the document when the export was cancelled meanwhile.
 */
public final class ExportCompletionTask implements Runnable {
    public final ExportSession session;
    public final DiagnosticsExporter exporter;
    public final long sizeBytes;
    public final Uri uri;
    public final int kind;

    public ExportCompletionTask(ExportSession session, DiagnosticsExporter exporter, long sizeBytes, Uri uri, int kind) {
        this.session = session;
        this.exporter = exporter;
        this.sizeBytes = sizeBytes;
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DiagnosticsExporter exporter = this.exporter;
        ExportSession session = this.session;
        if (exporter.finishingSession == session) {
            exporter.finishingSession = null;
        }
        exporter.exportGuard.release(session.sessionId);
        if (session.cancelled) {
            exporter.executor.execute(new DocumentDeleteTask(exporter, uri, 2));
            DiagnosticsExporter.finishSession(session, "EXPORT_CANCELLED", "诊断报告保存已取消", null);
        } else if (!session.finished) {
            session.finished = true;
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("saved", Boolean.TRUE);
            reply.put("sizeBytes", sizeBytes);
            reply.put("uri", uri.toString());
            session.result.success(reply);
        }
        // The executor is kept for the write and any deletion; a disposed exporter ends it now.
        if (exporter.disposed) {
            exporter.executor.shutdown();
        }
    }
}
