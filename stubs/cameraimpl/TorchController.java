// Stand-in for CameraX's TorchControl state: flash unit, activity, the torch request pending an answer
// and the reported torch state.
package cameraimpl;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class TorchController {
    public boolean hasFlash;
    public boolean active;
    public boolean torchEnabled;
    public CameraControl control;
    public Completer pending;
    public int torchState;

    public void setTorchState(int state) {
        torchState = state;
    }
}
