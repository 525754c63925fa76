/*
 * Sends a single version command over NFC-A with a 1500 ms timeout and returns the tag's raw reply
 * bytes; I/O failures are rethrown unchanged.
 */
package com.zalnevel.factory.factory_pad;

import android.nfc.tech.NfcA;

import kotlin.jvm.functions.Function0;

public final class NfcVersionTask implements Function0 {

    public final NfcA nfcA;
    public final NfcIssuer issuer;
    public final TagSession session;

    public NfcVersionTask(NfcA nfcA, NfcIssuer nfcIssuer, TagSession tagSession) {
        this.nfcA = nfcA;
        this.issuer = nfcIssuer;
        this.session = tagSession;
    }

    @Override
    public final Object invoke() {
        try {
            NfcA nfcA = this.nfcA;
            NfcIssuer nfcIssuer = this.issuer;
            TagSession tagSession = this.session;
            // This timeout matches the one used for NDEF page reads.
            nfcA.setTimeout(1500);
            // Rechecked before the diagnostics stage changes, so an ended session sends nothing to
            // the tag.
            nfcIssuer.ensureActive(tagSession);
            tagSession.diagnostics = tagSession.diagnostics != null ? tagSession.diagnostics.atStage("get_version") : null;
            // GET_VERSION command
            return nfcA.transceive(new byte[]{96});
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the NFC calls without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
