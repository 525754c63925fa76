// Stand-in for CameraX's CameraUnavailableException; library internal, not served as a jar.
package cameracore;

public class CameraUnavailableError extends Exception {
    public CameraUnavailableError(Throwable cause) {
        super(cause);
    }
}
