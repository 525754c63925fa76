/*
 * A Flutter platform view backed by a SurfaceView that feeds the camera diagnostics'
 * IjkMediaPlayer. Creating one makes its view the diagnostics' current surfaceView, replacing any
 * earlier one. Each holder callback first checks that this view is still current, so an older view
 * cannot touch the player. surfaceCreated attaches the surface to an existing player or calls
 * preparePlayer for the current session. surfaceDestroyed detaches the surface, and dispose
 * unhooks the callbacks.
 */
package com.zalnevel.factory.factory_pad;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.SurfaceView;

import io.flutter.plugin.platform.PlatformView;

import kotlin.jvm.internal.Intrinsics;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class PlatformSurface implements PlatformView, SurfaceHolder.Callback {
    public final CameraDiagnostics diagnostics;
    public final SurfaceView surfaceView;

    public PlatformSurface(CameraDiagnostics cameraDiagnostics, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.diagnostics = cameraDiagnostics;
        this.surfaceView = new SurfaceView(context);
        // Set before the holder callback is added, so the first surfaceCreated already sees this
        // view as current.
        cameraDiagnostics.surfaceView = this.surfaceView;
        this.surfaceView.getHolder().addCallback(this);
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    /**
     * Detaches from the holder; if this is still the current view, preparePlayer no longer finds a
     * surface to draw on.
     */
    @Override
    public void dispose() {
        surfaceView.getHolder().removeCallback(this);
        if (diagnostics.surfaceView == surfaceView) {
            diagnostics.surfaceView = null;
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        CameraDiagnostics cameraDiagnostics = this.diagnostics;
        // Callbacks from a view that has been replaced are ignored.
        if (cameraDiagnostics.surfaceView == this.surfaceView) {
            IjkMediaPlayer ijkMediaPlayer = cameraDiagnostics.player;
            if (ijkMediaPlayer != null) {
                try {
                    ijkMediaPlayer.setSurface(surfaceHolder.getSurface());
                    return;
                } catch (Throwable failure) {
                    PlaybackSession2 session = cameraDiagnostics.session;
                    if (session != null) {
                        CameraDiagnostics.reportError(cameraDiagnostics, session, "player", "surface", "SURFACE_FAILED", null, null, null, 112);
                    }
                    return;
                }
            }
            // No player yet: start one for the current session now that a surface exists
            PlaybackSession2 session = cameraDiagnostics.session;
            if (session != null) {
                cameraDiagnostics.preparePlayer(session);
            }
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
        CameraDiagnostics cameraDiagnostics = this.diagnostics;
        // A view that is no longer current leaves the player alone, since the player may already
        // draw on the newer surface.
        if (cameraDiagnostics.surfaceView == this.surfaceView) {
            try {
                IjkMediaPlayer ijkMediaPlayer = cameraDiagnostics.player;
                if (ijkMediaPlayer != null) {
                    // Detaching inside this callback stops the player from using the surface after
                    // the holder releases it.
                    ijkMediaPlayer.setSurface(null);
                    return;
                }
            } catch (Throwable failure) {
                PlaybackSession2 session = cameraDiagnostics.session;
                if (session != null) {
                    CameraDiagnostics.reportError(cameraDiagnostics, session, "player", "surface", "SURFACE_FAILED", null, null, null, 112);
                }
            }
        }
    }

    @Override // android.view.SurfaceHolder.Callback
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Size and format changes are ignored.
        Intrinsics.checkNotNullParameter(surfaceHolder, "holder");
    }
}
