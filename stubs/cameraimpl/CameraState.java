// Stand-in for the CameraX camera state that holds the camera's characteristics.
package cameraimpl;

import cameracompat.CharacteristicsReader;

public class CameraState {
    public final CharacteristicsReader characteristics;

    public CameraState(CharacteristicsReader characteristics) {
        this.characteristics = characteristics;
    }
}
