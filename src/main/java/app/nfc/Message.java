package app.nfc;

/** The message type whose fields the Schema registrars bind. */
public final class Message {
}
