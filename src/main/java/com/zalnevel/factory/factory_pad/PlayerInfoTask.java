/*
 * Handles one IjkMediaPlayer info code for a session. The first frame marks the session playing
 * and cancels its stall callback. Buffering codes update the StallTracker and emit a snapshot with
 * unit info attached, and decode codes emit just their code. The task does nothing if its session
 * or player is no longer current, so late tasks from a replaced player change nothing.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public final class PlayerInfoTask implements Runnable {
    public final CameraDiagnostics diagnostics;
    public final PlaybackSession2 session;
    public final IjkMediaPlayer player;
    public final int what;

    public PlayerInfoTask(CameraDiagnostics cameraDiagnostics, PlaybackSession2 session, IjkMediaPlayer ijkMediaPlayer, int what) {
        this.diagnostics = cameraDiagnostics;
        this.session = session;
        this.player = ijkMediaPlayer;
        this.what = what;
    }

    @Override
    public final void run() {
        Set terminalEvents = CameraDiagnostics.terminalEvents;
        CameraDiagnostics diagnostics = this.diagnostics;
        PlaybackSession2 session = this.session;
        // Both checks are needed: the session can stay current while its player is replaced.
        if (!diagnostics.isCurrent(session) || this.diagnostics.player != this.player) {
            return;
        }
        int i = this.what;
        // 3: first rendered frame, 701/702: buffering start/end, 10003/10004: audio/video decoded
        if (i != 3) {
            if (i == 701) {
                StallTracker stats = this.session.stats;
                // A second start while one is already open is not counted again, but a
                // bufferingStart event is still emitted.
                if (stats.bufferStartMs == null) {
                    stats.bufferStartMs = (Long) ElapsedRealtimeFunction.INSTANCE.invoke();
                    boolean buffering = stats.buffering;
                    // buffering stays false until the first frame sets it. Buffering before that
                    // counts as startup, and buffering after it counts as a stall.
                    stats.startupPhase = !buffering;
                    if (!buffering) {
                        stats.startupBufferingCount++;
                    } else {
                        stats.stallCount++;
                    }
                }
                Map snapshot = this.session.stats.snapshot();
                Object units = CameraDiagnostics.unitInfo;
                // MapsKt.plus merges in the units entry, and the added entry wins if the snapshot
                // has the same key.
                diagnostics.emit(session, "player", "bufferingStart", MapsKt.plus(snapshot, MapsKt.mapOf(new Pair("units", units))));
                return;
            } else if (i == 702) {
                this.session.stats.endBuffering();
                Map snapshot = this.session.stats.snapshot();
                Object units = CameraDiagnostics.unitInfo;
                diagnostics.emit(session, "player", "bufferingEnd", MapsKt.plus(snapshot, MapsKt.mapOf(new Pair("units", units))));
                return;
            } else if (i == 10003) {
                Integer valueOf = Integer.valueOf(i);
                Pair pair = new Pair("code", valueOf);
                diagnostics.emit(session, "player", "audioDecoded", MapsKt.mapOf(pair));
                return;
            } else if (i == 10004) {
                Integer valueOf2 = Integer.valueOf(i);
                Pair pair2 = new Pair("code", valueOf2);
                diagnostics.emit(session, "player", "videoDecoded", MapsKt.mapOf(pair2));
                return;
            } else {
                // Other info codes are ignored.
                return;
            }
        } else if (!this.session.started) {
            StallTracker stats = this.session.stats;
            // Closes any open startup buffering and sets buffering, so each later buffering start
            // counts as a stall.
            if (!stats.buffering) {
                stats.endBuffering();
                stats.buffering = true;
            }
            this.session.started = true;
            this.session.state = "playing";
            StageTask stallCallback = this.session.stallCallback;
            if (stallCallback != null) {
                // Removed so the stall callback cannot fire once playback has started.
                diagnostics.mainHandler.removeCallbacks(stallCallback);
            }
            Integer valueOf3 = Integer.valueOf(i);
            Pair pair3 = new Pair("code", valueOf3);
            diagnostics.emit(session, "player", "firstFrame", MapsKt.mapOf(pair3));
        }
    }
}
