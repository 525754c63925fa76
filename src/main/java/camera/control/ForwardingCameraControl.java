package camera.control;

/**
 * Passes every CameraControl call to control unchanged. Only startFocusAndMetering, setZoomRatio,
 * setExposureCompensation and setTorchEnabled can be overridden. Session config, reset, callbacks,
 * flash mode and request disabling always forward.
 */
public abstract class ForwardingCameraControl implements CameraControl {
    public final CameraControl control;

    /**
     * control is never checked, so a null control fails with NullPointerException on the first
     * call.
     */
    public ForwardingCameraControl(CameraControl control) {
        this.control = control;
    }

    @Override // camera.control.CameraControl
    public com.google.common.util.concurrent.ListenableFuture startFocusAndMetering(FocusMeteringAction action) {
        return control.startFocusAndMetering(action);
    }

    @Override // camera.control.CameraControl
    public final SessionConfig getSessionConfig() {
        return control.getSessionConfig();
    }

    @Override // camera.control.CameraControl
    public com.google.common.util.concurrent.ListenableFuture setZoomRatio(float ratio) {
        return control.setZoomRatio(ratio);
    }

    @Override // camera.control.CameraControl
    public final void setSessionConfig(SessionConfig internalConfig) {
        control.setSessionConfig(internalConfig);
    }

    @Override // camera.control.CameraControl
    public final void reset() {
        control.reset();
    }

    @Override // camera.control.CameraControl
    public final void setCameraCallback(events.CameraCallback callback) {
        control.setCameraCallback(callback);
    }

    @Override // camera.control.CameraControl
    public com.google.common.util.concurrent.ListenableFuture setExposureCompensation(float compensation) {
        return control.setExposureCompensation(compensation);
    }

    @Override // camera.control.CameraControl
    public final void setConfig(CaptureConfigHolder captureConfig) {
        control.setConfig(captureConfig);
    }

    @Override // camera.control.CameraControl
    public final void setFlashMode(int flashMode) {
        control.setFlashMode(flashMode);
    }

    @Override // camera.control.CameraControl
    public final void disableCurrentRequest() {
        control.disableCurrentRequest();
    }

    @Override // camera.control.CameraControl
    public com.google.common.util.concurrent.ListenableFuture setTorchEnabled(boolean isOn) {
        return control.setTorchEnabled(isOn);
    }
}
