// Stand-in for firebase-components' Lazy: creates its value once, on the first get().
package components;

import java.util.function.Supplier;

public final class Lazy {
    private Supplier provider;
    private Object value;

    public Lazy(Supplier provider) {
        this.provider = provider;
    }

    public synchronized Object get() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
