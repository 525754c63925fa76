/*
 * Immutable ticket tying a session id to the generation it was issued at and to the capture it
 * belongs to. Equality covers all three fields, so a ticket from an earlier capture never matches
 * one for the current capture, even with the same session id. CaptureState compares tickets this
 * way in isValidTicket and releaseTicket.
 */
package com.zalnevel.factory.factory_pad;

public final class SessionTicket {
    public final String sessionId;
    public final long generation;
    public final CaptureId capture;

    public SessionTicket(String str, long j, CaptureId captureId) {
        this.sessionId = str;
        this.generation = j;
        this.capture = captureId;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SessionTicket)) {
            return false;
        }
        SessionTicket sessionTicket = (SessionTicket) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.sessionId, sessionTicket.sessionId)) {
            return false;
        }
        if (this.generation != sessionTicket.generation) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.capture, sessionTicket.capture)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Same 31-multiplier fold, in the order session id, generation, capture.
        return this.capture.hashCode() + ((Long.hashCode(this.generation) + (this.sessionId.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "Ticket(sessionId=" + this.sessionId + ", generation=" + this.generation + ", capture=" + this.capture + ')';
    }
}
