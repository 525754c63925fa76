// Stand-in for a camera library component that handles one map entry in a context.
package calls;

import java.util.Map;

public interface EntryDispatcher {
    void dispatchEntry(CallContext context, Map.Entry entry);
}
