// Stand-in for CameraX's capture-callback executor wrapper: the platform CaptureCallback it forwards to.
package cameraimpl;

import android.hardware.camera2.CameraCaptureSession;

public class CaptureCallbackHolder {
    public final CameraCaptureSession.CaptureCallback callback;

    public CaptureCallbackHolder(CameraCaptureSession.CaptureCallback callback) {
        this.callback = callback;
    }
}
