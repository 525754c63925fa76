// Stand-in for ML Kit's size pair (width, height).
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class U1_2 {
    public final int width;
    public final int height;

    public U1_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
