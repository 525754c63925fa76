// Stand-in for CameraX's SettableImageProxy: an image with replaced image info, its size U x V (the given
// resolution, or the image's own when null) and a crop rectangle guarded by lock S.
package v;

import android.graphics.Rect;
import android.util.Size;

public class n0_2 implements a0_2 {
    public final a0_2 image;
    public final f info;
    public final int U;
    public final int V;
    public final Object S = new Object();
    public Rect cropRect;

    public n0_2(a0_2 image, Size resolution, f info) {
        this.image = image;
        this.info = info;
        this.U = resolution != null ? resolution.getWidth() : image.getWidth();
        this.V = resolution != null ? resolution.getHeight() : image.getHeight();
    }

    @Override
    public int getWidth() {
        return U;
    }

    @Override
    public int getHeight() {
        return V;
    }

    @Override
    public ImageInfo f() {
        return info;
    }
}
