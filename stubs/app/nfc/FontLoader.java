// Stand-in for EmojiCompat's DefaultEmojiCompatConfig.create: finds a system emoji-font provider, or
// returns null when the device has none.
package app.nfc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import fonts.FontRequestHandle;
import fonts.FontRequestState;

public final class FontLoader {
    private FontLoader() {
    }

    public static FontRequestHandle load(Context context) {
        for (ResolveInfo info : context.getPackageManager()
                .queryIntentContentProviders(new Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)) {
            ProviderInfo provider = info.providerInfo;
            if (provider != null && provider.applicationInfo != null
                    && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new FontRequestHandle(new FontRequestState(context, provider.authority));
            }
        }
        return null;
    }
}
