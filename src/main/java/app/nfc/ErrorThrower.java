/*
 * Throws a DiagnosticException built from the given context and suggestion; the method never
 * returns normally.
 */
package app.nfc;

import com.zalnevel.factory.factory_pad.DiagnosticException;

public abstract class ErrorThrower {
    public static void fail(String context, String suggestion) throws DiagnosticException {
        throw new DiagnosticException(context, suggestion);
    }
}
