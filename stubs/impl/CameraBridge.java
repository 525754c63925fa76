// Stand-in for CameraX's Camera2CameraControlImpl as focus-and-metering uses it: the crop-region source,
// the camera characteristics, the set of capture-result listeners and the submitted capture requests.
package impl;

import android.hardware.camera2.CameraCharacteristics;
import cameracompat.CharacteristicsReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CameraBridge {
    public final Sensor sensor = new Sensor();
    public final CharacteristicsReader characteristics;
    public final Listeners listeners = new Listeners();
    public final List submitted = new ArrayList();
    private long updateId;

    public CameraBridge(CharacteristicsReader characteristics, CropRegionProvider cropProvider) {
        this.characteristics = characteristics;
        this.sensor.cropProvider = cropProvider;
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
    }
}
