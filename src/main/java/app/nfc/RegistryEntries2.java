/*
 * On class initialization, registers two Message descriptions with Schema for field numbers 1 and
 * 2, both with the default encoding. The INSTANCE handler never returns from handle; it throws the
 * result of Schema.unsupported for the message.
 */
package app.nfc;

import plugin.dispatch.Schema;
import encoders.ErrorHandler;

public final class RegistryEntries2 implements ErrorHandler {
    public static final RegistryEntries2 INSTANCE = new RegistryEntries2();

    static {
        Class<Message> messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(1, Encoding.DEFAULT)));
        messageType = Message.class;
        Schema.register(Schema.describe(messageType, new FieldBinding(2, Encoding.DEFAULT)));
    }

    @Override // encoding.ErrorHandler
    public final void handle(Object message, Object listener) {
        throw Schema.unsupported(message);
    }
}
