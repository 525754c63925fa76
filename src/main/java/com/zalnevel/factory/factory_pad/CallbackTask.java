/*
 * Zero-argument Kotlin function with one switch on kind. Kinds 0 to 3 are advertising timeout and
 * duration actions on an AdvertiseController and a session, and they return Unit. Every other kind
 * checks whether a camera supports all stream use cases in a list of StreamConfig, and returns a
 * Boolean.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.Unit;
import camera.control.CameraOptionKey;
import camera.control.StreamConfig;
import cameracompat.CharacteristicsReader;
import cameraimpl.CameraState;
import cameraimpl.StreamUseCases;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class CallbackTask implements Function0 {
    public final int kind;
    public final Object target;
    public final Object arg;

    public CallbackTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Object arg = this.arg;
        Object target = this.target;
        switch (kind) {
            // Kinds 0 and 2 do the same thing: they report an unconfirmed cleanup after a stop
            // timeout.
            case 0:
                ((AdvertiseController) target).finish((AdvertiseSession) arg, "CLEANUP_UNCONFIRMED", "stopTimeout");
                return unit;
            case 1:
                AdvertiseController wrapper = (AdvertiseController) target;
                AdvertiseSession session = (AdvertiseSession) arg;
                // The start timeout is reported through finish before stop is asked to end the
                // advertising with the same reason.
                wrapper.finish(session, "START_TIMEOUT", "startTimeout");
                wrapper.stop(session, "startTimeout");
                return unit;
            case 2:
                ((AdvertiseController) target).finish((AdvertiseSession) arg, "CLEANUP_UNCONFIRMED", "stopTimeout");
                return unit;
            case 3:
                ((AdvertiseController) target).stop((AdvertiseSession) arg, "durationElapsed");
                return unit;
            default:
                CameraState state = (CameraState) target;
                List list = (List) arg;
                CharacteristicsReader characteristics = state.characteristics;
                CameraOptionKey streamUseCaseKey = StreamUseCases.streamUseCaseKey;
                Intrinsics.checkNotNullParameter(characteristics, "characteristicsCompat");
                int sdkInt = Build.VERSION.SDK_INT;
                boolean supported = false;
                // SCALER_AVAILABLE_STREAM_USE_CASES was added in API 33; on older devices the
                // answer is always false.
                if (sdkInt >= 33) {
                    long[] useCases = (long[]) characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES);
                    // A missing or empty list from the camera also gives false, even when the
                    // requested list is empty.
                    if (useCases != null && useCases.length != 0) {
                        HashSet set = new HashSet();
                        for (long useCase : useCases) {
                            set.add(Long.valueOf(useCase));
                        }
                        // Supported only when every requested stream use case is advertised by the camera.
                        Iterator iterator = list.iterator();
                        // Example: with camera use cases {0, 1, 3}, a request for [1, 3] runs out
                        // of items and sets true, while [1, 2] stops at 2 with false. An empty
                        // requested list gives true.
                        do {
                            if (!iterator.hasNext()) {
                                supported = true;
                                break;
                            }
                        } while (set.contains(((StreamConfig) iterator.next()).option.get()));
                    }
                }
                return Boolean.valueOf(supported);
        }
    }
}
