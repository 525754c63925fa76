/*
 * A single shared error handler that throws Schema.unsupported for whatever object it is given.
 * Loading the class registers bindings 1 to 3 on Message with default encoding.
 */
package app.nfc;

import encoders.ErrorHandler;
import plugin.dispatch.Schema;

public final class SchemaRegistrarA implements ErrorHandler {
    public static final SchemaRegistrarA INSTANCE = new SchemaRegistrarA();

    @Override
    public final void handle(Object obj, Object obj2) {
        // The second argument is ignored.
        throw Schema.unsupported(obj);
    }

    static {
        // Runs once, at class initialization, for example on first access to INSTANCE.
        Schema.register(Schema.describe(Message.class, new FieldBinding(1, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(2, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(3, Encoding.DEFAULT)));
    }
}
