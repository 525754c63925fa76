// Stand-in for EmojiCompat's MetadataRepoLoaderCallback: only the failure report is called.
package app.nfc;

public interface FontLoadCallback {
    void onError(Throwable error);
}
