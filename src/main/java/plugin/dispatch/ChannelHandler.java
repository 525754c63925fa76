package plugin.dispatch;

import io.flutter.plugin.common.EventChannel;

import com.zalnevel.factory.factory_pad.CameraDiagnostics;

/**
 * Stream handler for the app's event channels; the kind selects the channel it serves:
 * 28 camera diagnostics events.
 */
public final class ChannelHandler implements EventChannel.StreamHandler {
    private final int kind;
    private final Object target;

    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /** Attaches the sink, then delivers the events held while nobody listened, oldest first. */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        switch (kind) {
            case 28: {
                CameraDiagnostics diagnostics = (CameraDiagnostics) target;
                diagnostics.sink = events;
                while (!diagnostics.eventBuffer.isEmpty()) {
                    events.success(diagnostics.eventBuffer.removeFirst());
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        switch (kind) {
            case 28:
                ((CameraDiagnostics) target).sink = null;
                break;
            default:
                break;
        }
    }
}
