package com.zalnevel.factory.factory_pad;

import java.util.Map;

/**
 * Serves as both the scan-result and the scan-error callback; the kind given at construction fixes
 * which cast and which event every call uses.
 */
public final class ScanEventCallback implements f3.l_2 {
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
    public final Object e(Object p0) {
        Object unit = U2.h_2.a;
        switch (this.kind) {
            case 0:
                Map it = (Map) p0;
                g3.g_2.e(it, "data");
                this.plugin.emit(this.sessionId, "scan", it);
                return unit;
            default:
                // Any kind other than 0 expects a String code, sent as an "error" event with phase
                // "scan".
                String it2 = (String) p0;
                g3.g_2.e(it2, "code");
                this.plugin.emit(this.sessionId, "error", V2.t_2.d(new U2.b_2[]{new U2.b_2("phase", "scan"), new U2.b_2("code", it2)}));
                return unit;
        }
    }
}
