/*
 * Builds a MediaSample from a buffer's backing array plus metadata fields, multiplying metadata.T
 * by 1000 and turning code S into a priority.
 */
package app.nfc;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.U1_2;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.Y3;
import java.nio.ByteBuffer;
import media.MediaSample;

public abstract class SampleFactory {
    public static MediaSample createSample(ByteBuffer data, Y3 metadata) {
        int len = metadata.S;
        // array() returns the entire backing array regardless of position or limit. It throws for
        // direct or read-only buffers.
        byte[] array = data.array();
        // Maps the metadata code 1, 2, 3 to 4, 3, 2; anything else becomes 1.
        int priority;
        if (len == 1) {
            priority = 4;
        } else if (len == 2) {
            priority = 3;
        } else if (len == 3) {
            priority = 2;
        } else {
            priority = 1;
        }
        U1_2 dimensions = new U1_2(metadata.Q, metadata.R);
        long l = metadata.T;
        // For example, T = 33 becomes 33000.
        return new MediaSample(array, 1000 * l, dimensions, priority);
    }
}
