package app.nfc;

import java.util.Objects;

/**
 * Logging settings: the transport id and the event mode (0 selects the JSON transport, any other
 * value the default one). Equal settings are one cache key in {@link TransportProvider}.
 */
public final class TransportConfig {
    public final String transportId;
    public final int mode;

    public TransportConfig(String transportId, int mode) {
        this.transportId = transportId;
        this.mode = mode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TransportConfig)) {
            return false;
        }
        TransportConfig other = (TransportConfig) obj;
        return mode == other.mode && Objects.equals(transportId, other.transportId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(transportId) * 1000003 ^ mode;
    }

    @Override
    public String toString() {
        return "TransportConfig{transportId=" + transportId + ", mode=" + mode + "}";
    }
}
