// Stand-in for CameraX's ImageAnalysis analyzer state: j0 attached, Q relative rotation, T output rotation on.
package v;

public class L_2 {
    public boolean j0;
    public int Q;
    public boolean T;
}
