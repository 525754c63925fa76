// Stand-in for a camera call dispatcher: its ready flag and the target that sends requests.
package calls;

public class CallDispatcher {
    public boolean ready;
    public RequestTarget target;
}
