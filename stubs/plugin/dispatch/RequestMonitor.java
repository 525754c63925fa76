// Stand-in for CameraX's camera2 request monitor: the futures of the requests still running.
package plugin.dispatch;

import java.util.ArrayList;
import java.util.List;

public class RequestMonitor {
    public final List requests = new ArrayList();
}
