/*
 * Handler task for an advertising-set callback on the session in a shared ObjectRef: kind 0
 * handles advertising being disabled, and any other kind reports that the set stopped.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.jvm.internal.Ref.ObjectRef;

public final class AdvertiseRunnable implements Runnable {
    public final int kind;
    public final AdvertiseController owner;
    public final ObjectRef ref;

    public AdvertiseRunnable(AdvertiseController wrapper, ObjectRef ref, int kind) {
        this.kind = kind;
        this.owner = wrapper;
        this.ref = ref;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ObjectRef ref = this.ref;
        AdvertiseController wrapper = this.owner;
        
        if (kind == 0) {
            AdvertiseSession current = (AdvertiseSession) wrapper.current;
            AdvertiseSession target = (AdvertiseSession) ref.element;
            // A disable for a session that is no longer current or has already failed is ignored.
            if (current == target && !target.failed) {
                wrapper.stop(target, "advertisingInterrupted");
            }
        } else {
            AdvertiseController.onSetStopped(wrapper, (AdvertiseSession) ref.element, "callback");
        }
    }
}
