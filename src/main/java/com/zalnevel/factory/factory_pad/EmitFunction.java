package com.zalnevel.factory.factory_pad;

import java.util.Map;

/**
 * Three-argument callable bound to a BleDiagnosticsPlugin; each call forwards to that plugin's
 * emit and returns the same constant.
 */
public final class EmitFunction extends g3.f implements U2.a_2 {
    public EmitFunction(int i, Object obj, Class cls, String str, String str2, int i2, int i3) {
        super(i, obj, cls, str, str2, i2, i3);
    }

    public final Object g(Object obj, Object obj2, Object obj3) {
        String str = (String) obj;
        String eventType = (String) obj2;
        Map map = (Map) obj3;
        g3.g_2.e(str, "p0");
        g3.g_2.e(eventType, "p1");
        g3.g_2.e(map, "p2");
        BleDiagnosticsPlugin plugin = (BleDiagnosticsPlugin) Q;
        plugin.emit(str, eventType, map);
        return U2.h_2.a;
    }
}
