/*
 * Mutable state of one playback attempt in camera diagnostics. It holds identifiers, the file
 * location, the time it was opened, buffering statistics and the flags that PlayerInfoTask
 * updates. A session stays current until CameraDiagnostics replaces it, and tasks check isCurrent
 * before touching it.
 */
package com.zalnevel.factory.factory_pad;

import android.os.SystemClock;

import kotlin.collections.MapsKt;

public final class PlaybackSession2 {
    public long bufferedMs;
    public boolean started;
    /**
     * volatile, so a write on one thread is seen by reads on another.
     */
    public volatile boolean disconnected;
    public String flvUrl;
    public StageTask stallCallback;
    public PlayerEventTask pendingTask;
    public final long startTime;
    public final String diagnosticSessionId;
    public final String attemptId;
    public final String directory;
    public final String fileName;
    public final long openedAt;
    public String state;
    public Object surface;
    public final StallTracker stats;

    public PlaybackSession2(long startTime, String diagnosticSessionId, String attemptId, String directory, String fileName) {
        // openedAt uses the boot clock and does not depend on the startTime passed in.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        this.startTime = startTime;
        this.diagnosticSessionId = diagnosticSessionId;
        this.attemptId = attemptId;
        this.directory = directory;
        this.fileName = fileName;
        this.openedAt = elapsedRealtime;
        // Becomes "playing" when the first frame is handled in PlayerInfoTask.
        this.state = "starting";
        this.surface = MapsKt.emptyMap();
        this.stats = new StallTracker();
    }

    /**
     * Joins directory and fileName with a slash; for example, directory a and fileName b.flv give
     * a/b.flv.
     */
    public final String getPath() {
        String name = this.fileName;
        return this.directory + "/" + name;
    }
}
