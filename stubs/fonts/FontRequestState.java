// Stand-in for EmojiCompat's FontRequestMetadataLoader. The font engine is not rebuilt: loading runs on
// the executor and reports that the emoji metadata cannot be loaded here.
package fonts;

import android.content.Context;
import app.nfc.FontLoadCallback;
import java.util.concurrent.Executor;

public final class FontRequestState {
    public final Object lock = new Object();
    public Executor executor;
    public final Context context;
    public final String authority;

    public FontRequestState(Context context, String authority) {
        this.context = context;
        this.authority = authority;
    }

    public void load(FontLoadCallback callback) {
        Executor target;
        synchronized (lock) {
            target = executor;
        }
        target.execute(() -> callback.onError(
                new UnsupportedOperationException("emoji metadata loading from " + authority + " is not available")));
    }
}
