// Stand-in for the datatransport destination (CCTDestination) and the encodings it accepts.
package sources;

import event.LogTag;
import java.util.Set;

public final class LogSource {
    public static final LogSource DEFAULT = new LogSource("cct");
    public static final Set<LogTag> SUPPORTED = Set.of(new LogTag("json"), new LogTag("proto"));
    public final String name;

    public LogSource(String name) {
        this.name = name;
    }
}
