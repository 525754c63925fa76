package camera.control;

import java.util.List;

/**
 * A focus-and-metering request: a is the auto-cancel delay in milliseconds (0 keeps the regions),
 * b, c and d are the AF, AE and AWB metering points (normalized {@link android.graphics.PointF}s).
 */
public final class FocusMeteringAction {
    public final long a;
    public final List b;
    public final List c;
    public final List d;

    public FocusMeteringAction(long autoCancelMillis, List afPoints, List aePoints, List awbPoints) {
        this.a = autoCancelMillis;
        this.b = afPoints;
        this.c = aePoints;
        this.d = awbPoints;
    }
}
