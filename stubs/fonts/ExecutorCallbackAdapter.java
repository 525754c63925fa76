// Stand-in for EmojiCompat's loader callback wrapper: passes each report on, then shuts the executor down.
package fonts;

import app.nfc.FontLoadCallback;
import java.util.concurrent.ThreadPoolExecutor;

public final class ExecutorCallbackAdapter implements FontLoadCallback {
    public final FontLoadCallback callback;
    public final ThreadPoolExecutor executor;

    public ExecutorCallbackAdapter(FontLoadCallback callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onError(Throwable error) {
        try {
            callback.onError(error);
        } finally {
            executor.shutdown();
        }
    }
}
