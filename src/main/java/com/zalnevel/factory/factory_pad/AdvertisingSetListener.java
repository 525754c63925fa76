/*
 * AdvertisingSetCallback that does no work on the Bluetooth callback thread; it posts each event,
 * with the shared session reference, to the controller's handler.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.jvm.internal.Ref.ObjectRef;

import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.os.Handler;

public final class AdvertisingSetListener extends AdvertisingSetCallback {
    public final AdvertiseController owner;
    public final ObjectRef session;

    public AdvertisingSetListener(AdvertiseController wrapper, ObjectRef session) {
        this.owner = wrapper;
        this.session = session;
    }

    @Override
    public final void onAdvertisingEnabled(AdvertisingSet advertisingSet, boolean enabled, int status) {
        // Only a successful disable (status 0, ADVERTISE_SUCCESS) is forwarded; enable events and
        // failed disables are dropped.
        if (!enabled && status == 0) {
            AdvertiseController wrapper = this.owner;
            ((Handler) wrapper.handler).post(new AdvertiseRunnable(wrapper, this.session, 0));
        }
    }

    @Override
    public final void onAdvertisingSetStarted(AdvertisingSet set, int txPowerLevel, int status) {
        // The status goes in as the runnable's kind and the tx power as its code, so a non-zero
        // status selects the failure path.
        AdvertiseController wrapper = this.owner;
        ((Handler) wrapper.handler).post(new AdvertisingSetRunnable(status, set, wrapper, this.session, txPowerLevel));
    }

    @Override
    public final void onAdvertisingSetStopped(AdvertisingSet set) {
        AdvertiseController wrapper = this.owner;
        ((Handler) wrapper.handler).post(new AdvertiseRunnable(wrapper, this.session, 1));
    }
}
