/*
 * A window onto another ImmutableList that stores the source, a start offset and a length, and
 * shifts indices by the offset instead of copying elements. Bounds checks use the window length,
 * while the backing array and absolute offsets come from the source.
 */
package app.nfc;

public final class ImmutableSubList extends ImmutableList {
    public final transient int length;
    public final ImmutableList source;
    public final transient int offset;

    public ImmutableSubList(ImmutableList list, int offset, int length) {
        super();
        this.source = list;
        this.offset = offset;
        this.length = length;
    }

    public final Object get(int index) {
        // With offset 2 and length 3, index 1 reads source index 3, and index 3 fails even if the
        // source is longer.
        Preconditions.checkElementIndex(index, this.length);
        return this.source.get(index + this.offset);
    }

    public final int getEndOffset() {
        return this.source.getStartOffset() + this.offset + this.length;
    }

    public final int getStartOffset() {
        return this.source.getStartOffset() + this.offset;
    }

    public final Object[] getArray() {
        return this.source.getArray();
    }

    /**
     * Slices the source directly rather than nesting views: with offset 4, subList(1, 2) asks the
     * source for 5..6.
     */
    public final ImmutableList subList(int st, int en) {
        Preconditions.checkPositionIndexes(st, en, this.length);
        ImmutableList immutableList = this.source;
        int i = this.offset;
        return immutableList.subList(st + i, i + en);
    }

    public final int size() {
        return this.length;
    }
}
