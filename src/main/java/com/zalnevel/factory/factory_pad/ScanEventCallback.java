/*
 * Callback bound to one plugin and one session id that turns scan output into plugin events.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ScanEventCallback implements Function1 {
    public final int kind;
    public final BleDiagnosticsPlugin plugin;
    public final String sessionId;

    public ScanEventCallback(BleDiagnosticsPlugin bleDiagnosticsPlugin, String str, int i) {
        this.kind = i;
        this.plugin = bleDiagnosticsPlugin;
        this.sessionId = str;
    }

    // kind 0 forwards scan results, any other kind forwards a scan error code
    @Override
    public final Object invoke(Object p0) {
        Object unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                Map it = (Map) p0;
                Intrinsics.checkNotNullParameter(it, "data");
                // Result maps pass through unchanged as type scan; keys they share with emit's
                // stamps replace those stamps.
                this.plugin.emit(this.sessionId, "scan", it);
                return unit;
            default:
                String it2 = (String) p0;
                Intrinsics.checkNotNullParameter(it2, "code");
                // Example: code BLE_DISABLED becomes an error event whose map holds phase scan and
                // code BLE_DISABLED, plus the stamps that emit adds.
                this.plugin.emit(this.sessionId, "error", MapsKt.mapOf(new Pair[]{new Pair("phase", "scan"), new Pair("code", it2)}));
                return unit;
        }
    }
}
