// Stand-in for CameraX's empty capture callback.
package impl;

import camera.control.CameraSessionCallbacks;

public class NoOpAction extends CameraSessionCallbacks {
}
