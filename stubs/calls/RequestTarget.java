// Stand-in for the camera request sender behind CallDispatcher and SessionDispatcher.
package calls;

public interface RequestTarget {
    void send(requests.Request request);
}
