/*
 * NFC reader-mode callback bound to one capture id. When a tag is found it checks that the issuer
 * is in the foreground, unpaused and still on that capture. It then finds the matching active tag
 * session, claims it, and hands the tag to the issuer's executor as a RequestTask.
 */
package com.zalnevel.factory.factory_pad;

import camera.control.RequestTask;
import kotlin.jvm.internal.Intrinsics;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.concurrent.RejectedExecutionException;

public final class NfcReaderCallback implements NfcAdapter.ReaderCallback {
    public final NfcIssuer issuer;
    public final CaptureId capture;

    public NfcReaderCallback(NfcIssuer nfcIssuer, CaptureId captureId) {
        this.issuer = nfcIssuer;
        this.capture = captureId;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        NfcIssuer issuer = this.issuer;
        CaptureId captureId = this.capture;
        
        Intrinsics.checkNotNull(tag);
        if (!issuer.foreground || issuer.paused || !issuer.sessionStore.isCurrentCapture(captureId)) {
            return;
        }

        TagSession session = null;
        // The active session is copied under the issuer lock; the checks after this use the local
        // copy.
        synchronized (issuer.lock) {
            TagSession active = issuer.activeSession;
            if (active != null && active.key.capture.equals(captureId)) {
                session = active;
            }
        }

        if (session == null || !issuer.isActive(session)) {
            return;
        }

        // Claim the ticket so only one tag read runs per session.
        CaptureState store = issuer.sessionStore;
        SessionTicket ticket = session.key;
        synchronized (store) {
            if (!store.isValidTicket(ticket) || store.finished) {
                return;
            }
            // finished stays set even if the executor rejects the task below, so a later tag does
            // not start a second read.
            store.finished = true;
        }

        RequestTask task = new RequestTask(session, issuer, tag, 12);
        try {
            issuer.executor.execute(task);
        } catch (RejectedExecutionException e) {
            issuer.mainHandler.post(new NfcErrorTask(issuer, session, 4));
        }
    }
}
