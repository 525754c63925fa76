package camera.control;

import android.graphics.Rect;
import java.util.List;
import java.util.Set;

/**
 * What a camera reports about itself. {@link ForwardingCameraInfo} passes each query on.
 */
public interface CameraInfo {
    int getSensorOrientation();

    int getLensFacing();

    String getCameraId();

    androidx.lifecycle.LiveData getExposureState();

    int getSupportedFrameRate(int facing);

    Object getImplementation();

    boolean isTorchSupported();

    CameraInfo getUnderlying();

    CameraStateValue getCameraState();

    List getSupportedSizes(int format);

    Rect getSensorRect();

    androidx.lifecycle.LiveData getTorchState();

    androidx.lifecycle.LiveData getZoomState();

    Set getPhysicalCameraIds();

    Set getPhysicalCameraInfos();

    void addSessionCallback(CameraSessionCallbacks callback);
}
