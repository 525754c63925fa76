/*
 * Carries out one camera playback step for a session, chosen by kind. Kinds 0, 4 and any value
 * above 4 report SDK errors; 1 handles playback completion; 2 resolves a local FLV URL through
 * XP2P, checks it and posts StageTask kind 1 on success or this class with kind 4 or 5 on failure.
 * Kind 3 collects stats and sends them to the worker as StatsTask, which later reschedules kind 3,
 * forming a repeating stats loop.
 */
package com.zalnevel.factory.factory_pad;

import android.os.Handler;

import com.tencent.xnet.XP2P;

import java.net.URI;
import java.util.LinkedHashMap;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlayerEventTask implements Runnable {
    public final int kind;
    public final CameraDiagnostics player;
    public final PlaybackSession2 session;

    /**
     * This constructor always sets kind 2; the other one takes the kind.
     */
    public PlayerEventTask(PlaybackSession2 playbackSession2, CameraDiagnostics diagnostics) {
        this.kind = 2;
        this.session = playbackSession2;
        this.player = diagnostics;
    }

    public PlayerEventTask(CameraDiagnostics diagnostics, PlaybackSession2 playbackSession2, int i) {
        this.kind = i;
        this.player = diagnostics;
        this.session = playbackSession2;
    }

    @Override
    public final void run() {
        Handler handler = this.player.mainHandler;
        switch (this.kind) {
            case 0:
                CameraDiagnostics.reportError(this.player, this.session, "sdk", "init", "SDK_INIT_FAILED", null, null, null, 112);
                break;
            case 1:
                // Completion is ignored for a session that is no longer current; otherwise the
                // event is emitted before the player is stopped.
                if (this.player.isCurrent(this.session)) {
                    this.player.emit(this.session, "player", "completion", MapsKt.emptyMap());
                    this.player.stop("completed");
                }
                break;
            case 2:
                try {
                    URI uri = new URI(XP2P.delegateHttpFlv(this.session.getPath()));
                    // The URL must be plain http on a loopback host with no user info, query or
                    // fragment; anything else posts kind 4, INVALID_LOCAL_STREAM.
                    if (!Intrinsics.areEqual(uri.getScheme(), "http") || !SetsKt.setOf(new String[]{"127.0.0.1", "localhost", "::1", "[::1]"}).contains(uri.getHost()) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                        handler.post(new PlayerEventTask(this.player, this.session, 4));
                        break;
                    } else {
                        String uriString = uri.toString();
                        Intrinsics.checkNotNullExpressionValue(uriString, "toString(...)");
                        // The URL, trailing '/' trimmed, gets the channel-0 high-quality
                        // live path appended and is handed to StageTask kind 1.
                        handler.post(new StageTask(this.player, this.session, StringsKt.trimEnd(uriString, '/') + "/ipc.flv?action=live&channel=0&quality=high", 1));
                        break;
                    }
                } catch (Throwable th) {
                    // Any Throwable, such as a malformed URI or a null from delegateHttpFlv, posts
                    // kind 5, which reports FLV_UNAVAILABLE.
                    handler.post(new PlayerEventTask(this.player, this.session, 5));
                }
                break;
            case 3:
                // Stats are gathered only while the session is current and a player exists; the
                // XP2P queries then run on the worker executor.
                if (this.player.isCurrent(this.session) && this.player.player != null) {
                    LinkedHashMap stats = this.player.collectStats(this.session);
                    this.player.workerExecutor.execute(new StatsTask(stats, this.session, this.player));
                }
                break;
            case 4:
                CameraDiagnostics.reportError(this.player, this.session, "sdk", "flv", "INVALID_LOCAL_STREAM", null, null, null, 112);
                break;
            // Besides kind 5, any unknown kind lands here.
            default:
                CameraDiagnostics.reportError(this.player, this.session, "sdk", "flv", "FLV_UNAVAILABLE", null, null, null, 112);
                break;
        }
    }
}
