// Stand-in for CameraX's session state-callback executor wrapper: the platform callback it forwards to.
package plugin.channel;

import android.hardware.camera2.CameraCaptureSession;

public class SurfaceListener {
    public final CameraCaptureSession.StateCallback delegate;

    public SurfaceListener(CameraCaptureSession.StateCallback delegate) {
        this.delegate = delegate;
    }
}
