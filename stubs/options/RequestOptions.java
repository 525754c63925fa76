// Stand-in for CameraX's Camera2ImplConfig: capture-request options, keyed per CaptureRequest key.
package options;

import android.hardware.camera2.CaptureRequest;
import camera.control.CameraOptionKey;
import camera.control.ImmutableOptions;
import java.util.HashMap;
import java.util.Map;

public class RequestOptions {
    private static final Map<String, CameraOptionKey> KEYS = new HashMap<>();
    public final int kind;
    public final ImmutableOptions options;

    public RequestOptions(int kind, ImmutableOptions options) {
        this.kind = kind;
        this.options = options;
    }

    /** One option key per capture-request key name. */
    public static synchronized CameraOptionKey keyOf(CaptureRequest.Key key) {
        return KEYS.computeIfAbsent(key.getName(), name -> new CameraOptionKey("camera2.captureRequest.option." + name));
    }
}
