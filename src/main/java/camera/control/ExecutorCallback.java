package camera.control;

import java.util.concurrent.Executor;

/**
 * Pairs a callback with an executor. RequestTask kind 0 invokes the callback itself.
 */
public final class ExecutorCallback {
    public final Executor executor;
    public final ScanRequest callback;

    public ExecutorCallback(Executor executor, ScanRequest callback) {
        this.executor = executor;
        this.callback = callback;
    }
}
