// Stand-in for the barcode-scanner plugin's CameraOpenException.
package scanner;

public class CameraOpenException extends Exception {
    public CameraOpenException() {
    }
}
