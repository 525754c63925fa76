// Stand-in for CameraX's device state-callback executor wrapper: the platform StateCallback it forwards to.
package cameraimpl;

import android.hardware.camera2.CameraDevice;

public class StateCallbackHolder {
    public final CameraDevice.StateCallback callback;

    public StateCallbackHolder(CameraDevice.StateCallback callback) {
        this.callback = callback;
    }
}
