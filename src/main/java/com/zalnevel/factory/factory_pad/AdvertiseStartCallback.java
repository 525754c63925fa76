/*
 * Legacy BLE advertise callback that moves both outcomes onto the controller's handler. A start
 * failure becomes a CameraCallbackRunnable of kind 0, which calls onStartFailed with the error
 * code. A success is posted as a PlayerReleaser task carrying the owner and the shared reference.
 */
package com.zalnevel.factory.factory_pad;

import camera.control.PlayerReleaser;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Handler;

public final class AdvertiseStartCallback extends AdvertiseCallback {
    public final AdvertiseController owner;
    public final ObjectRef listener;

    public AdvertiseStartCallback(AdvertiseController owner, ObjectRef listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        AdvertiseController owner = this.owner;
        ((Handler) owner.handler).post(new CameraCallbackRunnable(owner, listener, errorCode, 0));
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        Intrinsics.checkNotNullParameter(settingsInEffect, "settingsInEffect");
        AdvertiseController owner = this.owner;
        ((Handler) owner.handler).post(new PlayerReleaser(15, owner, listener));
    }
}
