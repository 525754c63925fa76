package com.zalnevel.factory.factory_pad;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Info listener adapter that forwards player info events to the main handler.
 */
public final class InfoListenerAdapter implements IMediaPlayer.OnInfoListener {
    public final CameraDiagnostics manager;
    public final PlaybackSession2 session;
    public final IjkMediaPlayer player;

    /**
     * Instantiates a new info listener adapter.
     *
     * @param manager the manager
     * @param session the session
     * @param player  the player
     */
    public InfoListenerAdapter(CameraDiagnostics manager, PlaybackSession2 session, IjkMediaPlayer player) {
        this.manager = manager;
        this.session = session;
        this.player = player;
    }

    @Override
    public boolean onInfoSEI(IMediaPlayer iMediaPlayer, int i, int i1, String s) {
        // SEI payloads are ignored and reported as unhandled.
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        // Each info code becomes its own task on the main handler, so diagnostics run there and
        // not on the player's callback thread. Returning true marks every code as handled.
        manager.mainHandler.post(new PlayerInfoTask(manager,session,player,i));
        return true;
    }

    @Override
    public void onInfoAudioPcmData(IMediaPlayer iMediaPlayer, byte[] bytes, int i) {

    }
}
