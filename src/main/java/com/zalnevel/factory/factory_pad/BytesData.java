/*
 * Wraps a byte array as an L5 value whose equality, hash code and string form follow the array's
 * contents rather than its identity.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Arrays;

import app.nfc.L5;

public final class BytesData extends L5 {
    /**
     * Stored as given, so later changes to the caller's array also change equals and hashCode
     * results.
     */
    public final byte[] bytes;

    public BytesData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final String toString() {
        return "Data(bytes=" + Arrays.toString(this.bytes) + ")";
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BytesData)) {
            return false;
        }
        BytesData data = (BytesData) obj;
        // Compares element by element; two null arrays count as equal.
        return Arrays.equals(this.bytes, data.bytes);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.bytes);
    }
}
