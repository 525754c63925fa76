package plugin.dispatch;

/**
 * The PCR532 write latch ({@code Pcr532Session.writeLatch}), used on the reader's executor thread
 * only. After a matched readback it holds the card just issued; while that card still lies on the
 * reader, a write for another link is refused, so the issued card is not written over. Lifting the
 * card (a poll that finds none) clears the latch.
 */
public final class PcrWriteLatch {
    public String pendingUid;
    public String pendingUri;
    public String pendingPackage;

    /** Whether the card with this uid (null: no card in the field) may be written with uri now. */
    public boolean mayWrite(String uid, String uri) {
        if (uid == null) {
            this.pendingUid = null;
            this.pendingUri = null;
            this.pendingPackage = null;
            return true;
        }
        return !(uid.equals(this.pendingUid) && !uri.equals(this.pendingUri));
    }
}
