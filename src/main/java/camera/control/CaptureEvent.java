package camera.control;

/** Opaque camera value that is only passed through (CaptureEvent). */
public final class CaptureEvent {
}
