// Stand-in for CameraX's zoom implementation: the current sensor crop region.
package impl;

import android.graphics.Rect;

public interface CropRegionProvider {
    Rect cropRegion();
}
