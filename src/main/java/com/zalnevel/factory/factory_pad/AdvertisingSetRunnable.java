/*
 * Handler-side result of starting an advertising set. A zero status with a set handle reports
 * success and the tx power through onSetStarted. A zero status without a handle ends the session
 * as START_FAILED, and any other status goes to onStartFailed.
 */
package com.zalnevel.factory.factory_pad;

import android.bluetooth.le.AdvertisingSet;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class AdvertisingSetRunnable implements Runnable {
    /**
     * Holds the start status rather than a task type; code holds the tx power level.
     */
    public final int kind;
    public final AdvertisingSet set;
    public final AdvertiseController owner;
    public final ObjectRef session;
    public final int code;

    public AdvertisingSetRunnable(int kind, AdvertisingSet set, AdvertiseController wrapper, ObjectRef session, int code) {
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
        AdvertiseController wrapper = this.owner;
        ObjectRef session = this.session;
        
        if (kind == 0 && set != null) {
            AdvertiseController.onSetStarted(wrapper, (AdvertiseSession) session.element, this.code);
            return;
        }

        // A successful start without a set handle is treated as a failure.
        if (kind == 0) {
            AdvertiseSession current = (AdvertiseSession) session.element;
            wrapper.finish(current, "START_FAILED", "missingHandle");
            // Marking the session failed also turns a later advertising-disabled event for it into
            // a no-op in AdvertiseRunnable.
            current.failed = true;
            current.stopReason = "missingHandle";
            wrapper.cleanup(current);
        } else {
            AdvertiseController.onStartFailed(wrapper, (AdvertiseSession) session.element, kind);
        }
    }
}
