// Stand-in for a CameraX holder of an event listener.
package cameraimpl;

public class RequestHolder {
    public final Object listener;

    public RequestHolder(Object listener) {
        this.listener = listener;
    }
}
