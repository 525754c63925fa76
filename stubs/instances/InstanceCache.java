// Stand-in for ML Kit's LazyInstanceMap: one instance per equal key, created on first use.
// Kind 1 creates the logging client of a TransportConfig.
package instances;

import app.nfc.FirelogClient;
import app.nfc.TransportConfig;
import java.util.HashMap;
import java.util.Map;

public final class InstanceCache {
    public final int kind;
    private final Map<Object, Object> instances = new HashMap<>();

    public InstanceCache(int kind) {
        this.kind = kind;
    }

    public synchronized Object get(Object key) {
        Object value = instances.get(key);
        if (value == null) {
            if (kind != 1) {
                throw new IllegalArgumentException("no factory of kind " + kind);
            }
            value = new FirelogClient((TransportConfig) key);
            instances.put(key, value);
        }
        return value;
    }
}
