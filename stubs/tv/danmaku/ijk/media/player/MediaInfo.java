// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.MediaInfo: stream metadata and the names
// of the decoders in use.
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public IjkMediaMeta mMeta;
    public String mVideoDecoder;
    public String mVideoDecoderImpl;
    public String mAudioDecoder;
    public String mAudioDecoderImpl;
}
