package camera.control;

import android.graphics.Rect;

import java.util.List;
import java.util.Set;

/**
 * Forwards every CameraInfo query to info. Subclasses may replace only the non-final methods:
 * sensor orientation, camera id, exposure state, frame rate, torch support and state, and the
 * underlying info. All others always forward.
 */
public abstract class ForwardingCameraInfo implements CameraInfo {
    public final CameraInfo info;

    public ForwardingCameraInfo(CameraInfo info) {
        this.info = info;
    }

    @Override
    public int getSensorOrientation() {
        return info.getSensorOrientation();
    }

    @Override
    public final int getLensFacing() {
        return info.getLensFacing();
    }

    @Override
    public String getCameraId() {
        return info.getCameraId();
    }

    @Override
    public androidx.lifecycle.LiveData getExposureState() {
        return info.getExposureState();
    }

    @Override
    public int getSupportedFrameRate(int facing) {
        return info.getSupportedFrameRate(facing);
    }

    @Override
    public final Object getImplementation() {
        return info.getImplementation();
    }

    @Override
    public boolean isTorchSupported() {
        return info.isTorchSupported();
    }

    /**
     * Returns the underlying info reported by info, not info itself. Subclasses may return their
     * wrapped instance instead.
     */
    @Override
    public CameraInfo getUnderlying() {
        return info.getUnderlying();
    }

    @Override
    public final CameraStateValue getCameraState() {
        return info.getCameraState();
    }

    @Override
    public final List getSupportedSizes(int format) {
        return info.getSupportedSizes(format);
    }

    @Override
    public final Rect getSensorRect() {
        return info.getSensorRect();
    }

    @Override
    public androidx.lifecycle.LiveData getTorchState() {
        return info.getTorchState();
    }

    @Override
    public final androidx.lifecycle.LiveData getZoomState() {
        return info.getZoomState();
    }

    @Override
    public final Set getPhysicalCameraIds() {
        return info.getPhysicalCameraIds();
    }

    @Override
    public final Set getPhysicalCameraInfos() {
        return info.getPhysicalCameraInfos();
    }

    @Override
    public final void addSessionCallback(CameraSessionCallbacks wrapper) {
        info.addSessionCallback(wrapper);
    }
}
