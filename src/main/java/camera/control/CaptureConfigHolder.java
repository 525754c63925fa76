package camera.control;

import java.util.List;

/** One capture request to submit: its template, options and session callbacks. */
public final class CaptureConfigHolder {
    public final int templateType;
    public final boolean enabled;
    public final List options;
    public final List callbacks;

    public CaptureConfigHolder(int templateType, boolean enabled, List options, List callbacks) {
        this.templateType = templateType;
        this.enabled = enabled;
        this.options = options;
        this.callbacks = callbacks;
    }
}
