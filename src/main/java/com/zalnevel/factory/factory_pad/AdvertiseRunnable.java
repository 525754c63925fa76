package com.zalnevel.factory.factory_pad;

import androidx.lifecycle.ValueHolder;
import plugin.dispatch.MethodChannelWrapper;

public final class AdvertiseRunnable implements Runnable {
    public final int kind;
    public final MethodChannelWrapper owner;
    public final ValueHolder ref;

    public AdvertiseRunnable(MethodChannelWrapper wrapper, ValueHolder ref, int kind) {
        this.kind = kind;
        this.owner = wrapper;
        this.ref = ref;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ValueHolder ref = this.ref;
        MethodChannelWrapper wrapper = this.owner;
        
        // Kind 0 stops only a session that is still current and has not failed. A disable event
        // for a replaced or failed session is therefore ignored.
        if (kind == 0) {
            AdvertiseSession current = (AdvertiseSession) wrapper.current;
            AdvertiseSession target = (AdvertiseSession) ref.value;
            if (current == target && !target.failed) {
                wrapper.stop(target, "advertisingInterrupted");
            }
        } else {
            // Any other kind reports the set as stopped, with reason callback.
            MethodChannelWrapper.onSetStopped(wrapper, (AdvertiseSession) ref.value, "callback");
        }
    }
}
