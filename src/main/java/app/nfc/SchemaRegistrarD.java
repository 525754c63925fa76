/*
 * A single shared handler that throws for any object; class load registers binding 1 on Message.
 */
package app.nfc;

import encoders.ErrorHandler;
import plugin.dispatch.Schema;

public final class SchemaRegistrarD implements ErrorHandler {
    public static final SchemaRegistrarD INSTANCE = new SchemaRegistrarD();

    @Override
    public final void handle(Object obj, Object obj2) {
        throw Schema.unsupported(obj);
    }

    static {
        // Runs once, at class initialization.
        Schema.register(Schema.describe(Message.class, new FieldBinding(1, Encoding.DEFAULT)));
    }
}
