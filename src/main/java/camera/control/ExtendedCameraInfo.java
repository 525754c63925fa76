package camera.control;

/**
 * Wraps baseInfo together with options. Exposure and torch queries go straight to baseInfo.
 */
public final class ExtendedCameraInfo extends ForwardingCameraInfo {
    public final CameraInfo baseInfo;
    public final CameraOptions options;

    public ExtendedCameraInfo(CameraInfo baseInfo, CameraOptions options) {
        super(baseInfo);
        this.baseInfo = baseInfo;
        this.options = options;
        // Validation runs in the constructor, so invalid options fail at construction rather than
        // on the first query.
        options.validate();
        CameraOptionKey keyTorch = CameraOptions.KEY_TORCH;
        Boolean defaultFalse = Boolean.FALSE;
        ((Boolean) options.getOption(keyTorch, defaultFalse)).booleanValue();
        ((Boolean) options.getOption(CameraOptions.KEY_AE_LOCK, defaultFalse)).booleanValue();
    }

    @Override
    public final androidx.lifecycle.LiveData getExposureState() {
        return baseInfo.getExposureState();
    }

    @Override
    public final boolean isTorchSupported() {
        return baseInfo.isTorchSupported();
    }

    /**
     * Returns the wrapped instance itself, whereas the parent asks the wrapped info for its own
     * underlying camera.
     */
    @Override
    public final CameraInfo getUnderlying() {
        return baseInfo;
    }

    @Override
    public final androidx.lifecycle.LiveData getTorchState() {
        return baseInfo.getTorchState();
    }
}
