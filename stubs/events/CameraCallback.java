// Stand-in for a CameraX camera-control callback that is only passed through.
package events;

public class CameraCallback {
}
