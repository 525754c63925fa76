// Stand-in for the shaded immutable list that ML Kit hands over (language scores); a read-only array list.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.AbstractList;

public final class H5 extends AbstractList {
    private final Object[] items;

    public H5(Object... items) {
        this.items = items.clone();
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
