package plugin.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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

    private void onNfcCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
