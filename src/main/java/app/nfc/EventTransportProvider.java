package app.nfc;

import event.LogTag;
import java.util.function.Supplier;
import runtime.TransportFactory;

/**
 * Creates one transport of a logging client: kind 0 the JSON transport, any other kind the
 * default (proto) transport. {@link MessageDispatcher} wraps it in a Lazy.
 */
public final class EventTransportProvider implements Supplier {
    public final int kind;
    public final TransportFactory factory;

    public EventTransportProvider(int kind, TransportFactory factory) {
        this.kind = kind;
        this.factory = factory;
    }

    @Override
    public Object get() {
        return factory.getTransport(new LogTag(kind == 0 ? "json" : "proto"));
    }
}
