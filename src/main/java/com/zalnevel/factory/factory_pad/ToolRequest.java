/*
 * Value object for a tag tool operation: the required kind, a confirmation flag, and optional
 * expected tag id, fingerprint and Classic size. It has equality, hashing and text over all five
 * fields.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.jvm.internal.Intrinsics;

public final class ToolRequest {
    public final ToolKind kind;
    public final boolean confirmed;
    public final String expectedTagId;
    public final String expectedFingerprint;
    /**
     * Boxed Integer so that an unset expected size can be null.
     */
    public final Integer expectedClassicSize;

    public ToolRequest(ToolKind kind, boolean confirmed, String expectedTagId, String expectedFingerprint, Integer expectedClassicSize) {
        // kind must be non-null or construction throws; the three expected values may be null.
        Intrinsics.checkNotNullParameter(kind, "kind");
        this.kind = kind;
        this.confirmed = confirmed;
        this.expectedTagId = expectedTagId;
        this.expectedFingerprint = expectedFingerprint;
        this.expectedClassicSize = expectedClassicSize;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ToolRequest)) return false;
        ToolRequest request = (ToolRequest) obj;
        if (this.kind != request.kind) return false;
        if (this.confirmed != request.confirmed) return false;
        // areEqual treats two nulls as equal, so requests that leave the same optional fields
        // unset match.
        if (!Intrinsics.areEqual(this.expectedTagId, request.expectedTagId)) return false;
        if (!Intrinsics.areEqual(this.expectedFingerprint, request.expectedFingerprint)) return false;
        return Intrinsics.areEqual(this.expectedClassicSize, request.expectedClassicSize);
    }

    public final int hashCode() {
        // A 31-multiplier fold over the fields that equals compares, with 0 for any null optional
        // value, so equal requests get equal hashes.
        int result = this.kind.hashCode() * 31;
        result = (Boolean.hashCode(this.confirmed) + result) * 31;
        result = ((this.expectedTagId == null ? 0 : this.expectedTagId.hashCode()) + result) * 31;
        result = ((this.expectedFingerprint == null ? 0 : this.expectedFingerprint.hashCode()) + result) * 31;
        return result + (this.expectedClassicSize == null ? 0 : this.expectedClassicSize.hashCode());
    }

    public final String toString() {
        return "ToolRequest(kind=" + this.kind + ", confirmed=" + this.confirmed + ", expectedTagId=" + this.expectedTagId + ", expectedFingerprint=" + this.expectedFingerprint + ", expectedClassicSize=" + this.expectedClassicSize + ")";
    }
}
