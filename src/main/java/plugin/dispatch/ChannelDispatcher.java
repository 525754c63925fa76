package plugin.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import com.zalnevel.factory.factory_pad.DiagnosticException;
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

    private void onCameraCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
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
