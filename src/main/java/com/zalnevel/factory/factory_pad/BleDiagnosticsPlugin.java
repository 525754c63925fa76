package com.zalnevel.factory.factory_pad;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Bridges BLE diagnostics to Flutter channels. At most one session is active at a time, and ended
 * ids are kept in staleSessions so they cannot be reopened.
 */
public final class BleDiagnosticsPlugin {

    /**
     * Static, so its flags are shared by every plugin instance in the process.
     */
    public static final SavedStateHolder sharedState = new SavedStateHolder();
    public final Activity activity;
    public final A.j_2 capabilityChannel;
    public final A.i_2 eventChannel;
    public final BleScanBridge bleController;
    public final A.j_2 methodChannel;
    public final SessionResultCodec sessionStore;
    public final LinkedHashSet staleSessions;
    public long sequence;
    public final long startTimeMs;
    public boolean foreground;
    public L2.g_2 sink;
    public boolean closed;
    public final LinkedHashSet pendingSessions;
    public String activeSessionId;
    public byte[] scanKey;
    public String scanCode;
    public String pendingSessionId;
    public final DeviceEventReceiver receiver;

    public BleDiagnosticsPlugin(MainActivity mainActivity, B2.c flutterEngine) {
        g3.g_2.e(mainActivity, "activity");
        g3.g_2.e(flutterEngine, "engine");
        this.activity = mainActivity;
        C2.b_2 engineContext = flutterEngine.c;
        this.capabilityChannel = new A.j_2(engineContext.T, "factory_pad/ble_diagnostics");
        this.eventChannel = new A.i_2(engineContext.T, "factory_pad/ble_diagnostics/events");
        this.bleController = new BleScanBridge(mainActivity, flutterEngine);
        // Binds emit by reference, so the advertise handler reports through the same sink and
        // sequence counter as the plugin.
        EmitFunction emitFunction = new EmitFunction(3, this, BleDiagnosticsPlugin.class, "emit", "emit(Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;)V", 0, 0);
        A.j_2 methodChannel2 = new A.j_2();
        methodChannel2.P = this.bleController;
        methodChannel2.Q = emitFunction;
        methodChannel2.R = new Handler(Looper.getMainLooper());
        this.methodChannel = methodChannel2;
        this.sessionStore = new SessionResultCodec(mainActivity);
        this.staleSessions = new LinkedHashSet();
        // Baseline for elapsedMs in every event. elapsedRealtime is monotonic and unaffected by
        // wall-clock changes.
        this.startTimeMs = SystemClock.elapsedRealtime();
        this.foreground = true;
        this.pendingSessions = new LinkedHashSet();
        this.receiver = new DeviceEventReceiver(0, this);
        this.capabilityChannel.F(new A.f(8, this));
        this.eventChannel.B(new A.l_2(27, this));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33 registration goes through A2.a_2.r; older releases use plain
        // registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            A2.a_2.r(mainActivity, receiver, intentFilter);
            return;
        }
        mainActivity.registerReceiver(receiver, intentFilter);
    }

    // Reads a whole number argument; rejects fractional or out-of-range values
    public static final long readLong(L2.m_2 methodCall, String str) {
        Number number = (Number) methodCall.a(str);
        if (number == null) {
            throw new IllegalArgumentException();
        }
        double value = number.doubleValue();
        double v = Math.abs(value);
        // This test is false for NaN and infinities, so both are rejected. Example: 3.0 returns 3,
        // while 2.5 fails because the cast back gives 2.0.
        if (v <= Double.MAX_VALUE) {
            // Values beyond the long range clamp on the cast, e.g. 1e19 becomes Long.MAX_VALUE,
            // whose double differs from 1e19, so the value is rejected.
            long longValue = (long) value;
            double doubleValue = (double) longValue;
            if (value == doubleValue) {
                return longValue;
            }
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * A missing argument becomes "" before the checks. Values longer than 128 chars are rejected.
     */
    public static final String readString(L2.m_2 methodCall, String str) {
        String v = (String) methodCall.a(str);
        if (v == null) {
            v = "";
        }
        if (m3.d_2.e(v)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (v.length() <= 128) {
            return v;
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Checks run in order: a stale id is refused even when nothing is active, then background,
     * then busy. Repeating the active id succeeds and returns it.
     */
    public static final String beginSession(BleDiagnosticsPlugin plugin, L2.m_2 call) {
        String str;
        String invoke = BleDiagnosticsPlugin.readString(call, "sessionId");
        if (plugin.staleSessions.contains(invoke)) {
            throw new DiagnosticException2("STALE_SESSION", "诊断会话已结束，请重新操作");
        } else if (!plugin.foreground) {
            throw new DiagnosticException2("BACKGROUND", "请返回工具台前台后重试");
        } else {
            str = plugin.activeSessionId;
            if (str == null || str.equals(invoke)) {
                plugin.activeSessionId = invoke;
                return invoke;
            } else {
                throw new DiagnosticException2("SESSION_BUSY", "请先结束上一诊断会话");
            }
        }
    }

    /**
     * Any exception from the adapter queries is swallowed, which leaves the adapter treated as
     * disabled and multi-advertisement as unknown.
     */
    public final Map collectCapabilities() {
        boolean supported = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        BleScanBridge controller = this.bleController;
        Boolean hasScanPermission = controller.hasPermissions2(true);
        Boolean canScan = Boolean.FALSE;
        boolean canAdvertise = false;
        Boolean canAdvertiseVal = null;
        try {
            BluetoothAdapter bluetoothAdapter = controller.getBluetoothAdapter();
            canAdvertise = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            if (bluetoothAdapter != null) {
                canAdvertiseVal = bluetoothAdapter.isMultipleAdvertisementSupported();
            }
        } catch (Exception e) {
        }
        // True unless multi-advertisement is reported as explicitly false; an unknown value still
        // counts as supported.
        boolean supportedValue = !g3.g_2.a(canAdvertiseVal, canScan);
        U2.b_2 supportedPair = new U2.b_2("supported", supportedValue && supported);
        U2.b_2 canScanPair = new U2.b_2("canScan", supported && canAdvertise && controller.hasPermissions2(false));
        // Needs multi-advertisement reported as true, not merely unknown.
        U2.b_2 canAdvertisePair = new U2.b_2("canAdvertise", g3.g_2.a(canAdvertiseVal, true) && canAdvertise && hasScanPermission);
        U2.b_2 bluetoothStatePair = new U2.b_2("bluetoothState", !supported ? "unavailable" : !canAdvertise ? "disabled" : "enabled");
        U2.b_2 permissionPair = new U2.b_2("permissionState", hasScanPermission ? "granted" : "denied");
        U2.b_2 stopConfirmationPair = new U2.b_2("stopConfirmation", Build.VERSION.SDK_INT >= 26 ? "callback" : "apiReturn");
        U2.b_2 cleanupPair = new U2.b_2("cleanupUnconfirmed", sharedState.consumed || sharedState.restored);
        U2.b_2 minIntervalPair = new U2.b_2("minIntervalMs", 100);
        // The interval ceiling is 10240 ms from API 26 and 1000 ms otherwise; the offered interval
        // list differs by the same version test.
        U2.b_2 maxIntervalPair = new U2.b_2("maxIntervalMs", Build.VERSION.SDK_INT >= 26 ? 10240 : 1000);
        List intervals = Build.VERSION.SDK_INT >= 26 ? V2.q_2.P : V2.j_2.c(new Integer[]{100, 250, 1000});
        U2.b_2 intervalValuesPair = new U2.b_2("intervalValuesMs", intervals);
        List txPowers = V2.j_2.c(new Integer[]{-21, -15, -7, 1});
        U2.b_2 txPowerValuesPair = new U2.b_2("txPowerValuesDbm", txPowers);
        return V2.t_2.d(new U2.b_2[]{supportedPair, canScanPair, canAdvertisePair, bluetoothStatePair, permissionPair, stopConfirmationPair, cleanupPair, minIntervalPair, maxIntervalPair, intervalValuesPair, txPowerValuesPair});
    }

    /**
     * Drops the scan key, scan code and pending sessions. The key array is passed to V2.h_2.h
     * before its reference is dropped.
     */
    public final void clearScanState() {
        byte[] key = this.scanKey;
        if (key != null) {
            V2.h_2.h(key);
        }
        this.scanKey = null;
        this.scanCode = null;
        this.pendingSessions.clear();
    }

    /**
     * Events are dropped without error when closed or when no sink is attached, and any exception
     * from the sink is swallowed.
     */
    public final void emit(String str, String str2, Map map) {
        if (!closed) {
            try {
                L2.g_2 currentSink = this.sink;
                if (currentSink != null) {
                    U2.b_2 typePair = new U2.b_2("type", str2);
                    U2.b_2 sessionIdPair = new U2.b_2("sessionId", str);
                    // The counter advances only when a sink exists, and before sending, so a
                    // failing send leaves a gap in nativeSequence.
                    long current = this.sequence + 1;
                    this.sequence = current;
                    U2.b_2 sequencePair = new U2.b_2("nativeSequence", current);
                    long delta = SystemClock.elapsedRealtime() - this.startTimeMs;
                    U2.b_2 elapsedPair = new U2.b_2("elapsedMs", delta);
                    Map baseMap = V2.t_2.d(new U2.b_2[]{typePair, sessionIdPair, sequencePair, elapsedPair});
                    currentSink.b(V2.t_2.e(baseMap, map));
                }
            } catch (Exception e) {
            }
        }
    }

    // Keeps at most 256 ended session ids, dropping the oldest first
    public final void rememberSession(String str) {
        // Null is ignored. Adding an id that is already present keeps its original position in the
        // LinkedHashSet.
        if (str != null) {
            LinkedHashSet staleSessions = this.staleSessions;
            staleSessions.add(str);
            while (staleSessions.size() > 256) {
                staleSessions.remove(V2.i_2.j(staleSessions));
            }
        }
    }

    /**
     * activeSessionId is read first because it is nulled last. sessionStopped goes out before the
     * id is marked stale and the scan state is cleared.
     */
    public final void stopSession(String str) {
        String str2 = this.activeSessionId;
        BleScanBridge controller = this.bleController;
        A1.j_2 session = controller.scanSession;
        if (session != null) {
            // The scan is stopped by its own id, not by the plugin's active session id.
            controller.stopScanFor((String) session.P);
        }
        A.j_2 methodChannelWrapper = this.methodChannel;
        AdvertiseSession advertiseSession = (AdvertiseSession) methodChannelWrapper.S;
        if (advertiseSession != null) {
            methodChannelWrapper.H(advertiseSession.label, str, null);
        }
        if (str2 != null) {
            emit(str2, "sessionStopped", V2.t_2.c(new U2.b_2("reason", str)));
        }
        rememberSession(str2);
        clearScanState();
        this.activeSessionId = null;
    }
}
