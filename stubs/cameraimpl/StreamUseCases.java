// Stand-in for CameraX's stream-use-case option key.
package cameraimpl;

import camera.control.CameraOptionKey;

public final class StreamUseCases {
    public static final CameraOptionKey streamUseCaseKey = new CameraOptionKey("camera2.streamUseCase");

    private StreamUseCases() {
    }
}
