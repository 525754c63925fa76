/*
 * Holds, under this object's monitor, the current capture and at most one session ticket issued
 * for it. A single generation counter numbers both captures and tickets, so each newCapture or
 * issueTicket hands out a value higher than any before it. newCapture returns the existing key
 * when the id matches; otherwise it replaces the capture and drops the ticket. A ticket stays
 * valid only while it is the held ticket and its capture is still current. Example:
 * newCapture("a") gets 1, issueTicket gets 2, newCapture("b") gets 3, and isValidTicket on the old
 * ticket is then false.
 */
package com.zalnevel.factory.factory_pad;

public final class CaptureState {
    public CaptureId capture;
    public long generation;
    public boolean finished;
    public SessionTicket ticket;

    public final synchronized CaptureId currentCapture() {
        return this.capture;
    }

    public final synchronized boolean endCapture(CaptureId captureId) {
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.capture, captureId)) {
            return false;
        }
        this.capture = null;
        this.ticket = null;
        this.finished = false;
        return true;
    }

    /**
     * Returns null when captureId is not current; a new ticket replaces any earlier one.
     */
    public final synchronized SessionTicket issueTicket(String str, CaptureId captureId) {
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.capture, captureId)) {
            return null;
        }
        this.finished = false;
        long j = this.generation + 1;
        this.generation = j;
        SessionTicket sessionTicket2 = new SessionTicket(str, j, captureId);
        this.ticket = sessionTicket2;
        return sessionTicket2;
    }

    public final synchronized boolean isCurrentCapture(CaptureId captureId) {
        return kotlin.jvm.internal.Intrinsics.areEqual(this.capture, captureId);
    }

    public final synchronized boolean isValidTicket(SessionTicket ticket) {
        return kotlin.jvm.internal.Intrinsics.areEqual(this.ticket, ticket) && kotlin.jvm.internal.Intrinsics.areEqual(this.capture, ticket.capture);
    }

    public final synchronized CaptureId newCapture(String str) {
        CaptureId captureId = this.capture;
        if (captureId != null) {
            CaptureId captureId2 = captureId.captureId.equals(str) ? captureId : null;
            if (captureId2 != null) {
                return captureId2;
            }
        }
        this.ticket = null;
        this.finished = false;
        long j = this.generation + 1;
        this.generation = j;
        CaptureId captureId3 = new CaptureId(str, j);
        this.capture = captureId3;
        return captureId3;
    }

    public final synchronized boolean releaseTicket(SessionTicket ticket) {
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.ticket, ticket)) {
            return false;
        }
        this.ticket = null;
        this.finished = false;
        return true;
    }
}
