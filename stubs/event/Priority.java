// Stand-in for the datatransport event Priority (AAR only).
package event;

public enum Priority {
    DEFAULT,
    VERY_LOW
}
