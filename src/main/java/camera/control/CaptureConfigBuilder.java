package camera.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects a capture request's template, options and callbacks into a {@link CaptureConfigHolder}. */
public final class CaptureConfigBuilder {
    public int templateType = -1;
    public boolean enabled;
    private final List options = new ArrayList();
    private final List callbacks = new ArrayList();

    public void emit(options.RequestOptions requestOptions) {
        options.add(requestOptions);
    }

    public void add(CameraSessionCallbacks callback) {
        callbacks.add(callback);
    }

    public CaptureConfigHolder build() {
        return new CaptureConfigHolder(templateType, enabled, Collections.unmodifiableList(new ArrayList(options)),
                Collections.unmodifiableList(new ArrayList(callbacks)));
    }
}
