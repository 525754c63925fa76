/*
 * Two-step stats pass for a playback session, split by the constructor used: (map, session,
 * diagnostics) gives kind 0 and (diagnostics, session, map) gives kind 1. Kind 0 runs on the
 * worker executor, adds XP2P link mode and buffer size to the map and posts kind 1 to the main
 * handler. Kind 1 merges the session's own stats, emits them and schedules PlayerEventTask kind 3
 * one second later, which starts the next pass.
 */
package com.zalnevel.factory.factory_pad;

import com.tencent.xnet.XP2P;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StatsTask implements Runnable {
    public final int kind;
    public final CameraDiagnostics player;
    public final LinkedHashMap stats;
    public final PlaybackSession2 session;

    public StatsTask(LinkedHashMap linkedHashMap, PlaybackSession2 playbackSession2, CameraDiagnostics diagnostics) {
        this.kind = 0;
        this.stats = linkedHashMap;
        this.session = playbackSession2;
        this.player = diagnostics;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Integer bufferSize = null;
                Integer num = null;
                // Each XP2P query fails on its own; a failure leaves null, so the key is still
                // present with a null value.
                try {
                    num = Integer.valueOf(XP2P.getStreamLinkMode(this.session.getPath()));
                } catch (Throwable th) {
                }
                LinkedHashMap linkedHashMap2 = this.stats;
                linkedHashMap2.put("sdkLinkModeCode", num);
                try {
                    bufferSize = Integer.valueOf(XP2P.getStreamBufSize(this.session.getPath()));
                } catch (Throwable th2) {
                }
                linkedHashMap2.put("sdkStreamBufferSize", bufferSize);
                // The same map instance travels on to the main thread.
                this.player.mainHandler.post(new StatsTask(this.player, this.session, linkedHashMap2));
                break;
            default:
                PlaybackSession2 playbackSession2 = this.session;
                CameraDiagnostics diagnostics = this.player;
                // The loop ends once the session stops being current: nothing is emitted or
                // scheduled, and kind 3 repeats the same check.
                if (diagnostics.isCurrent(playbackSession2)) {
                    Map snapshot = playbackSession2.stats.snapshot();
                    LinkedHashMap linkedHashMap3 = this.stats;
                    // Snapshot entries overwrite XP2P entries with the same key.
                    linkedHashMap3.putAll(snapshot);
                    playbackSession2.surface = linkedHashMap3;
                    diagnostics.emit(playbackSession2, "player", "stats", linkedHashMap3);
                    final PlayerEventTask playerEventTask = new PlayerEventTask(this.player, this.session, 3);
                    diagnostics.mainHandler.postDelayed(playerEventTask, 1000L);
                    playbackSession2.pendingTask = playerEventTask;
                    break;
                }
                break;
        }
    }

    public StatsTask(CameraDiagnostics diagnostics, PlaybackSession2 playbackSession2, LinkedHashMap linkedHashMap) {
        this.kind = 1;
        this.player = diagnostics;
        this.session = playbackSession2;
        this.stats = linkedHashMap;
    }
}
