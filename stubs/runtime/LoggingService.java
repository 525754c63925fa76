// Stand-in for the datatransport TransportRuntime (the upload service is not rebuilt): it keeps every
// event logged, per encoding, in memory.
package runtime;

import android.content.Context;
import event.LogEvent;
import event.LogTag;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import sources.LogSource;

public final class LoggingService {
    private static LoggingService instance;
    public final Context context;
    public final Map<LogTag, List<LogEvent>> logged = new LinkedHashMap<>();

    private LoggingService(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new LoggingService(context);
        }
    }

    public static synchronized LoggingService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return instance;
    }

    public TransportFactory newClient(LogSource source) {
        return new TransportFactory(this, source);
    }

    /**
     * Stores the event in memory; the real runtime schedules it for upload instead.
     */
    synchronized void record(LogTag encoding, LogEvent event) {
        logged.computeIfAbsent(encoding, k -> new ArrayList<>()).add(event);
    }

    public synchronized List<LogEvent> events(LogTag encoding) {
        return new ArrayList<>(logged.getOrDefault(encoding, new ArrayList<>()));
    }
}
