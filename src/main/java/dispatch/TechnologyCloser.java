package dispatch;

import android.nfc.tech.TagTechnology;

import com.zalnevel.factory.factory_pad.NfcIssuer;

/**
 * Closes a session's tag technology on the issuer's close executor, which aborts a connect or
 * transceive still blocked on the worker. Errors from close are ignored.
 */
public final class TechnologyCloser implements Runnable {
    public final NfcIssuer issuer;
    public final TagTechnology technology;

    public TechnologyCloser(NfcIssuer issuer, TagTechnology technology) {
        this.issuer = issuer;
        this.technology = technology;
    }

    @Override
    public final void run() {
        try {
            this.technology.close();
        } catch (Throwable ignored) {
            // The session has already ended; nothing waits for the close.
        }
    }
}
