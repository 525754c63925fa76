// Stand-in for CameraX's Camera2CameraControlImpl as focus-and-metering uses it: the crop-region source,
// the camera characteristics, the set of capture-result listeners and the submitted capture requests.
// The camera behind it streams capture results on the given executor: each submit and each added
// listener makes one result, handed to every listener then in the set, with the session update id
// reached and the AF state that the last submitted AF trigger produced.
package impl;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import camera.control.CaptureConfigHolder;
import cameracompat.CharacteristicsReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import options.RequestOptions;

public class CameraBridge {
    public final Sensor sensor = new Sensor();
    public final CharacteristicsReader characteristics;
    public final Listeners listeners = new Listeners();
    public final List submitted = new ArrayList();
    private final Executor executor;
    private long updateId;
    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;

    public CameraBridge(CharacteristicsReader characteristics, CropRegionProvider cropProvider, Executor executor) {
        this.characteristics = characteristics;
        this.sensor.cropProvider = cropProvider;
        this.executor = executor;
    }

    public static class Sensor {
        public Object cropProvider;
    }

    public static class Listeners {
        public final HashSet set = new HashSet();
    }

    /** The id of the latest session update. */
    public synchronized long currentTime() {
        return updateId;
    }

    public synchronized void submit(List configs) {
        submitted.addAll(configs);
        updateId++;
        for (Object config : configs) {
            for (Object option : ((CaptureConfigHolder) config).options) {
                Object trigger = ((RequestOptions) option).options.values.get(RequestOptions.keyOf(CaptureRequest.CONTROL_AF_TRIGGER));
                if (Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(trigger)) {
                    afState = getAfMode(CaptureRequest.CONTROL_AF_MODE_AUTO) == CaptureRequest.CONTROL_AF_MODE_AUTO
                            ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED : CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
                }
            }
        }
        executor.execute(this::deliverResult);
    }

    /** The given AE mode when the camera lists it, else ON (1) when listed, else OFF (0). */
    public static Integer aeModeFor(CharacteristicsReader characteristics, int mode) {
        return supported((int[]) characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES), mode, 1);
    }

    /** The given AF mode when the camera lists it, else OFF (0). */
    public int getAfMode(int mode) {
        return supported((int[]) characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), mode, 0);
    }

    private static int supported(int[] modes, int mode, int fallback) {
        boolean fallbackListed = false;
        if (modes != null) {
            for (int m : modes) {
                if (m == mode) {
                    return mode;
                }
                fallbackListed |= m == fallback;
            }
        }
        return fallbackListed ? fallback : 0;
    }

    public void addListener(AutoFocusListener listener) {
        listeners.set.add(listener);
        executor.execute(this::deliverResult);
    }

    private void deliverResult() {
        long id;
        int state;
        synchronized (this) {
            id = updateId;
            state = afState;
        }
        for (Object listener : listeners.set.toArray()) {
            ((AutoFocusListener) listener).onCaptureResult(id, state);
        }
    }
}
