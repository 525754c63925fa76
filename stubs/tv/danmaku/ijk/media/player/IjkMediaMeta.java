// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaMeta: the codec of each stream.
package tv.danmaku.ijk.media.player;

public class IjkMediaMeta {
    public IjkStreamMeta mVideoStream;
    public IjkStreamMeta mAudioStream;

    public static class IjkStreamMeta {
        public String mCodecName;

        public IjkStreamMeta(String codecName) {
            mCodecName = codecName;
        }
    }
}
