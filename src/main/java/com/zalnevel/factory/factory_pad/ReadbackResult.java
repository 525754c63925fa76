/*
 * Value holding what was read back from a card: uid, type, maximum size and the raw NDEF bytes.
 * Equality, hashing and toString use the array's contents, not its identity.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class ReadbackResult {
    public final byte[] ndef;
    public final int maxSize;
    public final String type;
    public final String uid;

    /**
     * Only uid is checked for null; a null type passes here but makes hashCode throw.
     */
    public ReadbackResult(String str, String type, int i, byte[] ndef) {
        Intrinsics.checkNotNullParameter(str, "uid");
        this.uid = str;
        this.type = type;
        this.maxSize = i;
        this.ndef = ndef;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReadbackResult)) {
            return false;
        }
        ReadbackResult readbackResult = (ReadbackResult) obj;
        // uid and type are compared with areEqual, which treats two nulls as equal.
        if (!Intrinsics.areEqual(this.uid, readbackResult.uid)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, readbackResult.type)) {
            return false;
        }
        if (this.maxSize != readbackResult.maxSize) {
            return false;
        }
        // Contents are compared, so two distinct arrays holding the same bytes are equal, and two
        // null arrays are equal too.
        return Arrays.equals(this.ndef, readbackResult.ndef);
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode follows contents and gives 0 for a null array.
        return Arrays.hashCode(this.ndef) + ((Integer.hashCode(this.maxSize) + ((this.type.hashCode() + (this.uid.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Bytes print as signed decimals, for example [3, -48], or "null" for a null array.
        String ndefText = Arrays.toString(this.ndef);
        return "Readback(uid=" + this.uid + ", type=" + this.type + ", maxSize=" + this.maxSize + ", ndef=" + ndefText + ")";
    }
}
