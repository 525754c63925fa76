// Stand-in for the barcode-scanner plugin's AlreadyStartedException.
package scanner;

public class AlreadyStartedException extends Exception {
    public AlreadyStartedException() {
    }
}
