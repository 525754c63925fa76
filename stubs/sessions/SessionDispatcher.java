// Stand-in for a camera session dispatcher: its ready flag and the target that sends requests.
package sessions;

import calls.RequestTarget;

public class SessionDispatcher {
    public boolean ready;
    public RequestTarget target;
}
