// Stand-in for androidx.lifecycle's LiveData (AAR only): j(observer) observes forever, handing over the
// current value at once when there is one.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class z_2 {
    public final List<A_2> observers = new ArrayList<>();
    public Object value;

    public void j(A_2 observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        if (value != null) {
            observer.onChanged(value);
        }
    }
}
