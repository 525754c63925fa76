/*
 * A Kotlin function reference to SystemClock.elapsedRealtime, shared as one instance. Each invoke
 * returns the milliseconds since boot, boxed as a Long.
 */
package com.zalnevel.factory.factory_pad;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ElapsedRealtimeFunction extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeFunction INSTANCE = new ElapsedRealtimeFunction(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        // Boxed because Function0.invoke returns Object; PlayerInfoTask casts the result back to
        // Long.
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
