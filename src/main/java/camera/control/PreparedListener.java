package camera.control;

import com.zalnevel.factory.factory_pad.CameraDiagnostics;
import com.zalnevel.factory.factory_pad.PlaybackSession2;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Prepared listener of a diagnostics player: hands the event to the main handler, where
 * RequestTask kind 11 starts playback if the session and player are still current.
 */
public final class PreparedListener implements IMediaPlayer.OnPreparedListener {
    public final CameraDiagnostics diagnostics;
    public final PlaybackSession2 session;
    public final IjkMediaPlayer player;

    public PreparedListener(CameraDiagnostics diagnostics, PlaybackSession2 session, IjkMediaPlayer player) {
        this.diagnostics = diagnostics;
        this.session = session;
        this.player = player;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        diagnostics.mainHandler.post(new RequestTask(diagnostics, session, player, 11));
    }
}
