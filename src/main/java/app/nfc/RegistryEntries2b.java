/*
 * Loading the class registers Message with Schema for field numbers 1 and 2, in that order, each
 * with the default encoding. handle on the INSTANCE singleton rejects every message by throwing
 * what Schema.unsupported returns.
 */
package app.nfc;

import plugin.dispatch.Schema;
import encoders.ErrorHandler;

public final class RegistryEntries2b implements ErrorHandler {
    public static final RegistryEntries2b INSTANCE = new RegistryEntries2b();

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
