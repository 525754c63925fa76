// Stand-in for ML Kit's input frame record: bytes, timestamp in microseconds, size and orientation code.
package media;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.U1_2;

public final class MediaSample {
    public final byte[] data;
    public final long timestampMicros;
    public final U1_2 size;
    public final int orientation;

    public MediaSample(byte[] data, long timestampMicros, U1_2 size, int orientation) {
        this.data = data;
        this.timestampMicros = timestampMicros;
        this.size = size;
        this.orientation = orientation;
    }
}
