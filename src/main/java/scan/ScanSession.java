package scan;

/**
 * One running BLE scan of BleScanBridge: its owner tag, the scanner, the result and error
 * functions and the platform callback. Sessions are told apart by identity.
 */
public final class ScanSession {
    public Object owner;
    public Object scanner;
    public Object result;
    public Object errorResult;
    public Object callback;
}
