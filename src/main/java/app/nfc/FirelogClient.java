package app.nfc;

/** The per-settings logging client that {@link TransportProvider} hands out, one per config. */
public final class FirelogClient {
    public final TransportConfig config;

    public FirelogClient(TransportConfig config) {
        this.config = config;
    }
}
