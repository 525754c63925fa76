/*
 * Ends a tag session with a fixed error chosen by kind, by building a DiagnosticException and
 * passing it to NfcIssuer.finishWithError. As a Runnable, it holds that choice until it is run.
 */
package com.zalnevel.factory.factory_pad;

public final class NfcErrorTask implements java.lang.Runnable {

    public final int kind;
    public final NfcIssuer issuer;
    public final TagSession session;

    public NfcErrorTask(NfcIssuer nfcIssuer, TagSession tagSession, int i) {
        this.kind = i;
        this.issuer = nfcIssuer;
        this.session = tagSession;
    }

    @Override
    public final void run() {
        // Kinds 1 and 2 share the I/O code but use different messages; kind 5 and any other value,
        // negative ones included, both report a lost tag with slightly different messages.
        switch (this.kind) {
            case 0:
                // Kind 0 reports corrupt NDEF content with the same code and message that the NDEF
                // parser uses.
                DiagnosticException e = new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片的 NDEF 内容损坏，无法发行");
                this.issuer.finishWithError(this.session, e);
                return;
            case 1:
                DiagnosticException e2 = new DiagnosticException("NFC_IO", "卡片读写失败，请重新靠卡检查发行进度");
                this.issuer.finishWithError(this.session, e2);
                return;
            case 2:
                DiagnosticException e3 = new DiagnosticException("NFC_IO", "卡片读写失败，请重新检查");
                this.issuer.finishWithError(this.session, e3);
                return;
            case 3:
                DiagnosticException e4 = new DiagnosticException("NFC_TIMEOUT", "读写超时，请重新靠卡");
                this.issuer.finishWithError(this.session, e4);
                return;
            case 4:
                DiagnosticException e5 = new DiagnosticException("NFC_CANCELLED", "读写会话已结束");
                this.issuer.finishWithError(this.session, e5);
                return;
            case 5:
                DiagnosticException e6 = new DiagnosticException("NFC_TAG_LOST", "卡片已移开，请保持卡片靠近手机后重试");
                this.issuer.finishWithError(this.session, e6);
                return;
            default:
                DiagnosticException e7 = new DiagnosticException("NFC_TAG_LOST", "卡片已移开或已失效，请重新靠卡");
                this.issuer.finishWithError(this.session, e7);
                return;
        }
    }
}
