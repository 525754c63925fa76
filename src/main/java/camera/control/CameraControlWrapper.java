package camera.control;

/**
 * control2 is the same object passed to the superclass. These overrides therefore call the same
 * target the inherited methods would.
 */
public final class CameraControlWrapper extends ForwardingCameraControl {
    public final CameraControl control2;

    public CameraControlWrapper(CameraControl control2) {
        super(control2);
        this.control2 = control2;
    }

    @Override
    public final com.google.common.util.concurrent.ListenableFuture startFocusAndMetering(FocusMeteringAction action) {
        return control2.startFocusAndMetering(action);
    }

    @Override
    public final com.google.common.util.concurrent.ListenableFuture setZoomRatio(float ratio) {
        return control2.setZoomRatio(ratio);
    }

    @Override
    public final com.google.common.util.concurrent.ListenableFuture setExposureCompensation(float compensation) {
        return control2.setExposureCompensation(compensation);
    }

    @Override
    public final com.google.common.util.concurrent.ListenableFuture setTorchEnabled(boolean enabled) {
        return control2.setTorchEnabled(enabled);
    }
}
