/*
 * Forwards a width and height for a playback session: kind 0 emits a videoSize event with both
 * values if the session is still current, and any other kind reports a playback error with the two
 * values as arguments.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class VideoSizeTask implements Runnable {
    public final int kind;
    public final int height;
    public final CameraDiagnostics player;
    public final PlaybackSession2 session;
    public final int width;

    public VideoSizeTask(CameraDiagnostics diagnostics, PlaybackSession2 playbackSession2, int width, int height, int kind) {
        this.kind = kind;
        this.player = diagnostics;
        this.session = playbackSession2;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // The ints are boxed so they can go into the event map and the reportError arguments.
        Integer obj = this.width;
        Integer obj2 = this.height;
        switch (this.kind) {
            case 0:
                // Sizes for a stale session are dropped without any event.
                if (this.player.isCurrent(this.session)) {
                    this.player.emit(this.session, "player", "videoSize", MapsKt.mapOf(new Pair[]{new Pair("width", obj), new Pair("height", obj2)}));
                    break;
                }
                break;
            default:
                // Width and height take the argument slots where other reportError calls pass an
                // error code string and null.
                CameraDiagnostics.reportError(this.player, this.session, "player", "playback", obj, obj2, null, null, 96);
                break;
        }
    }
}
