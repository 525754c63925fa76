/*
 * Value object for an NFC URI write: the expected tag id and fingerprint, the URI to write, and
 * overwrite and one-tap flags. It has equality, hashing and text over all five fields.
 */
package com.zalnevel.factory.factory_pad;

public final class WriteRequest {
    public final String expectedTagId;
    public final String expectedFingerprint;
    public final String uri;
    public final boolean allowOverwrite;
    public final boolean oneTap;

    public WriteRequest(String expectedTagId, String expectedFingerprint, String uri, boolean allowOverwrite, boolean oneTap) {
        this.expectedTagId = expectedTagId;
        this.expectedFingerprint = expectedFingerprint;
        this.uri = uri;
        this.allowOverwrite = allowOverwrite;
        this.oneTap = oneTap;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof WriteRequest)) return false;
        WriteRequest request = (WriteRequest) obj;
        // The three strings are compared by calling equals on this request's values, so equals and
        // hashCode require them to be non-null.
        return this.expectedTagId.equals(request.expectedTagId) &&
               this.expectedFingerprint.equals(request.expectedFingerprint) &&
               this.uri.equals(request.uri) &&
               this.allowOverwrite == request.allowOverwrite &&
               this.oneTap == request.oneTap;
    }

    public final int hashCode() {
        // The hash folds the fields in declaration order with multiplier 31, matching the fields
        // that equals compares.
        int result = this.expectedTagId.hashCode() * 31;
        result = (this.expectedFingerprint.hashCode() + result) * 31;
        result = (this.uri.hashCode() + result) * 31;
        result = (Boolean.hashCode(this.allowOverwrite) + result) * 31;
        return Boolean.hashCode(this.oneTap) + result;
    }

    public final String toString() {
        return "WriteRequest(expectedTagId=" + this.expectedTagId + ", expectedFingerprint=" + this.expectedFingerprint + ", uri=" + this.uri + ", allowOverwrite=" + this.allowOverwrite + ", oneTap=" + this.oneTap + ")";
    }
}
