package com.zalnevel.factory.factory_pad;

public final class DiagnosticException2 extends RuntimeException {
    public final String code;
    public final String message;

    /**
     * The first argument is the error code. The second is the message, which is also passed to
     * RuntimeException.
     */
    public DiagnosticException2(String str, String code) {
        super(code);
        this.code = str;
        this.message = code;
    }
}
