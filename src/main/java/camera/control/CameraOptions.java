package camera.control;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-camera options; KEY_TORCH and KEY_AE_LOCK hold Booleans.
 */
public final class CameraOptions {
    public static final CameraOptionKey KEY_TORCH = new CameraOptionKey("camera.torch");
    public static final CameraOptionKey KEY_AE_LOCK = new CameraOptionKey("camera.aeLock");
    public final Map<CameraOptionKey, Object> values = new HashMap<>();

    /** Rejects a non-Boolean value under one of the Boolean keys. */
    public void validate() {
        for (CameraOptionKey key : new CameraOptionKey[]{KEY_TORCH, KEY_AE_LOCK}) {
            Object value = values.get(key);
            if (value != null && !(value instanceof Boolean)) {
                throw new IllegalArgumentException(key + " must be a Boolean, not " + value);
            }
        }
    }

    public Object getOption(CameraOptionKey key, Object defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }
}
