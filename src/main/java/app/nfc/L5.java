package app.nfc;

/** Common base of the result values BytesData and EmptyResult. */
public abstract class L5 {
    public L5() {
    }
}
