package camera.control;

/** Opaque camera value that is only passed through (CameraStateValue). */
public final class CameraStateValue {
}
