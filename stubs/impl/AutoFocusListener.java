// Stand-in for CameraX's focus-result listener of one startFocusAndMetering request.
package impl;

import android.hardware.camera2.CaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class AutoFocusListener {
    public final FocusController controller;
    public final boolean afAutoModeSupported;
    public final long sessionUpdateId;

    public AutoFocusListener(FocusController controller, boolean afAutoModeSupported, long sessionUpdateId) {
        this.controller = controller;
        this.afAutoModeSupported = afAutoModeSupported;
        this.sessionUpdateId = sessionUpdateId;
    }

    /**
     * One capture result. The first at or after sessionUpdateId that shows focus locked or not focused
     * (any, when the request skipped focus) completes the pending request, true only when focus locked.
     * A listener that a newer request replaced does nothing.
     */
    public void onCaptureResult(long updateId, int afState) {
        boolean locked = afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        if (controller.focusListener != this || updateId < sessionUpdateId
                || !controller.skipped && !locked && afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            return;
        }
        controller.bridge.listeners.set.remove(this);
        if (controller.timeoutFuture != null) {
            controller.timeoutFuture.cancel(true);
            controller.timeoutFuture = null;
        }
        Completer callback = controller.pendingCallback;
        controller.pendingCallback = null;
        if (callback != null) {
            callback.set(locked && !controller.skipped);
        }
    }
}
