/*
 * Unchecked exception carrying a short error code, such as STALE_SESSION or SESSION_BUSY, with its
 * message.
 */
package com.zalnevel.factory.factory_pad;

public final class DiagnosticException2 extends RuntimeException {
    public final String code;
    public final String message;

    public DiagnosticException2(String code, String message) {
        super(message);
        this.code = code;
        this.message = message;
    }
}
