/*
 * Turns a connection or scanner exception into a MethodChannel error reply when run, normally
 * after being posted to a handler. The constructor's argument order picks the mode. (callback,
 * error) sets kind 0, which reports a USB reader failure. (error, callback) sets kind 1, which
 * maps scanner exceptions to fixed codes.
 */
package com.zalnevel.factory.factory_pad;

import io.flutter.plugin.common.MethodChannel;
import scanner.AlreadyStartedException;
import scanner.CameraOpenException;
import scanner.NoCameraException;

public final class ConnectErrorReporter implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final Exception error;

    /**
     * Used for USB reader connection failures, which take the kind 0 branch.
     */
    public ConnectErrorReporter(MethodChannel.Result callback, Exception error) {
        this.kind = 0;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Exception failure = this.error;
                DeviceException deviceException = failure instanceof DeviceException ? (DeviceException) failure : null;
                String code;
                // A DeviceException gives its own code, such as "PCR_PERMISSION". Any other
                // exception, or a DeviceException with a null code, falls back to
                // "PCR_CONNECTION".
                String errorCode = (deviceException == null || (code = deviceException.code) == null) ? "PCR_CONNECTION" : code;
                DeviceException deviceException2 = failure instanceof DeviceException ? (DeviceException) failure : null;
                String message;
                // The message falls back the same way, on its own: a DeviceException whose code is
                // set but whose message is null still gets the generic text.
                this.callback.error(errorCode, (deviceException2 == null || (message = deviceException2.message) == null) ? "USB 读卡器连接失败，请检查连接后重试" : message, null);
                return;
            default:
                // The checks run in order and the first match wins, so an exception of none of the
                // three types gets the generic code.
                boolean alreadyStarted = this.error instanceof AlreadyStartedException;
                MethodChannel.Result result = this.callback;
                if (alreadyStarted) {
                    result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
                    return;
                }
                boolean cameraError = this.error instanceof CameraOpenException;
                if (cameraError) {
                    result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
                } else if (this.error instanceof NoCameraException) {
                    result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
                } else {
                    result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                }
                return;
        }
    }

    /**
     * Swapping the argument order is what picks the scanner-error mode (kind 1).
     */
    public ConnectErrorReporter(Exception error, MethodChannel.Result callback) {
        this.kind = 1;
        this.error = error;
        this.callback = callback;
    }
}
