// Stand-in for ML Kit's recognised-language record: o() is the confidence, p() the language tag.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class l_2 {
    private final String languageTag;
    private final float confidence;

    public l_2(String languageTag, float confidence) {
        this.languageTag = languageTag;
        this.confidence = confidence;
    }

    public float o() {
        return confidence;
    }

    public String p() {
        return languageTag;
    }
}
