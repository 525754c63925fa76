// Stand-in for the barcode-scanner plugin's NoCameraException.
package scanner;

public class NoCameraException extends Exception {
    public NoCameraException() {
    }
}
