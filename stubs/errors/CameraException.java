// Stand-in for CameraX's CameraControl.OperationCanceledException.
package errors;

public class CameraException extends Exception {
    public CameraException(String message) {
        super(message);
    }
}
