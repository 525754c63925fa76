/*
 * A single shared error handler that throws Schema.unsupported for every object passed in.
 * Initializing the class registers seven FieldBindings on Message, numbered 1 to 7, all with
 * default encoding.
 */
package app.nfc;

import encoders.ErrorHandler;
import plugin.dispatch.Schema;

public final class SchemaRegistrarB implements ErrorHandler {
    public static final SchemaRegistrarB INSTANCE = new SchemaRegistrarB();

    @Override
    public final void handle(Object obj, Object obj2) {
        // The second argument is ignored, and no call returns normally.
        throw Schema.unsupported(obj);
    }

    static {
        // Runs once, when the class is first initialized, for example by reading INSTANCE.
        // Bindings are registered in order 1 through 7.
        Schema.register(Schema.describe(Message.class, new FieldBinding(1, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(2, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(3, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(4, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(5, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(6, Encoding.DEFAULT)));
        Schema.register(Schema.describe(Message.class, new FieldBinding(7, Encoding.DEFAULT)));
    }
}
