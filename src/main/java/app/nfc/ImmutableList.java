package app.nfc;

import java.util.AbstractList;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A read-only random-access list. Sub-lists are views ({@link ImmutableSubList}) and iterators are
 * {@link ImmutableListIterator}s; offsets refer to the array returned by {@link #getArray()}.
 */
public abstract class ImmutableList extends AbstractList implements RandomAccess {

    public ImmutableList() {
    }

    public int getStartOffset() {
        return 0;
    }

    public int getEndOffset() {
        return size();
    }

    public Object[] getArray() {
        return toArray();
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        return new ImmutableSubList(this, fromIndex, toIndex - fromIndex);
    }

    @Override
    public ListIterator listIterator(int index) {
        return new ImmutableListIterator(this, index);
    }
}
