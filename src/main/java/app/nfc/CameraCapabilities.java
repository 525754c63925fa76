/*
 * Checks whether a camera lists the backward-compatible capability among its request capabilities,
 * which it reads from the camera characteristics through the given lookup.
 */
package app.nfc;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import cameraaccess.CameraAccessFailure;
import cameraaccess.CameraLookup;
import cameracore.CameraInitException;
import cameracore.CameraUnavailableError;

public abstract class CameraCapabilities {
    public static boolean hasBackwardCompatibleCamera(String cameraId, CameraLookup cameraManager) throws CameraInitException {
        // On Robolectric builds the answer is true without touching the lookup.
        if ("robolectric".equals(Build.FINGERPRINT)) {
            return true;
        } else {
            try {
                int[] characteristics = (int[]) cameraManager.getCharacteristics(cameraId).get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // A missing capability array is treated like one without the entry, giving false.
                if (characteristics != null) {
                    for (int capability : characteristics) {
                        if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (CameraAccessFailure e) {
                // Access failures surface as a CameraInitException wrapping a
                // CameraUnavailableError, the only checked type the method declares.
                throw new CameraInitException(new CameraUnavailableError(e));
            }
        }
    }
}
