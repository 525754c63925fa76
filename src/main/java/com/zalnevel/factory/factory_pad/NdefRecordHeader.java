/*
 * Immutable value for an NDEF record header: its TNF and the sizes of its type, id and payload,
 * compared field by field.
 */
package com.zalnevel.factory.factory_pad;

public final class NdefRecordHeader {
    public final int tnf;
    public final int typeSize;
    public final int idSize;
    public final int payloadSize;

    public NdefRecordHeader(int i, int i2, int i3, int i4) {
        this.tnf = i;
        this.typeSize = i2;
        this.idSize = i3;
        this.payloadSize = i4;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NdefRecordHeader)) {
            return false;
        }
        NdefRecordHeader ndefRecordHeader = (NdefRecordHeader) other;
        if (this.tnf != ndefRecordHeader.tnf) {
            return false;
        }
        if (this.typeSize != ndefRecordHeader.typeSize) {
            return false;
        }
        if (this.idSize != ndefRecordHeader.idSize) {
            return false;
        }
        if (this.payloadSize != ndefRecordHeader.payloadSize) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31; tnf 1, typeSize 1, idSize 0
        // and payloadSize 5 give ((1*31+1)*31+0)*31+5 = 30757.
        return Integer.hashCode(this.payloadSize) + ((Integer.hashCode(this.idSize) + ((Integer.hashCode(this.typeSize) + (Integer.hashCode(this.tnf) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Record(tnf=" + this.tnf + ", typeSize=" + this.typeSize + ", idSize=" + this.idSize + ", payloadSize=" + this.payloadSize + ')';
    }
}
