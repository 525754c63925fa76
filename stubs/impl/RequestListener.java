// Stand-in for CameraX's RequestMonitor completion listener; only its identity is logged.
package impl;

public class RequestListener {
}
