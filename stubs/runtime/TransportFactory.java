// Stand-in for the datatransport TransportFactory: hands out a transport per payload encoding of one source.
package runtime;

import event.LogTag;
import sources.LogSource;

public final class TransportFactory {
    public final LoggingService service;
    public final LogSource source;

    public TransportFactory(LoggingService service, LogSource source) {
        this.service = service;
        this.source = source;
    }

    public LogSink getTransport(LogTag encoding) {
        if (!LogSource.SUPPORTED.contains(encoding)) {
            throw new IllegalArgumentException(encoding + " is not supported by " + source.name);
        }
        return event -> service.record(encoding, event);
    }
}
