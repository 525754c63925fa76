/*
 * Adapts an iterator over map entries into one over their values. next unwraps each entry, while
 * hasNext and remove pass straight through to the wrapped iterator.
 */
package app.nfc;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class ValueIterator implements Iterator {

    public final Iterator delegate;

    public ValueIterator(Iterator entryIterator) {
        delegate = Objects.requireNonNull(entryIterator);
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final Object next() {
        // Items that are not Map.Entry fail here with a ClassCastException.
        return ((Map.Entry) this.delegate.next()).getValue();
    }

    @Override
    public final void remove() {
        this.delegate.remove();
    }
}
