package com.zalnevel.factory.factory_pad;

import android.bluetooth.le.AdvertisingSet;
import androidx.lifecycle.ValueHolder;
import plugin.dispatch.MethodChannelWrapper;

/**
 * kind holds the start status and code the reported TX power level. Status 0 is success.
 */
public final class AdvertisingSetRunnable implements Runnable {
    public final int kind;
    public final AdvertisingSet set;
    public final MethodChannelWrapper owner;
    public final ValueHolder session;
    public final int code;

    public AdvertisingSetRunnable(int kind, AdvertisingSet set, MethodChannelWrapper wrapper, ValueHolder session, int code) {
        this.kind = kind;
        this.set = set;
        this.owner = wrapper;
        this.session = session;
        this.code = code;
    }

    @Override
    public final void run() {
        AdvertisingSet set = this.set;
        int kind = this.kind;
        MethodChannelWrapper wrapper = this.owner;
        ValueHolder session = this.session;
        
        if (kind == 0 && set != null) {
            // Normal start: the session and reported TX power go to onSetStarted.
            MethodChannelWrapper.onSetStarted(wrapper, (AdvertiseSession) session.value, this.code);
            return;
        }

        // A successful start without a set handle is treated as a failure.
        if (kind == 0) {
            AdvertiseSession current = (AdvertiseSession) session.value;
            wrapper.finish(current, "START_FAILED", "missingHandle");
            // failed is set before cleanup, so a later disable event for this session does not
            // trigger stop.
            current.failed = true;
            current.stopReason = "missingHandle";
            wrapper.cleanup(current);
        } else {
            // A nonzero status is passed through as the failure code.
            MethodChannelWrapper.onStartFailed(wrapper, (AdvertiseSession) session.value, kind);
        }
    }
}
