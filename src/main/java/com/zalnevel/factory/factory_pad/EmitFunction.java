/*
 * Function reference bound to a BleDiagnosticsPlugin, letting holders of a Function3 call its
 * emit. invoke casts the three arguments to session id, event type and map, rejects any null,
 * forwards them and returns Unit.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class EmitFunction extends FunctionReferenceImpl implements Function3 {
    public EmitFunction(int i, Object obj, Class cls, String str, String str2, int i2, int i3) {
        super(i, obj, cls, str, str2, i2);
    }

    public final Object invoke(Object obj, Object obj2, Object obj3) {
        String str = (String) obj;
        String eventType = (String) obj2;
        Map map = (Map) obj3;
        Intrinsics.checkNotNullParameter(str, "p0");
        Intrinsics.checkNotNullParameter(eventType, "p1");
        Intrinsics.checkNotNullParameter(map, "p2");
        BleDiagnosticsPlugin plugin = (BleDiagnosticsPlugin) receiver;
        plugin.emit(str, eventType, map);
        return Unit.INSTANCE;
    }
}
