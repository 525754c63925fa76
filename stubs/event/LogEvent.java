// Stand-in for the datatransport Event: an encoded payload with its priority (AAR only).
package event;

public final class LogEvent {
    public final byte[] payload;
    public final Priority priority;

    public LogEvent(byte[] payload, Priority priority) {
        this.payload = payload;
        this.priority = priority;
    }
}
