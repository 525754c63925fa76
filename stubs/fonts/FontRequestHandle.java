// Stand-in for EmojiCompat's FontRequestEmojiCompatConfig: holds the loader state.
package fonts;

public final class FontRequestHandle {
    public final FontRequestState state;

    public FontRequestHandle(FontRequestState state) {
        this.state = state;
    }
}
