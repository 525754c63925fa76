// Stand-in for CameraX's focus-result listener of one startFocusAndMetering request.
package impl;

public class AutoFocusListener {
    public final FocusController controller;
    public final boolean afAutoModeSupported;
    public final long sessionUpdateId;

    public AutoFocusListener(FocusController controller, boolean afAutoModeSupported, long sessionUpdateId) {
        this.controller = controller;
        this.afAutoModeSupported = afAutoModeSupported;
        this.sessionUpdateId = sessionUpdateId;
    }
}
