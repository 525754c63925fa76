package app.nfc;

/**
 * Builder of {@link AutoZoomOptions}. Each bit of setFields marks one property as set: 0x1
 * recentFramesToCheck (fixed at 10, no field), then 0x2 to 0x800 the fields below in order.
 */
public final class AutoZoomOptionsBuilder {
    private static final String[] NAMES = {"recentFramesToCheck", "recentFramesContainingPredictedArea",
            "recentFramesIou", "maxCoverage", "useConfidenceScore", "lowerConfidenceScore",
            "higherConfidenceScore", "zoomIntervalInMillis", "resetIntervalInMillis", "enableZoomThreshold",
            "zoomInThreshold", "zoomOutThreshold"};

    public short setFields;
    public int recentFramesContainingPredictedArea;
    public float recentFramesIou;
    public float maxCoverage;
    public boolean useConfidenceScore;
    public float lowerConfidenceScore;
    public float higherConfidenceScore;
    public long zoomIntervalInMillis;
    public long resetIntervalInMillis;
    public boolean enableZoomThreshold;
    public float zoomInThreshold;
    public float zoomOutThreshold;

    public AutoZoomOptionsBuilder() {
    }

    /** Throws IllegalStateException naming every property that was never set. */
    public AutoZoomOptions build() {
        if (setFields != 0xFFF) {
            StringBuilder missing = new StringBuilder();
            for (int i = 0; i < NAMES.length; i++) {
                if ((setFields & (1 << i)) == 0) {
                    missing.append(' ').append(NAMES[i]);
                }
            }
            throw new IllegalStateException("Missing required properties:".concat(missing.toString()));
        }
        return new AutoZoomOptions(recentFramesContainingPredictedArea, recentFramesIou, maxCoverage,
                useConfidenceScore, lowerConfidenceScore, higherConfidenceScore, zoomIntervalInMillis,
                resetIntervalInMillis, enableZoomThreshold, zoomInThreshold, zoomOutThreshold);
    }
}
