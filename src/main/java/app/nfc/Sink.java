package app.nfc;

import messages.Payload;

/** Receives log payloads; {@link MessageDispatcher} writes them to a transport. */
public interface Sink {
    void send(Payload payload);
}
