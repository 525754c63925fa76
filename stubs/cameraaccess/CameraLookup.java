// Stand-in for CameraX's CameraManagerCompat (camera lookup by id); library internal, not served as a jar.
package cameraaccess;

import cameracompat.CharacteristicsReader;

public interface CameraLookup {
    CharacteristicsReader getCharacteristics(String cameraId) throws CameraAccessFailure;
}
