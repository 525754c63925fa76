// Stand-in for CameraX's FocusMeteringControl: the state that RequestTask kind 16 reads and sets, and
// the conversion of normalized metering points (android.graphics.PointF, 0..1 in the largest region of
// the given aspect ratio centred in the crop region) to metering rectangles of 15% of the crop region's
// shorter side.
package impl;

import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Rational;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

public class FocusController {
    public static final MeteringRectangle[] EMPTY_RECTANGLES = new MeteringRectangle[0];
    public boolean active;
    public boolean focusRequested;
    public boolean skipped;
    public final CameraBridge bridge;
    public Rational aspectRatio;
    public AutoFocusListener focusListener;
    public Completer pendingCallback;
    public Future resetFuture;
    public Future timeoutFuture;
    public MeteringRectangle[] afRectangles = EMPTY_RECTANGLES;
    public MeteringRectangle[] aeRectangles = EMPTY_RECTANGLES;
    public MeteringRectangle[] awbRectangles = EMPTY_RECTANGLES;
    /** The capture template of the focus trigger request (1 = preview). */
    public int afMode = 1;
    public int focusAttempts;
    public long sequence;
    public final ScheduledExecutorService scheduler;

    public FocusController(CameraBridge bridge, ScheduledExecutorService scheduler) {
        this.bridge = bridge;
        this.scheduler = scheduler;
    }

    /** flag names the region type (1 AF, 2 AE, 4 AWB); points outside 0..1 are dropped. */
    public List buildRectangles(List points, int maxRegions, Rational aspectRatio, Rect crop, int flag) {
        List rectangles = new ArrayList();
        int half = Math.min(crop.width(), crop.height()) * 15 / 200;
        float width = crop.width();
        float height = crop.height();
        if (width / height > aspectRatio.floatValue()) {
            width = height * aspectRatio.floatValue();
        } else {
            height = width / aspectRatio.floatValue();
        }
        float left = crop.left + (crop.width() - width) / 2;
        float top = crop.top + (crop.height() - height) / 2;
        for (Object item : points) {
            if (rectangles.size() >= maxRegions) {
                break;
            }
            PointF point = (PointF) item;
            if (point.x < 0 || point.x > 1 || point.y < 0 || point.y > 1) {
                continue;
            }
            int x = Math.round(left + point.x * width);
            int y = Math.round(top + point.y * height);
            Rect region = new Rect(Math.max(crop.left, x - half), Math.max(crop.top, y - half),
                    Math.min(crop.right, x + half), Math.min(crop.bottom, y + half));
            rectangles.add(new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX));
        }
        return rectangles;
    }
}
