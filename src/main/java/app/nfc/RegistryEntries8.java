/*
 * Class initialization registers eight descriptions of Message with Schema, binding field numbers
 * 1 through 8 in ascending order, each with the default encoding. Registration runs once, the
 * first time the class is initialized, for example when INSTANCE is first read.
 */
package app.nfc;

import plugin.dispatch.Schema;
import encoders.ErrorHandler;

public final class RegistryEntries8 implements ErrorHandler {
    public static final RegistryEntries8 INSTANCE = new RegistryEntries8();

    static {
        Class<Message> messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(1, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(2, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(3, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(4, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(5, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(6, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(7, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(8, Encoding.DEFAULT)));
    }

    @Override // encoding.ErrorHandler
    public final void handle(Object message, Object listener) {
        // No message is handled here: the call always ends by throwing the exception
        // Schema.unsupported builds for the message, and the listener is ignored.
        throw Schema.unsupported(message);
    }
}
