// Stand-in for a CameraX listener that receives one coded camera event.
package events;

public interface CameraEventSink {
    void dispatch(int code, Object value);
}
