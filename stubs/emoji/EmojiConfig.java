// Stand-in for EmojiCompat's background loader config: the context to load fonts with.
package emoji;

import android.content.Context;

public final class EmojiConfig {
    public final Context context;

    public EmojiConfig(Context context) {
        this.context = context;
    }
}
