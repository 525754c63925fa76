/*
 * When the class initializes, three Message descriptions go to Schema, one for each of field
 * numbers 1, 2 and 3, all with the default encoding. The INSTANCE handler's handle ends by
 * throwing what Schema.unsupported returns for the message, so it never completes normally.
 */
package app.nfc;

import plugin.dispatch.Schema;
import encoders.ErrorHandler;

public final class RegistryEntries3 implements ErrorHandler {
    public static final RegistryEntries3 INSTANCE = new RegistryEntries3();

    static {
        Class<Message> messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(1, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(2, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(3, Encoding.DEFAULT)));
    }

    @Override // encoding.ErrorHandler
    public final void handle(Object message, Object listener) {
        throw Schema.unsupported(message);
    }
}
