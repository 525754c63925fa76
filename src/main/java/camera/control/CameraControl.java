package camera.control;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * The camera's control surface: focus and metering, zoom, exposure, torch, flash and the session
 * and capture configuration. {@link ForwardingCameraControl} passes each call on.
 */
public interface CameraControl {
    ListenableFuture startFocusAndMetering(FocusMeteringAction action);

    SessionConfig getSessionConfig();

    ListenableFuture setZoomRatio(float ratio);

    void setSessionConfig(SessionConfig config);

    void reset();

    void setCameraCallback(events.CameraCallback callback);

    ListenableFuture setExposureCompensation(float compensation);

    void setConfig(CaptureConfigHolder config);

    void setFlashMode(int flashMode);

    void disableCurrentRequest();

    ListenableFuture setTorchEnabled(boolean enabled);
}
