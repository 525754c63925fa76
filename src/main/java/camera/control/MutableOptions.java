package camera.control;

import java.util.LinkedHashMap;
import java.util.Map;

/** Option values being assembled for a request, each with its priority. */
public final class MutableOptions {
    public final Map<CameraOptionKey, Object> values = new LinkedHashMap<>();
    public final Map<CameraOptionKey, OptionPriority> priorities = new LinkedHashMap<>();

    public static MutableOptions create() {
        return new MutableOptions();
    }

    public void set(CameraOptionKey key, Object value) {
        set(key, OptionPriority.OPTIONAL, value);
    }

    public void set(CameraOptionKey key, OptionPriority priority, Object value) {
        values.put(key, value);
        priorities.put(key, priority);
    }
}
