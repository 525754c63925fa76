// Stand-in for CameraX's ImmutableImageInfo.
package v;

import B.U0_2;
import android.graphics.Matrix;

public class f implements ImageInfo {
    public final U0_2 tagBundle;
    public final long timestamp;
    /**
     * Rotation and transform are fields only; CameraX's ImageInfo also returns them by methods.
     */
    public final int rotationDegrees;
    public final Matrix sensorToBufferTransform;
    public final int flashState;

    public f(U0_2 tagBundle, long timestamp, int rotationDegrees, Matrix sensorToBufferTransform, int flashState) {
        this.tagBundle = tagBundle;
        this.timestamp = timestamp;
        this.rotationDegrees = rotationDegrees;
        this.sensorToBufferTransform = sensorToBufferTransform;
        this.flashState = flashState;
    }

    @Override
    public U0_2 a() {
        return tagBundle;
    }

    @Override
    public int b() {
        return flashState;
    }

    @Override
    public long c() {
        return timestamp;
    }
}
