/*
 * Bundles a PCR write's session ticket, target uri and timeout with the Flutter result that will
 * be answered for it.
 */
package com.zalnevel.factory.factory_pad;

import io.flutter.plugin.common.MethodChannel;

/**
 * Value of ticket, uri, timeoutMs and result. Equality needs all four to match, so the same uri
 * with another timeout gives an unequal request.
 */
public final class PcrWriteRequest {
    public final MethodChannel.Result result;
    public final SessionTicket ticket;
    public final int timeoutMs;
    public final String uri;

    /**
     * No null checks are made, unlike CardRef, so a null field fails later in equals or hashCode.
     */
    public PcrWriteRequest(SessionTicket sessionTicket, String str, int i, MethodChannel.Result result) {
        this.ticket = sessionTicket;
        this.uri = str;
        this.timeoutMs = i;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PcrWriteRequest)) {
            return false;
        }
        PcrWriteRequest request = (PcrWriteRequest) obj;
        // Every field is dereferenced directly, so any null field on this side throws
        // NullPointerException.
        return this.ticket.equals(request.ticket) && this.uri.equals(request.uri) && this.timeoutMs == request.timeoutMs && this.result.equals(request.result);
    }

    @Override
    public final int hashCode() {
        return this.result.hashCode() + ((Integer.hashCode(this.timeoutMs) + ((this.uri.hashCode() + (this.ticket.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The text starts with "Session(", not the class name, which matters when searching logs
        // for these requests.
        return "Session(ticket=" + this.ticket + ", uri=" + this.uri + ", timeoutMs=" + this.timeoutMs + ", result=" + this.result + ")";
    }
}
