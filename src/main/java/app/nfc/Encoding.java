package app.nfc;

/** How a bound integer field is encoded. */
public enum Encoding {
    DEFAULT
}
