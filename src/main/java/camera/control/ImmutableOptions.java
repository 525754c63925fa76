package camera.control;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A frozen copy of {@link MutableOptions}. */
public final class ImmutableOptions {
    public final Map<CameraOptionKey, Object> values;
    public final Map<CameraOptionKey, OptionPriority> priorities;

    private ImmutableOptions(MutableOptions options) {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(options.values));
        priorities = Collections.unmodifiableMap(new LinkedHashMap<>(options.priorities));
    }

    public static ImmutableOptions encode(MutableOptions options) {
        return new ImmutableOptions(options);
    }
}
