// Stand-in for ML Kit's frame metadata: Q width, R height, S rotation code, T timestamp in milliseconds.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common;

public final class Y3 {
    public int Q;
    public int R;
    public int S;
    public long T;
}
