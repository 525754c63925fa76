// Stand-in for CameraX's InitializationException; library internal, not served as a jar.
package cameracore;

public class CameraInitException extends Exception {
    public CameraInitException(Throwable cause) {
        super(cause);
    }
}
