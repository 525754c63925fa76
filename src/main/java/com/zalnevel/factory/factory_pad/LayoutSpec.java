/*
 * Value of a layout type with its capacity and lock page, with equality and hashing over all three
 * fields.
 */
package com.zalnevel.factory.factory_pad;

public final class LayoutSpec {
    public final int capacity;
    public final int lockPage;
    public final String type;

    /**
     * Parameters come as capacity, lock page, then type, a different order from toString's output.
     */
    public LayoutSpec(int i, int i2, String str) {
        this.type = str;
        this.capacity = i;
        this.lockPage = i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LayoutSpec)) {
            return false;
        }
        LayoutSpec layoutSpec = (LayoutSpec) obj;
        // type is dereferenced directly, so a null type throws NullPointerException here and in
        // hashCode.
        return this.type.equals(layoutSpec.type) && this.capacity == layoutSpec.capacity && this.lockPage == layoutSpec.lockPage;
    }

    @Override
    public final int hashCode() {
        // Example: type "A", capacity 1, lockPage 2 give (65 * 31 + 1) * 31 + 2 = 62498.
        return Integer.hashCode(this.lockPage) + ((Integer.hashCode(this.capacity) + (this.type.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Layout(type=");
        builder.append(this.type);
        builder.append(", capacity=");
        builder.append(this.capacity);
        builder.append(", lockPage=");
        return builder.append(this.lockPage).append(")").toString();
    }
}
