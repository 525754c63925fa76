/*
 * One Runnable type serving several posted callbacks, chosen by kind. They cover an advertising
 * start failure, passing a capture result or event to session callbacks, and applying a torch
 * request. Others forward capture-sequence-aborted and device-error calls to a held camera2
 * callback, or dispatch an event to a sink. Each case casts target and extra to the types its
 * branch needs and uses arg as the integer payload.
 */
package com.zalnevel.factory.factory_pad;

import camera.control.CameraSessionCallbacks;
import camera.control.CaptureEvent;
import cameraimpl.CameraControl;
import cameraimpl.CaptureCallbackHolder;
import cameraimpl.RequestHolder;
import cameraimpl.StateCallbackHolder;
import cameraimpl.TorchController;
import capture.CaptureResult;
import kotlin.jvm.internal.Ref.ObjectRef;
import errors.CameraException;
import events.CameraEventSink;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

public final class CameraCallbackRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object extra;

    /**
     * Both constructors fill the same fields and differ only in argument order; the advertising
     * start failure uses the (target, extra, arg, kind) form.
     */
    public CameraCallbackRunnable(Object target, int arg, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    public CameraCallbackRunnable(Object target, Object extra, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // arg is the error code from onStartFailure.
                AdvertiseController.onStartFailed(
                    (AdvertiseController) this.target, 
                    (AdvertiseSession) ((ObjectRef) this.extra).element, 
                    this.arg
                );
                break;
            case 1:
                CameraSessionCallbacks callbacks = (CameraSessionCallbacks) this.target;
                CaptureResult result = (CaptureResult) this.extra;
                callbacks.onResult(this.arg, result);
                break;
            case 2:
                CameraSessionCallbacks eventCallbacks = (CameraSessionCallbacks) this.target;
                CaptureEvent event = (CaptureEvent) this.extra;
                eventCallbacks.onEvent(this.arg, event);
                break;
            case 3:
                TorchController controller = (TorchController) this.target;
                Completer pendingResult = (Completer) this.extra;
                
                // A missing flash unit or an inactive camera fails the caller's completer, if
                // there is one, without touching the stored pending completer.
                if (!controller.hasFlash) {
                    if (pendingResult != null) {
                        pendingResult.setException(new IllegalStateException("No flash unit"));
                    }
                    break;
                }
                if (!controller.active) {
                    // When the camera is inactive, the torch state is reset to 0 before the
                    // request is rejected.
                    controller.setTorchState(0);
                    if (pendingResult != null) {
                        pendingResult.setException(new CameraException("Camera is not active."));
                    }
                    break;
                }
                
                CameraControl control = controller.control;
                int level = this.arg;
                // Any non-zero level counts as enabled.
                controller.torchEnabled = level != 0;
                control.setTorch(level);
                controller.setTorchState(level);
                
                // Only one torch request waits at a time: an older pending completer is failed and
                // replaced by this one, which may be null.
                Completer previous = controller.pending;
                if (previous != null) {
                    previous.setException(new CameraException("There is a new enableTorch being set"));
                }
                controller.pending = pendingResult;
                break;
            case 4:
                CaptureCallbackHolder captureHolder = (CaptureCallbackHolder) this.target;
                // arg is passed as the sequence id of the aborted capture sequence.
                CameraCaptureSession session = (CameraCaptureSession) this.extra;
                ((CameraCaptureSession.CaptureCallback) captureHolder.callback).onCaptureSequenceAborted(session, this.arg);
                break;
            case 5:
                StateCallbackHolder stateHolder = (StateCallbackHolder) this.target;
                // arg is passed as the camera2 error code.
                CameraDevice device = (CameraDevice) this.extra;
                ((CameraDevice.StateCallback) stateHolder.callback).onError(device, this.arg);
                break;
            default:
                ((CameraEventSink) ((RequestHolder) this.target).listener).dispatch(this.arg, this.extra);
                break;
        }
    }
}
