package plugin.stream;

import io.flutter.plugin.common.EventChannel;

import com.zalnevel.factory.factory_pad.BleDiagnosticsPlugin;
import com.zalnevel.factory.factory_pad.BleScanBridge;

/**
 * Stream handler of the BLE event channels (kind 27), chosen by the target's type:
 * BleDiagnosticsPlugin for factory_pad/ble_diagnostics/events, BleScanBridge for
 * factory_pad/ble_scan/events, where the listen argument {"owner"} names whose scan results the
 * sink receives.
 */
public final class StreamDispatcher implements EventChannel.StreamHandler {
    private final int kind;
    private final Object target;

    public StreamDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        if (target instanceof BleDiagnosticsPlugin) {
            ((BleDiagnosticsPlugin) target).sink = events;
            return;
        }
        BleScanBridge bridge = (BleScanBridge) target;
        bridge.eventOwner = BleScanBridge.buildOwnerTag(arguments);
        bridge.listener = events;
    }

    @Override
    public void onCancel(Object arguments) {
        if (target instanceof BleDiagnosticsPlugin) {
            ((BleDiagnosticsPlugin) target).sink = null;
            return;
        }
        BleScanBridge bridge = (BleScanBridge) target;
        bridge.listener = null;
        bridge.eventOwner = null;
    }
}
