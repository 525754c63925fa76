package app.nfc;

/** One field of a {@link Message}: its tag number and encoding. */
public final class FieldBinding {
    public final int tag;
    public final Encoding encoding;

    public FieldBinding(int tag, Encoding encoding) {
        this.tag = tag;
        this.encoding = encoding;
    }
}
