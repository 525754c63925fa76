// Stand-in for the iterator base that ML Kit shades from Guava (UnmodifiableIterator): remove is refused.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

import java.util.Iterator;

public abstract class w3_2 implements Iterator {
    /** The argument is unused (a class-merging marker of the shaded library). */
    public w3_2(int unused) {
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
