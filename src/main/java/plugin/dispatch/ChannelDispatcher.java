package plugin.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import com.zalnevel.factory.factory_pad.CameraDiagnostics;
import com.zalnevel.factory.factory_pad.DiagnosticException;
import com.zalnevel.factory.factory_pad.DispatchTask;
import com.zalnevel.factory.factory_pad.ExportResult;
import com.zalnevel.factory.factory_pad.PlaybackSession2;
import com.zalnevel.factory.factory_pad.StageTask;
import com.zalnevel.factory.factory_pad.NfcIssuer;
import com.zalnevel.factory.factory_pad.ToolKind;

/**
 * Method-call handler for the app's feature channels; the kind selects the channel it serves:
 * 9 BLE scan bridge, 10 camera diagnostics, 11 NFC issuer.
 */
public final class ChannelDispatcher implements MethodChannel.MethodCallHandler {
    private final int kind;
    private final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 9:
                onBleScanCall(call, result);
                return;
            case 10:
                onCameraCall(call, result);
                return;
            default:
                onNfcCall(call, result);
        }
    }

    private void onBleScanCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    // Camera diagnostics: start and stop reply at once and report progress as events; the export
    // replies later, from MainActivity.onActivityResult(4371), ResultTask or a terminal stop.
    private void onCameraCall(MethodCall call, MethodChannel.Result result) {
        CameraDiagnostics diagnostics = (CameraDiagnostics) target;
        switch (call.method) {
            case "start": {
                String productId = call.argument("productId");
                String deviceName = call.argument("deviceName");
                String xp2pInfo = call.argument("xp2pInfo");
                String appKey = call.argument("appKey");
                String appSecret = call.argument("appSecret");
                if (diagnostics.session != null) {
                    diagnostics.stop("replaced");
                }
                PlaybackSession2 session = new PlaybackSession2(diagnostics.sessionSequence,
                        call.argument("diagnosticSessionId"), call.argument("attemptId"), productId, deviceName);
                diagnostics.session = session;
                // The session's secrets are kept for redacting a later export.
                for (String secret : new String[]{appKey, appSecret, xp2pInfo}) {
                    if (secret != null) {
                        diagnostics.pendingEvents.add(secret);
                    }
                }
                StageTask readyTimeout = new StageTask(diagnostics, session, "ready", 0);
                diagnostics.mainHandler.postDelayed(readyTimeout, 20_000L);
                session.stallCallback = readyTimeout;
                diagnostics.workerExecutor.execute(new DispatchTask(diagnostics, session, productId, deviceName, xp2pInfo, appKey, appSecret, 0));
                result.success(null);
                return;
            }
            case "stop": {
                String reason = call.argument("reason");
                if (!CameraDiagnostics.stopReasons.contains(reason)) {
                    result.error("INVALID_ARGUMENT", "unknown stop reason: " + reason, null);
                    return;
                }
                diagnostics.stop(reason);
                result.success(diagnostics.lastSnapshot);
                return;
            }
            case "getSnapshot":
                result.success(diagnostics.session != null ? CameraDiagnostics.buildSnapshot(diagnostics.session) : diagnostics.lastSnapshot);
                return;
            case "exportDiagnostics": {
                if (diagnostics.exportTask != null || diagnostics.released) {
                    result.error("EXPORT_PENDING", "\u6b63\u5728\u4fdd\u5b58\u8bca\u65ad\u62a5\u544a", null);
                    return;
                }
                List<String> values = new ArrayList<>(diagnostics.pendingEvents);
                List<String> extra = call.argument("redactionValues");
                if (extra != null) {
                    values.addAll(extra);
                }
                String summary = call.argument("summary");
                String reportJson = call.argument("reportJson");
                String eventsJsonl = call.argument("eventsJsonl");
                diagnostics.exportTask = new ExportResult(result, summary == null ? "" : summary,
                        reportJson == null ? "" : reportJson, eventsJsonl == null ? "" : eventsJsonl, values);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // No user action: opening the picker must not count as leaving the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, (String) call.argument("fileName"));
                try {
                    diagnostics.activity.startActivityForResult(intent, 4371);
                } catch (RuntimeException e) {
                    diagnostics.exportTask = null;
                    result.error("EXPORT_UNAVAILABLE", "\u65e0\u6cd5\u6253\u5f00\u4fdd\u5b58\u4f4d\u7f6e", null);
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }

    // A DiagnosticException here comes before any session exists, so its reply has no details.
    // A started session replies once, later, with its tag result or error.
    private void onNfcCall(MethodCall call, MethodChannel.Result result) {
        NfcIssuer issuer = (NfcIssuer) target;
        try {
            switch (call.method) {
                case "startCapture":
                    issuer.startCapture(call, result);
                    return;
                case "stopCapture":
                    issuer.stopCaptureWithError(NfcIssuer.parseCaptureId(call), "NFC_CANCELLED", "读写已取消");
                    result.success(null);
                    return;
                case "startReadSession":
                    issuer.startSession(call, result, null, null);
                    return;
                case "startWriteSession":
                    issuer.startSession(call, result, NfcIssuer.parseWriteRequest(call), null);
                    return;
                case "startIssueSession":
                    issuer.startSession(call, result, NfcIssuer.parseIssueRequest(call), null);
                    return;
                case "startToolSession":
                    ToolKind toolKind = ToolKind.valueOf((String) call.argument("kind"));
                    issuer.startSession(call, result, null, NfcIssuer.parseToolRequest(call, toolKind));
                    return;
                case "cancelSession":
                    String sessionId = call.argument("sessionId");
                    issuer.failSession("NFC_CANCELLED", "读写会话已取消", sessionId, NfcIssuer.parseCaptureId(call));
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (DiagnosticException e) {
            result.error(e.code, e.message, null);
        }
    }
}
