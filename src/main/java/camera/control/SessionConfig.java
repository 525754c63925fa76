package camera.control;

/** Opaque camera value that is only passed through (SessionConfig). */
public final class SessionConfig {
}
