/*
 * Holds restored state for consumption by key, along with flags that collectCapabilities reads.
 * consumeRestoredState throws unless restored is true, returns the child bundle stored under the
 * key and removes it, then drops the whole bundle once it is empty. Example: with keys a and b,
 * consuming both leaves restoredBundle null.
 */
package com.zalnevel.factory.factory_pad;

import android.os.Bundle;

public final class SavedStateHolder {
    public boolean consumed;
    public Object savedState;
    public boolean restored;
    public Object restoredBundle;

    public Bundle consumeRestoredState(String str) {
        if (!this.restored) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Bundle bundle = (Bundle) this.restoredBundle;
        if (bundle != null) {
            Bundle bundle2 = bundle.getBundle(str);
            Bundle bundle3 = (Bundle) this.restoredBundle;
            if (bundle3 != null) {
                bundle3.remove(str);
            }
            Bundle bundle4 = (Bundle) this.restoredBundle;
            if (bundle4 == null || !bundle4.isEmpty()) {
                return bundle2;
            }
            this.restoredBundle = null;
            return bundle2;
        }
        return null;
    }
}
