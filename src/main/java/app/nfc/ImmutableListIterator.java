/*
 * Walks an ImmutableList in both directions with a cursor that sits between elements: next reads
 * at the cursor and then advances, while previous steps back and then reads. The size is captured
 * once at construction and bounds all movement. add and set always throw
 * UnsupportedOperationException.
 */
package app.nfc;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.w3_2;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A read-only list iterator over an {@link ImmutableList}.
 */
public final class ImmutableListIterator extends w3_2 implements ListIterator {
    /**
     * Snapshot of list.size() taken in the constructor. hasNext compares against this value, not
     * against the live size.
     */
    public final int size;
    /**
     * Cursor in the range 0..size. nextIndex returns it and previousIndex returns it minus one.
     */
    public int index;
    public final ImmutableList list;

    public ImmutableListIterator(ImmutableList list, int initialPosition) {
        super(2);
        int sizeVal = list.size();
        // The position may equal the size, which puts the cursor after the last element. For a
        // 3-element list, 3 is accepted and 4 throws.
        if (initialPosition < 0 || initialPosition > sizeVal) {
            throw new IndexOutOfBoundsException(Preconditions.badPositionIndex(initialPosition, sizeVal, "index"));
        }
        this.size = sizeVal;
        this.index = initialPosition;
        this.list = list;
    }

    @Override
    public final void add(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return index < size;
    }

    @Override
    public final boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return elementAt(index++);
    }

    @Override
    public final int nextIndex() {
        return index;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Pre-decrement: from index 2, previous returns element 1 and leaves the cursor at 1, so a
        // following next returns element 1 again.
        return elementAt(--index);
    }

    @Override
    public final int previousIndex() {
        return index - 1;
    }

    @Override
    public final void set(Object object) {
        throw new UnsupportedOperationException();
    }

    public final Object elementAt(int index) {
        return list.get(index);
    }
}
