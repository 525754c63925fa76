/*
 * Immutable value holding auto-zoom tuning options, built through the builder that newBuilder
 * returns already filled with defaults and flagged as fully set. DEFAULT is that default set with
 * confidence scoring turned off. equals and hashCode cover all eleven option fields and compare
 * floats by their bit patterns, so the two stay consistent.
 */
package app.nfc;

public final class AutoZoomOptions {

    /**
     * Shared options equal to the builder defaults except that useConfidenceScore is false.
     */
    public static final AutoZoomOptions DEFAULT;
    public final int recentFramesContainingPredictedArea;
    public final float recentFramesIou;
    public final float maxCoverage;
    public final boolean useConfidenceScore;
    public final float lowerConfidenceScore;
    public final float higherConfidenceScore;
    public final long zoomIntervalInMillis;
    public final long resetIntervalInMillis;
    public final boolean enableZoomThreshold;
    public final float zoomInThreshold;
    public final float zoomOutThreshold;

    static {
        newBuilder().build();

        // Starts from the full default set and overrides a single option. Bit 0x10 is raised with
        // it, though the mask from newBuilder already includes that bit.
        AutoZoomOptionsBuilder builder = newBuilder();
        builder.useConfidenceScore = false;
        builder.setFields |= 0x10;
        DEFAULT = builder.build();
    }

    /**
     * Stores each value as given, with no range checks.
     */
    public AutoZoomOptions(int recentFramesContainingPredictedArea,
                           float recentFramesIou,
                           float maxCoverage,
                           boolean useConfidenceScore,
                           float lowerConfidenceScore,
                           float higherConfidenceScore,
                           long zoomIntervalInMillis,
                           long resetIntervalInMillis,
                           boolean enableZoomThreshold,
                           float zoomInThreshold,
                           float zoomOutThreshold) {
        this.recentFramesContainingPredictedArea = recentFramesContainingPredictedArea;
        this.recentFramesIou = recentFramesIou;
        this.maxCoverage = maxCoverage;
        this.useConfidenceScore = useConfidenceScore;
        this.lowerConfidenceScore = lowerConfidenceScore;
        this.higherConfidenceScore = higherConfidenceScore;
        this.zoomIntervalInMillis = zoomIntervalInMillis;
        this.resetIntervalInMillis = resetIntervalInMillis;
        this.enableZoomThreshold = enableZoomThreshold;
        this.zoomInThreshold = zoomInThreshold;
        this.zoomOutThreshold = zoomOutThreshold;
    }

    /**
     * Returns a builder preloaded with these defaults: 5 frames, IoU 0.25, coverage 0.8,
     * confidence scoring on with scores 0.5 and 0.8, a 1500 ms zoom interval, a 3000 ms reset
     * interval, and thresholds enabled at 0.1 for zoom-in and 0.05 for zoom-out.
     */
    public static AutoZoomOptionsBuilder newBuilder() {
        AutoZoomOptionsBuilder obj = new AutoZoomOptionsBuilder();
        // Keeps whatever bits the new builder starts with and adds bit 1; the remaining eleven
        // bits follow below, giving twelve in all.
        short setFields = (short) (obj.setFields | 1);
        obj.recentFramesContainingPredictedArea = 5;
        obj.recentFramesIou = 0.25f;
        obj.maxCoverage = 0.8f;
        obj.useConfidenceScore = true;
        obj.lowerConfidenceScore = 0.5f;
        obj.higherConfidenceScore = 0.8f;
        obj.zoomIntervalInMillis = 1500L;
        obj.resetIntervalInMillis = 3000L;
        obj.enableZoomThreshold = true;
        obj.zoomInThreshold = 0.1f;
        obj.zoomOutThreshold = 0.05f;
        // Marks every option as set.
        obj.setFields = (short) (setFields | 2 | 4 | 8 | 0x10 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200 | 0x400 | 0x800);
        return obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof AutoZoomOptions) {
                AutoZoomOptions other = (AutoZoomOptions) obj;
                // floatToIntBits makes NaN equal to NaN and 0.0f unequal to -0.0f, which matches
                // the bits that hashCode mixes.
                if (recentFramesContainingPredictedArea == other.recentFramesContainingPredictedArea
                        && Float.floatToIntBits(recentFramesIou) == Float.floatToIntBits(other.recentFramesIou)
                        && Float.floatToIntBits(maxCoverage) == Float.floatToIntBits(other.maxCoverage)
                        && useConfidenceScore == other.useConfidenceScore
                        && Float.floatToIntBits(lowerConfidenceScore) == Float.floatToIntBits(other.lowerConfidenceScore)
                        && Float.floatToIntBits(higherConfidenceScore) == Float.floatToIntBits(other.higherConfidenceScore)
                        && zoomIntervalInMillis == other.zoomIntervalInMillis
                        && resetIntervalInMillis == other.resetIntervalInMillis
                        && enableZoomThreshold == other.enableZoomThreshold
                        && Float.floatToIntBits(zoomInThreshold) == Float.floatToIntBits(other.zoomInThreshold)
                        && Float.floatToIntBits(zoomOutThreshold) == Float.floatToIntBits(other.zoomOutThreshold)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds each field into a seed, in field order, by multiplying by 1000003 and XOR-ing in
        // the next value. Booleans become 1231 or 1237, and the long intervals are cut to their
        // low 32 bits, so intervals that differ only above bit 31 hash alike while still comparing
        // unequal.
        return ((((((((((0xd55c2b1b ^ recentFramesContainingPredictedArea) * 1000003
                ^ Float.floatToIntBits(recentFramesIou)) * 1000003 ^ Float.floatToIntBits(maxCoverage))
                * 1000003 ^ (useConfidenceScore ? 1231 : 1237)) * 1000003 ^ Float.floatToIntBits(lowerConfidenceScore))
                * 1000003 ^ Float.floatToIntBits(higherConfidenceScore)) * 1000003 ^ (int) zoomIntervalInMillis)
                * 1000003 ^ (int) resetIntervalInMillis) * 1000003 ^ (enableZoomThreshold ? 1231 : 1237))
                * 1000003 ^ Float.floatToIntBits(zoomInThreshold)) * 1000003 ^ Float.floatToIntBits(zoomOutThreshold);
    }

    @Override
    public final String toString() {
        // The recentFramesToCheck entry is fixed text reading 10; no field stands behind it, so it
        // never changes with the options.
        return "AutoZoomOptions{recentFramesToCheck=10, recentFramesContainingPredictedArea="
                + recentFramesContainingPredictedArea + ", recentFramesIou=" + recentFramesIou
                + ", maxCoverage=" + maxCoverage + ", useConfidenceScore=" + useConfidenceScore
                + ", lowerConfidenceScore=" + lowerConfidenceScore + ", higherConfidenceScore=" + higherConfidenceScore
                + ", zoomIntervalInMillis=" + zoomIntervalInMillis + ", resetIntervalInMillis=" + resetIntervalInMillis
                + ", enableZoomThreshold=" + enableZoomThreshold + ", zoomInThreshold=" + zoomInThreshold
                + ", zoomOutThreshold=" + zoomOutThreshold + "}";
    }
}
