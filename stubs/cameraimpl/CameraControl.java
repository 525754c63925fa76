// Stand-in for the CameraX control implementation that switches the torch (not camera.control.CameraControl).
package cameraimpl;

public interface CameraControl {
    void setTorch(int level);
}
