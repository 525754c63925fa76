/*
 * Runs one stage step of a playback session: kind 0 reports a timeout for the named stage, and any
 * other kind takes the stage string as the resolved FLV URL and starts the player.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.collections.MapsKt;

public final class StageTask implements Runnable {
    public final int kind;
    public final CameraDiagnostics player;
    public final PlaybackSession2 session;
    public final String stage;

    public StageTask(CameraDiagnostics diagnostics, PlaybackSession2 playbackSession2, String str, int i) {
        this.kind = i;
        this.player = diagnostics;
        this.session = playbackSession2;
        this.stage = str;
    }

    @Override
    public final void run() {
        String str;
        switch (this.kind) {
            // The timeout is reported without an isCurrent check.
            case 0:
                // Example: "first_frame" is filed under "player"; any other stage, such as "flv",
                // under "sdk".
                str = this.stage.equals("first_frame") ? "player" : "sdk";
                CameraDiagnostics.reportError(this.player, this.session, str, this.stage, "TIMEOUT", null, null, null, 112);
                break;
            default:
                CameraDiagnostics diagnostics = this.player;
                PlaybackSession2 playbackSession2 = this.session;
                // Kind 1 carries the local FLV URL in stage. For the current session it is stored
                // in session.flvUrl, flvReady is emitted, and then the player is prepared.
                if (diagnostics.isCurrent(playbackSession2)) {
                    playbackSession2.flvUrl = this.stage;
                    diagnostics.emit(playbackSession2, "sdk", "flvReady", MapsKt.emptyMap());
                    diagnostics.preparePlayer(playbackSession2);
                    break;
                }
                // For a stale session the URL is dropped without any event.
                break;
        }
    }
}
