/*
 * Turns IjkMediaPlayer callbacks for one session into tasks posted to the diagnostics' main
 * handler, so they are handled on that handler's thread rather than the player's callback thread.
 */
package com.zalnevel.factory.factory_pad;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlayerEventListener implements IMediaPlayer.OnErrorListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnVideoSizeChangedListener {
    public final CameraDiagnostics owner;
    public final PlaybackSession2 session;

    public PlayerEventListener(PlaybackSession2 session, CameraDiagnostics owner) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        CameraDiagnostics cameraDiagnostics = this.owner;
        cameraDiagnostics.mainHandler.post(new PlayerEventTask(cameraDiagnostics, this.session, 1));
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        CameraDiagnostics cameraDiagnostics = this.owner;
        // Errors reuse VideoSizeTask with kind 1, passing what and extra in place of width and
        // height.
        cameraDiagnostics.mainHandler.post(new VideoSizeTask(cameraDiagnostics, this.session, what, extra, 1));
        // Returning true tells the player the error has been handled.
        return true;
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
        CameraDiagnostics cameraDiagnostics = this.owner;
        // Sample aspect ratio values are dropped; only width and height are forwarded, with kind
        // 0.
        cameraDiagnostics.mainHandler.post(new VideoSizeTask(cameraDiagnostics, this.session, width, height, 0));
    }
}
