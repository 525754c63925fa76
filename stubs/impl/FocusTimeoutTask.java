// Stand-in for CameraX's scheduled focus tasks: kind 0 ends a focus attempt that timed out (the request
// completes with false), kind 1 cancels the metering regions after the auto-cancel delay. A task of an
// older request (another sequence number) does nothing.
package impl;

public class FocusTimeoutTask implements Runnable {
    public final FocusController controller;
    public final long sequence;
    public final int kind;

    public FocusTimeoutTask(FocusController controller, long sequence, int kind) {
        this.controller = controller;
        this.sequence = sequence;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (sequence != controller.sequence) {
            return;
        }
        if (kind == 0) {
            if (controller.pendingCallback != null) {
                controller.pendingCallback.set(Boolean.FALSE);
                controller.pendingCallback = null;
            }
        } else {
            controller.afRectangles = FocusController.EMPTY_RECTANGLES;
            controller.aeRectangles = FocusController.EMPTY_RECTANGLES;
            controller.awbRectangles = FocusController.EMPTY_RECTANGLES;
            controller.resetFuture = null;
        }
    }
}
