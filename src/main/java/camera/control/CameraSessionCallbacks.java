package camera.control;

/** Callbacks of a capture session; both default to doing nothing. */
public abstract class CameraSessionCallbacks {
    /** A capture of the given configuration completed. */
    public void onResult(int configId, capture.CaptureResult result) {
    }

    /** A capture of the given configuration failed. */
    public void onEvent(int configId, CaptureEvent event) {
    }
}
