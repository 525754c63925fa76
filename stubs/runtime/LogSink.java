// Stand-in for the datatransport Transport: takes one event.
package runtime;

import event.LogEvent;

public interface LogSink {
    void log(LogEvent event);
}
