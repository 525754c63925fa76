/*
 * Sends payloads through one of two transports built from the same logging client. Config mode 0
 * selects the transport made with provider index 0, which exists only if the default log source
 * supports the "json" tag. Any other mode selects the index-1 transport. Payload bytes are read
 * using the config mode and wrapped in a LogEvent. Payload type 0 gets VERY_LOW priority and any
 * other type gets DEFAULT.
 */
package app.nfc;

import android.content.Context;
import components.Lazy;
import event.LogEvent;
import event.LogTag;
import event.Priority;
import messages.Payload;
import runtime.TransportFactory;
import runtime.LogSink;
import runtime.LoggingService;
import sources.LogSource;

public final class MessageDispatcher implements Sink {
    public final Lazy defaultTransport;
    /**
     * Null unless the default source supports "json", and read only when settings.mode is 0.
     */
    public Lazy jsonTransport;
    public final TransportConfig settings;

    public MessageDispatcher(Context context, TransportConfig settings) {
        this.settings = settings;
        LogSource source = LogSource.DEFAULT;
        // Initialization with the context must come before getInstance is called.
        LoggingService.initialize(context);
        TransportFactory client =
                LoggingService.getInstance().newClient(source);
        if (LogSource.SUPPORTED.contains(new LogTag("json"))) {
            jsonTransport = new Lazy(new EventTransportProvider(0, client));
        }
        defaultTransport = new Lazy(new EventTransportProvider(1, client));
    }

    @Override
    public final void send(Payload payload) {
        TransportConfig settings = this.settings;
        int mode = settings.mode;
        if (mode != 0) {
            LogSink sink = (LogSink) defaultTransport.get();
            LogEvent event;
            // Type 0 maps to VERY_LOW and any other type to DEFAULT; the json branch below applies
            // the same rule.
            if (payload.type != 0) {
                int mode2 = settings.mode;
                byte[] bytes = payload.readBytes(mode2);
                event = new LogEvent(bytes, Priority.DEFAULT);
            } else {
                int mode3 = settings.mode;
                byte[] bytes = payload.readBytes(mode3);
                event = new LogEvent(bytes, Priority.VERY_LOW);
            }
            sink.log(event);
        } else {
            Lazy jsonLazy = jsonTransport;
            // With mode 0 and no json transport, the payload is neither read nor logged, and
            // nothing signals this to the caller.
            if (jsonLazy != null) {
                LogSink sink = (LogSink) jsonLazy.get();
                LogEvent event;
                if (payload.type != 0) {
                    int mode2 = settings.mode;
                    byte[] bytes = payload.readBytes(mode2);
                    event = new LogEvent(bytes, Priority.DEFAULT);
                } else {
                    int mode3 = settings.mode;
                    byte[] bytes = payload.readBytes(mode3);
                    event = new LogEvent(bytes, Priority.VERY_LOW);
                }
                sink.log(event);
            }
        }
    }
}
