// Stand-in for CameraX's CameraAccessExceptionCompat; library internal, not served as a jar.
package cameraaccess;

public class CameraAccessFailure extends Exception {
    public CameraAccessFailure(String message) {
        super(message);
    }
}
