/*
 * Receives XP2P SDK callbacks for one playback session and filters out those addressed to other
 * streams. Matching callbacks are posted to the diagnostics main handler as SessionEventTask
 * instances, which then call back into the static dispatchers here on that thread. The event and
 * stream-close dispatchers first check that the session is still current, then turn codes into
 * emitted events or reported errors. On code 1004 the session moves from "starting" to "ready", a
 * first-frame timeout replaces any pending stall callback, and player work is handed to the worker
 * executor.
 */
package com.zalnevel.factory.factory_pad;

import android.os.Handler;

import com.tencent.xnet.XP2PCallback;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * The type Xp 2 p event callback.
 */
public final class Xp2pEventCallback implements XP2PCallback {
    final PlaybackSession2 session;
    final CameraDiagnostics diagnostics;

    /**
     * Instantiates a new Xp 2 p event callback.
     *
     * @param session     the session
     * @param diagnostics the diagnostics
     */
    public Xp2pEventCallback(PlaybackSession2 session, CameraDiagnostics diagnostics) {
        this.session = session;
        this.diagnostics = diagnostics;
    }

    /**
     * Dispatch xp 2 p event.
     *
     * @param manager the manager
     * @param session the session
     * @param code    the code
     */
    public static void dispatchXp2pEvent(CameraDiagnostics manager, PlaybackSession2 session, int code) {
        handleXp2pEvent(manager, session, code);
    }

    /**
     * Nothing happens unless diagnostics still reports this session as current when the posted
     * task runs, so late callbacks for a replaced session are dropped.
     */
    private static void handleXp2pEvent(CameraDiagnostics diagnostics, PlaybackSession2 session, int code) {
        if (!diagnostics.isCurrent(session)) {
            return;
        }
        switch (code) {
            case 1000:
            case 1007:
            case 1009:
                // These codes are only logged as sdkEvent entries carrying the code; they do not
                // change session state.
                diagnostics.emit(session, "sdk", "sdkEvent", MapsKt.mapOf(new Pair<>("code", code)));
                break;
            case 1003:
                CameraDiagnostics.reportError(diagnostics, session, "sdk", "connection", code, null, null, null, 112);
                break;
            case 1004:
                // Ready is entered only from starting; a repeated 1004, or one arriving in any
                // other state, does nothing, so the timeout is not armed twice.
                if (!Intrinsics.areEqual(session.state, "starting")) {
                    return;
                }
                session.state = "ready";
                diagnostics.emit(session, "sdk", "ready", MapsKt.emptyMap());

                Handler mainHandler = diagnostics.mainHandler;
                // Cancel the pending stall callback before arming the first-frame one, so the
                // earlier timeout cannot fire after the session is ready; the field is then
                // overwritten with the new task.
                StageTask previousCallback = session.stallCallback;
                if (previousCallback != null) {
                    mainHandler.removeCallbacks(previousCallback);
                }
                StageTask firstFrameTimeout = new StageTask(diagnostics, session, "first_frame", 0);
                // 20_000 ms gives the first frame 20 seconds after the ready event before the
                // stage task runs.
                mainHandler.postDelayed(firstFrameTimeout, 20_000L);
                session.stallCallback = firstFrameTimeout;
                // Player start-up work runs on the worker executor, keeping it off the main
                // handler thread.
                diagnostics.workerExecutor.execute(new PlayerEventTask(session,diagnostics));
                break;
            case 1005:
            case 1008:
            case 1010:
                CameraDiagnostics.reportError(diagnostics, session, "sdk", "connection", code, null, null, null, 112);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the event and stream-close paths, connect failures are reported without an isCurrent
     * check.
     */
    private static void emitConnectFailure(CameraDiagnostics diagnostics, PlaybackSession2 session, int code) {
        CameraDiagnostics.reportError(diagnostics, session, "sdk", "connect", code, null, null, null, 112);
    }

    /**
     * Dispatch fail.
     *
     * @param manager the manager
     * @param session the session
     * @param code    the code
     */
    public static void dispatchFail(CameraDiagnostics manager, PlaybackSession2 session, int code) {
        emitConnectFailure(manager, session, code);
    }

    private static void emitAvDataClose(CameraDiagnostics diagnostics, PlaybackSession2 session, int code) {
        if (diagnostics.isCurrent(session)) {
            CameraDiagnostics.reportError(diagnostics, session, "sdk", "stream", code, null, null, null, 112);
        }
    }

    /**
     * Dispatch av data close.
     *
     * @param manager the manager
     * @param session the session
     * @param code    the code
     */
    public static void dispatchAvDataClose(CameraDiagnostics manager, PlaybackSession2 session, int code) {
        emitAvDataClose(manager, session, code);
    }

    /**
     * sdk 连接失败回调
     */
    @Override
    public void fail(String msg, int errCode) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        // Here msg carries the stream path; failures for any other path are ignored.
        if (!msg.equals(session.getPath())) {
            return;
        }

        // Kind 1 routes the posted task to dispatchFail on the main thread.
        diagnostics.mainHandler.post(new SessionEventTask(diagnostics, session, errCode, 1));
    }

    /**
     * sdk 事件回调
     */
    @Override
    public void xp2pEventNotify(String id, String msg, int code) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(msg, "msg");
        // An empty id is accepted for any session; otherwise it must equal the session path or its
        // file name.
        if (id.length() > 0 && !id.equals(session.getPath()) && !id.equals(session.fileName)) {
            return;
        }

        // The disconnected flag is set immediately on the calling thread, before the posted task
        // reports the 1003 connection error.
        if (code == 1003) {
            session.disconnected = true;
        }
        diagnostics.mainHandler.post(new SessionEventTask(diagnostics, session, code, 0));
    }

    /**
     * sdk 中断回调
     */
    @Override
    public void avDataCloseHandle(String id, String msg, int err_code) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (id.length() > 0 && !id.equals(session.getPath()) && !id.equals(session.fileName)) {
            return;
        }
        // Kind 2 routes the posted task to dispatchAvDataClose, reported as a stream error.
        diagnostics.mainHandler.post(new SessionEventTask(diagnostics, session, err_code, 2));
    }

    /**
     * sdk avData接收后回调
     */
    @Override
    public void avDataRecvHandle(String id, byte[] data, int len) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(data, "data");
    }

    /**
     * 设备消息到达回调
     */
    @Override
    public String onDeviceMsgArrived(String id, byte[] data,int len) {
        // Device messages are not processed; only the non-null checks run before the reply is
        // returned.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(data, "data");
        return "";
    }

    @Override
    public void commandRequest(String id, String msg) {
        // Command requests are ignored after the non-null checks.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
