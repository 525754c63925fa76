package camera.control;

import com.tencent.xnet.XP2P;
import com.zalnevel.factory.factory_pad.AdvertiseController;
import com.zalnevel.factory.factory_pad.AdvertiseSession;
import com.zalnevel.factory.factory_pad.PlaybackSession2;

import kotlin.jvm.internal.Ref.ObjectRef;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Runnable whose kind selects the job and how the two arguments are read. 15: a legacy BLE
 * advertisement started; the advertise controller (first) confirms the session in the box (second)
 * with the requested TX power, as the legacy callback reports none. 16: after a camera
 * diagnostics stop, on the worker executor, stop and release the player (first, may be null) and
 * stop the XP2P service of the session (second). Each step is guarded on its own, so a failing
 * one does not keep the next from running.
 */
public final class PlayerReleaser implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public PlayerReleaser(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 15: {
                AdvertiseSession session = (AdvertiseSession) ((ObjectRef) second).element;
                AdvertiseController.onSetStarted((AdvertiseController) first, session, session.txPower);
                break;
            }
            case 16: {
                IjkMediaPlayer player = (IjkMediaPlayer) first;
                PlaybackSession2 session = (PlaybackSession2) second;
                if (player != null) {
                    try {
                        player.stop();
                    } catch (Throwable ignored) {
                    }
                    try {
                        player.release();
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    XP2P.stopService(session.getPath());
                } catch (Throwable ignored) {
                }
                break;
            }
            default:
                break;
        }
    }
}
