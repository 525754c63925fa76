/*
 * A single shared error handler that throws Schema.unsupported for every object passed to it.
 * Initializing the class registers fifteen FieldBindings on Message, numbered 1 through 15 without
 * gaps, each with default encoding.
 */
package app.nfc;

import encoders.ErrorHandler;
import plugin.dispatch.Schema;

public final class SchemaRegistrarE implements ErrorHandler {
    public static final SchemaRegistrarE INSTANCE = new SchemaRegistrarE();

    @Override
    public final void handle(Object obj, Object obj2) {
        // The second argument is ignored, and the method never returns normally, whatever the
        // input.
        throw Schema.unsupported(obj);
    }

    static {
        // Runs once, when the class is initialized, for example on first access to INSTANCE. Each
        // call builds a fresh FieldBinding and registers it, in order from 1 to 15.
        Schema.register(Schema.describe(Message.class, new FieldBinding(1, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(2, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(3, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(4, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(5, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(6, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(7, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(8, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(9, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(10, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(11, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(12, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(13, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(14, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(15, Encoding.DEFAULT)));
    }
}
