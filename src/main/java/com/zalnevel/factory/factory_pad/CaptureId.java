/*
 * Immutable key for one capture, made of the id string plus the generation from CaptureState's
 * shared counter, so opening the same id again after endCapture gives an unequal key. Equality and
 * hashing use both fields; hashCode is 31 times the id hash plus the generation hash.
 */
package com.zalnevel.factory.factory_pad;

public final class CaptureId {
    public final String captureId;
    public final long generation;

    public CaptureId(String str, long j) {
        this.captureId = str;
        this.generation = j;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CaptureId)) {
            return false;
        }
        CaptureId captureId = (CaptureId) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.captureId, captureId.captureId)) {
            return false;
        }
        if (this.generation != captureId.generation) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Long.hashCode(this.generation) + (this.captureId.hashCode() * 31);
    }

    public final String toString() {
        return "Capture(captureId=" + this.captureId + ", generation=" + this.generation + ')';
    }
}
