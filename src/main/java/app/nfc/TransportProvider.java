/*
 * Returns a FirelogClient for a transport id from a shared InstanceCache, keyed by a
 * TransportConfig built from the id and mode 1. The cache is created on the first call.
 */
package app.nfc;

import instances.InstanceCache;

public abstract class TransportProvider {
    public static InstanceCache cache;

    /**
     * The method is synchronized on the class, and the inner block locks the same monitor, so
     * cache creation and lookup happen under one lock.
     */
    public static synchronized FirelogClient get(String transportId) {
        byte presenceFlags = (byte) (0 | 1);
        if (1 != 0) {
            presenceFlags = (byte) (presenceFlags | 2);
        }
        if (presenceFlags == 3) {
            // With mode 1, a MessageDispatcher given this config sends through its default
            // transport rather than the json one.
            TransportConfig config = new TransportConfig(transportId, 1);
            synchronized (TransportProvider.class) {
                if (cache == null) {
                    cache = new InstanceCache(1);
                }
                FirelogClient client = (FirelogClient) cache.get(config);
                return client;
            }
        }
        StringBuilder sb = new StringBuilder();
        if ((presenceFlags & 1) == 0) {
            sb.append(" enableFirelog");
        }
        if ((presenceFlags & 2) == 0) {
            sb.append(" firelogEventType");
        }
        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
    }
}
