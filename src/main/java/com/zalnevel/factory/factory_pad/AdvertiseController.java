package com.zalnevel.factory.factory_pad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.Objects;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref.ObjectRef;

/**
 * Advertises one SecureCast command frame at a time for a set duration. The start call is answered
 * once, when the run ends: with the stop reason and how the stop was confirmed, or with an error.
 * While advertising it holds the shared radio guard (restoredBundle = owner; restored = a stop that
 * was never confirmed). Everything runs on the main thread; the platform callbacks are reposted to
 * handler.
 */
public final class AdvertiseController {
    /** Time allowed for the platform to confirm a start, then a stop. */
    public static final long START_TIMEOUT_MS = 3000L;
    public static final long STOP_TIMEOUT_MS = 2000L;

    public BleScanBridge bleController;
    public EmitFunction emit;
    public Handler handler;
    public AdvertiseSession current;

    /** Checks the radio, then starts advertising frame; result is answered when the run ends. */
    public final void start(String sessionId, String operationId, byte[] frame, long intervalMs, int txPowerDbm, long durationMs, MethodChannel.Result result) {
        BleScanBridge bridge = this.bleController;
        if (bridge.disposed) {
            result.error("DISPOSED", "蓝牙工具已关闭", null);
            return;
        }
        if (!bridge.hasPermissions(true)) {
            result.error("BLE_PERMISSION", "未授予蓝牙广播权限", null);
            return;
        }
        BluetoothAdapter adapter;
        try {
            adapter = bridge.bluetoothAdapter();
        } catch (Exception adapterError) {
            adapter = null;
        }
        if (adapter == null || !adapter.isEnabled()) {
            result.error("BLE_DISABLED", "请先打开蓝牙", null);
            return;
        }
        BluetoothLeAdvertiser advertiser = adapter.isMultipleAdvertisementSupported() ? adapter.getBluetoothLeAdvertiser() : null;
        if (advertiser == null) {
            result.error("BLE_UNAVAILABLE", "设备不支持 BLE 广播", null);
            return;
        }
        SavedStateHolder guard = BleDiagnosticsPlugin.sharedState;
        if (current != null || guard.consumed || guard.restored || guard.restoredBundle != null || guard.savedState != null) {
            result.error("RADIO_BUSY", "蓝牙正被其他工具占用，或上次停止尚未确认", null);
            return;
        }
        // The frame goes out as a list of 16-bit service UUIDs (AD type 3), which parseFrame reads
        // back: bytes 34 12 become UUID 0x1234, written little-endian again by the stack.
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false);
        for (String hex : SecureCastCodec.toUint16HexList(frame)) {
            dataBuilder.addServiceUuid(ParcelUuid.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb"));
        }
        AdvertiseData data = dataBuilder.build();
        ObjectRef ref = new ObjectRef();
        Object callback = Build.VERSION.SDK_INT >= 26 ? new AdvertisingSetListener(this, ref) : new AdvertiseStartCallback(this, ref);
        AdvertiseSession session = new AdvertiseSession("diagnostics:" + sessionId, sessionId, operationId, advertiser, data, durationMs, (double) intervalMs, txPowerDbm, result);
        ref.element = session;
        session.listener = new BleAdvertiser(advertiser, data, intervalMs, txPowerDbm, callback);
        current = session;
        guard.restoredBundle = session.name;
        session.timeoutTask = schedule(session, 1, START_TIMEOUT_MS);
        try {
            session.listener.start();
            session.startRequested = true;
        } catch (Exception startError) {
            finish(session, "START_FAILED", "startException");
            session.failed = true;
            session.stopReason = "startException";
            cleanup(session);
        }
    }

    /** Posts CallbackTask kind on handler after delayMs; cleanup removes it. */
    public final Runnable schedule(AdvertiseSession session, int kind, long delayMs) {
        CallbackTask task = new CallbackTask(kind, this, session);
        Runnable runnable = task::invoke;
        session.pendingCallbacks.add(runnable);
        handler.postDelayed(runnable, delayMs);
        return runnable;
    }

    public final void cancelTimers(AdvertiseSession session) {
        for (Object runnable : session.pendingCallbacks) {
            handler.removeCallbacks((Runnable) runnable);
        }
        session.pendingCallbacks.clear();
    }

    public static void onSetStarted(AdvertiseController controller, AdvertiseSession session, int txPowerDbm) {
        if (session != controller.current || session.failed || session.stopRequested || session.confirmed) {
            return;
        }
        controller.handler.removeCallbacks(session.timeoutTask);
        session.pendingCallbacks.remove(session.timeoutTask);
        session.confirmed = true;
        controller.schedule(session, 3, session.durationMs);
        controller.emit.invoke(session.label, "advertisingStarted", MapsKt.mapOf(new Pair[]{new Pair("operationId", session.operationId), new Pair("phase", "started"), new Pair("txPowerDbm", txPowerDbm)}));
    }

    public static void onStartFailed(AdvertiseController controller, AdvertiseSession session, int errorCode) {
        if (session != controller.current) {
            return;
        }
        controller.finish(session, "START_FAILED", "status" + errorCode);
        session.failed = true;
        session.stopReason = "startFailed";
        controller.cleanup(session);
    }

    /** Asks the platform to stop; the stop is confirmed by onSetStopped or times out. */
    public final void stop(AdvertiseSession session, String reason) {
        if (session.stopRequested) {
            return;
        }
        session.stopRequested = true;
        session.stopReason = reason;
        cancelTimers(session);
        try {
            session.listener.stop();
        } catch (Exception stopError) {
            finish(session, "CLEANUP_UNCONFIRMED", "stopFailed");
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            schedule(session, 0, STOP_TIMEOUT_MS);
        } else {
            onSetStopped(this, session, "apiReturn");
        }
    }

    public static void onSetStopped(AdvertiseController controller, AdvertiseSession session, String stopConfirmation) {
        if (session != controller.current) {
            // A confirmation that comes after the stop timed out frees the radio again; that
            // session's timers went with its cleanup.
            if (session.stopRequested) {
                BleDiagnosticsPlugin.sharedState.restored = false;
            }
            return;
        }
        if (!session.stopRequested) {
            // The platform ended the set without being asked.
            session.interrupted = true;
            session.stopReason = "advertisingInterrupted";
        }
        controller.emit.invoke(session.label, "advertisingStopped", MapsKt.mapOf(new Pair[]{new Pair("operationId", session.operationId), new Pair("phase", "stopped"), new Pair("reason", session.stopReason), new Pair("stopConfirmation", stopConfirmation)}));
        if (!session.advertising) {
            session.advertising = true;
            session.result.success(MapsKt.mapOf(new Pair[]{new Pair("operationId", session.operationId), new Pair("reason", session.stopReason), new Pair("stopConfirmation", stopConfirmation)}));
        }
        controller.cleanup(session);
    }

    /**
     * Answers the start call with code (once) and reports it as an error event. An unconfirmed
     * stop also marks the radio guard and ends the session.
     */
    public final void finish(AdvertiseSession session, String code, String reason) {
        if (!session.advertising) {
            session.advertising = true;
            String message = code.equals("START_TIMEOUT") ? "蓝牙广播启动超时" : code.equals("START_FAILED") ? "蓝牙广播启动失败" : "蓝牙广播停止未确认";
            session.result.error(code, message, MapsKt.mapOf(new Pair[]{new Pair("operationId", session.operationId), new Pair("reason", reason)}));
        }
        emit.invoke(session.label, "error", MapsKt.mapOf(new Pair[]{new Pair("phase", "advertise"), new Pair("code", code), new Pair("reason", reason), new Pair("operationId", session.operationId)}));
        if (code.equals("CLEANUP_UNCONFIRMED")) {
            BleDiagnosticsPlugin.sharedState.restored = true;
            cleanup(session);
        }
    }

    /** Drops the session's timers, and the session and its guard if they are still held. */
    public final void cleanup(AdvertiseSession session) {
        cancelTimers(session);
        if (current == session) {
            current = null;
        }
        SavedStateHolder guard = BleDiagnosticsPlugin.sharedState;
        if (Objects.equals(guard.restoredBundle, session.name)) {
            guard.restoredBundle = null;
        }
    }

    /** Stops the advertising of diagnostics session label, if it runs, and answers result. */
    public final void stopFor(String label, String reason, MethodChannel.Result result) {
        AdvertiseSession session = current;
        if (session != null && session.label.equals(label)) {
            stop(session, reason);
        }
        if (result != null) {
            result.success(null);
        }
    }
}
