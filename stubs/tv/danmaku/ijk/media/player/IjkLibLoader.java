// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkLibLoader: the stand-in player has no
// native libraries, so the loader passed to loadLibrariesOnce is never used.
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
