// Stand-in for CameraX's CameraCaptureResult, only passed through (not android.hardware.camera2.CaptureResult).
package capture;

public class CaptureResult {
}
