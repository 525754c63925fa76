/*
 * Passes scan events to the Flutter event sink, but only while the router's owner is still the
 * bridge's eventOwner and a listener is attached. Otherwise the event is dropped. Kind 0 takes a
 * result map and sends it as a success event. Any other kind takes an error code string and sends
 * it with a fixed message. Both kinds return Unit.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ScanResultRouter implements Function1 {
    public final int kind;
    public final BleScanBridge bridge;
    public final String owner;

    public ScanResultRouter(BleScanBridge bridge, String owner, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Map scanResult = (Map) obj;
                BleScanBridge bridge = this.bridge;
                EventChannel.EventSink listener;
                // Only the scan that is still the current owner may report back
                if (Intrinsics.areEqual(bridge.eventOwner, this.owner) && (listener = bridge.listener) != null) {
                    listener.success(scanResult);
                }
                return Unit.INSTANCE;
            default:
                // In this mode the input is a failure code string, such as the one
                // BleScanFailedTask builds.
                String errorCode = (String) obj;
                BleScanBridge bridge2 = this.bridge;
                EventChannel.EventSink listener2;
                if (Intrinsics.areEqual(bridge2.eventOwner, this.owner) && (listener2 = bridge2.listener) != null) {
                    listener2.error(errorCode, "蓝牙扫描未完成，请检查蓝牙和权限", null);
                }
                return Unit.INSTANCE;
        }
    }
}
