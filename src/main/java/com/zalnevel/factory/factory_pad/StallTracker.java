/*
 * Accumulates buffering time for one playback session, split into startup buffering and later
 * stalls according to startupPhase. An open interval is marked by bufferStartMs; endBuffering
 * folds it into a total, while snapshot reports the totals with the open interval's time included
 * but leaves it open.
 */
package com.zalnevel.factory.factory_pad;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class StallTracker {

    /**
     * Clock value from ElapsedRealtimeFunction when the current buffering interval began, or null
     * when none is open.
     */
    public Long bufferStartMs;
    public int stallCount;
    public long stallDurationMs;
    public int startupBufferingCount;
    public long startupBufferingDurationMs;
    public boolean startupPhase;
    public boolean buffering;

    /**
     * Adds the current clock minus bufferStartMs, clamped to zero if the clock reads earlier, to
     * the startup or stall total chosen by startupPhase, then clears the start. Does nothing when
     * no interval is open and never changes the counts.
     */
    public final void endBuffering() {
        Long l = this.bufferStartMs;
        if (l != null) {
            long bufferStartTime = l.longValue();
            long currentTime = ((Number) ElapsedRealtimeFunction.INSTANCE.invoke()).longValue();
            long elapsed = currentTime - bufferStartTime;
            if (elapsed < 0L) {
                elapsed = 0L;
            }
            if (startupPhase) {
                startupBufferingDurationMs += elapsed;
            } else {
                stallDurationMs += elapsed;
            }
            bufferStartMs = null;
        }
    }

    /**
     * The open interval is added to exactly one duration: with start 1000, clock 1600,
     * stallDurationMs 200 and startupPhase false, stallDurationMs is reported as 800 and
     * startupBufferingDurationMs is unchanged.
     */
    public final Map snapshot() {
        long currentTime = 0;
        Number l = bufferStartMs;
        if (l != null) {
            long bufferStartTime = l.longValue();
            currentTime = ((Number) ElapsedRealtimeFunction.INSTANCE.invoke()).longValue();
            long elapsed = currentTime - bufferStartTime;
            currentTime = elapsed >= 0L ? elapsed : 0L;
        }

        // buffering is derived from bufferStartMs, not from the buffering field.
        Boolean isBuffering = (this.bufferStartMs != null) ? true : false;
        Pair bufferingPair = new Pair("buffering", isBuffering);
        Integer stallCount = this.stallCount;
        Pair stallCountPair = new Pair("stallCount", stallCount);
        long stallDuration = this.stallDurationMs;
        long additionalDuration = (!startupPhase) ? currentTime : 0L;
        Pair stallDurationPair = new Pair("stallDurationMs", stallDuration + additionalDuration);
        Integer startupBufferingCount = this.startupBufferingCount;
        Pair startupBufferingCountPair = new Pair("startupBufferingCount", startupBufferingCount);
        long startupBufferingDuration = this.startupBufferingDurationMs;
        long additionalStartupDuration = (startupPhase) ? currentTime : 0L;
        Pair startupBufferingDurationPair = new Pair("startupBufferingDurationMs", startupBufferingDuration + additionalStartupDuration);

        Pair[] pairs = new Pair[5];
        pairs[0] = bufferingPair;
        pairs[1] = stallCountPair;
        pairs[2] = stallDurationPair;
        pairs[3] = startupBufferingCountPair;
        pairs[4] = startupBufferingDurationPair;

        Object map = MapsKt.mapOf(pairs);
        return (Map) map;
    }
}
