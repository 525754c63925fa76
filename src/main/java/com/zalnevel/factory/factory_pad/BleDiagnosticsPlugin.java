/*
 * Bridges a Flutter method channel and event channel to BLE scanning and advertising, admitting
 * one diagnostic session at a time. beginSession admits a session id only when it has not ended,
 * the app is in the foreground and no other id is active. stopSession tears down any scan and
 * advertisement, emits sessionStopped, records the id as stale and wipes scan state. Events from
 * this class, and from the advertise controller through the bound emit reference, pass through
 * emit, which stamps a per-plugin sequence number and the elapsed time. A broadcast receiver
 * registered in the constructor feeds Bluetooth, screen-off and system-dialog events back into
 * this state.
 */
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

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import plugin.dispatch.ChannelDispatcher;
import plugin.stream.StreamDispatcher;

public final class BleDiagnosticsPlugin {

    /**
     * Static, so one holder is shared by every plugin instance; the Bluetooth-off handler clears
     * it, and collectCapabilities reports cleanupUnconfirmed from its consumed and restored flags.
     */
    public static final SavedStateHolder sharedState = new SavedStateHolder();
    public final Activity activity;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    public final BleScanBridge bleController;
    public final AdvertiseController advertiseController;
    public final DiagnosticsExporter sessionStore;
    /**
     * Ids of ended sessions, oldest first; beginSession refuses any id found here.
     */
    public final LinkedHashSet staleSessions;
    /**
     * Backs nativeSequence; emit increments it only when a sink is present.
     */
    public long sequence;
    /**
     * elapsedRealtime base taken at construction; elapsedMs in each event is measured from it.
     */
    public final long startTimeMs;
    /**
     * Starts true; the receiver sets it false on screen off or a home/recents dialog close, after
     * which beginSession throws BACKGROUND.
     */
    public boolean foreground;
    public EventChannel.EventSink sink;
    /**
     * While true, emit drops every event.
     */
    public boolean closed;
    public final LinkedHashSet pendingSessions;
    /**
     * The single admitted session id, or null when none is running.
     */
    public String activeSessionId;
    public byte[] scanKey;
    public String boundMac;
    public String pendingSessionId;
    public final DeviceEventReceiver receiver;

    public BleDiagnosticsPlugin(MainActivity mainActivity, FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(mainActivity, "activity");
        Intrinsics.checkNotNullParameter(flutterEngine, "engine");
        this.activity = mainActivity;
        DartExecutor engineContext = flutterEngine.getDartExecutor();
        this.methodChannel = new MethodChannel(engineContext.getBinaryMessenger(), "factory_pad/ble_diagnostics");
        this.eventChannel = new EventChannel(engineContext.getBinaryMessenger(), "factory_pad/ble_diagnostics/events");
        this.bleController = new BleScanBridge(mainActivity, flutterEngine);
        // Bound reference to this plugin's emit, so events raised by the advertise controller
        // carry the same sequence and elapsed stamps.
        EmitFunction emitFunction = new EmitFunction(3, this, BleDiagnosticsPlugin.class, "emit", "emit(Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;)V", 0, 0);
        AdvertiseController advertiseController = new AdvertiseController();
        advertiseController.bleController = this.bleController;
        advertiseController.emit = emitFunction;
        // Handler bound to the main looper; anything posted through it runs on the main thread.
        advertiseController.handler = new Handler(Looper.getMainLooper());
        this.advertiseController = advertiseController;
        this.sessionStore = new DiagnosticsExporter(mainActivity);
        this.staleSessions = new LinkedHashSet();
        this.startTimeMs = SystemClock.elapsedRealtime();
        this.foreground = true;
        this.pendingSessions = new LinkedHashSet();
        // Kind 0 selects the BLE branch of DeviceEventReceiver.
        this.receiver = new DeviceEventReceiver(0, this);
        this.methodChannel.setMethodCallHandler(new ChannelDispatcher(8, this));
        this.eventChannel.setStreamHandler(new StreamDispatcher(27, this));
        // Screen off and a home/recents system-dialog close end the session as background;
        // Bluetooth state changes end it as bluetoothOff.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33 registration goes through ReceiverCompat; older releases use plain
        // registerReceiver.
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerReceiverCompat(mainActivity, receiver, intentFilter);
            return;
        }
        mainActivity.registerReceiver(receiver, intentFilter);
    }

    // Reads a whole number argument; rejects fractional or out-of-range values
    public static final long readLong(MethodCall methodCall, String str) {
        // A missing argument throws with no message. Example: 3.0 returns 3, while 2.5 casts to 2,
        // compares 2.0 against 2.5 and throws; NaN and infinities fail the MAX_VALUE test.
        Number number = (Number) methodCall.argument(str);
        if (number == null) {
            throw new IllegalArgumentException();
        }
        double value = number.doubleValue();
        double v = Math.abs(value);
        if (v <= Double.MAX_VALUE) {
            long longValue = (long) value;
            double doubleValue = (double) longValue;
            if (value == doubleValue) {
                return longValue;
            }
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public static final String readString(MethodCall methodCall, String str) {
        // A missing argument becomes empty and is then rejected as blank; an id of 128 characters
        // passes and one of 129 throws.
        String v = (String) methodCall.argument(str);
        if (v == null) {
            v = "";
        }
        if (StringsKt.isBlank(v)) {
            throw new IllegalArgumentException("Failed requirement.");
        } else if (v.length() <= 128) {
            return v;
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * Checks run in the order stale, foreground, busy, so an ended id reports STALE_SESSION even
     * in the background. Repeating the active id returns it unchanged, so the call is idempotent
     * for the current session.
     */
    public static final String beginSession(BleDiagnosticsPlugin plugin, MethodCall call) {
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
     * Builds a fixed-key map describing what the device can do at this moment, for the Dart side.
     */
    public final Map collectCapabilities() {
        boolean supported = this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        BleScanBridge controller = this.bleController;
        Boolean hasAdvertisePermission = controller.hasPermissions(true);
        Boolean canScan = Boolean.FALSE;
        boolean canAdvertise = false;
        Boolean canAdvertiseVal = null;
        // A null adapter leaves canAdvertise false and canAdvertiseVal null; an exception keeps
        // whatever was assigned before it threw.
        try {
            BluetoothAdapter bluetoothAdapter = controller.bluetoothAdapter();
            canAdvertise = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            if (bluetoothAdapter != null) {
                canAdvertiseVal = bluetoothAdapter.isMultipleAdvertisementSupported();
            }
        } catch (Exception e) {
        }
        // Only an explicit false from isMultipleAdvertisementSupported clears supported, and a
        // null value counts as supported. canAdvertise here holds the adapter-enabled result.
        boolean supportedValue = !Intrinsics.areEqual(canAdvertiseVal, canScan);
        Pair supportedPair = new Pair("supported", supportedValue && supported);
        Pair canScanPair = new Pair("canScan", supported && canAdvertise && controller.hasPermissions(false));
        // Requires an explicit true for multiple advertisement, an enabled adapter and
        // hasPermissions(true).
        Pair canAdvertisePair = new Pair("canAdvertise", Intrinsics.areEqual(canAdvertiseVal, true) && canAdvertise && hasAdvertisePermission);
        // Example: with the BLE feature present but the adapter off the state is disabled; without
        // the BLE feature it is unavailable whatever the adapter reports.
        Pair bluetoothStatePair = new Pair("bluetoothState", !supported ? "unavailable" : !canAdvertise ? "disabled" : "enabled");
        Pair permissionPair = new Pair("permissionState", hasAdvertisePermission ? "granted" : "denied");
        Pair stopConfirmationPair = new Pair("stopConfirmation", Build.VERSION.SDK_INT >= 26 ? "callback" : "apiReturn");
        Pair cleanupPair = new Pair("cleanupUnconfirmed", sharedState.consumed || sharedState.restored);
        Pair minIntervalPair = new Pair("minIntervalMs", 100);
        // The API level sets both the ceiling and the list: level 26 and up gives 10240 with an
        // empty list, while earlier levels give 1000 with three fixed values.
        Pair maxIntervalPair = new Pair("maxIntervalMs", Build.VERSION.SDK_INT >= 26 ? 10240 : 1000);
        List intervals = Build.VERSION.SDK_INT >= 26 ? CollectionsKt.emptyList() : CollectionsKt.listOf(new Integer[]{100, 250, 1000});
        Pair intervalValuesPair = new Pair("intervalValuesMs", intervals);
        List txPowers = CollectionsKt.listOf(new Integer[]{-21, -15, -7, 1});
        Pair txPowerValuesPair = new Pair("txPowerValuesDbm", txPowers);
        return MapsKt.mapOf(new Pair[]{supportedPair, canScanPair, canAdvertisePair, bluetoothStatePair, permissionPair, stopConfirmationPair, cleanupPair, minIntervalPair, maxIntervalPair, intervalValuesPair, txPowerValuesPair});
    }

    /**
     * Drops the scan key, bound MAC and pending sessions. The key array is zeroed before its
     * reference is dropped.
     */
    public final void clearScanState() {
        byte[] key = this.scanKey;
        if (key != null) {
            ArraysKt.fill(key, (byte) 0, 0, key.length);
        }
        this.scanKey = null;
        this.boundMac = null;
        this.pendingSessions.clear();
    }

    public final void emit(String str, String str2, Map map) {
        // Events are dropped without notice when closed, when no sink is attached, or when
        // building or sending them throws.
        if (!closed) {
            try {
                EventChannel.EventSink currentSink = this.sink;
                if (currentSink != null) {
                    Pair typePair = new Pair("type", str2);
                    Pair sessionIdPair = new Pair("sessionId", str);
                    // The counter advances before sending, so a throwing success still uses up a
                    // number; the first delivered event carries 1.
                    long current = this.sequence + 1;
                    this.sequence = current;
                    Pair sequencePair = new Pair("nativeSequence", current);
                    long delta = SystemClock.elapsedRealtime() - this.startTimeMs;
                    Pair elapsedPair = new Pair("elapsedMs", delta);
                    Map baseMap = MapsKt.mapOf(new Pair[]{typePair, sessionIdPair, sequencePair, elapsedPair});
                    // Kotlin map plus lets entries in the caller's map replace type, sessionId,
                    // nativeSequence or elapsedMs when they use the same keys.
                    currentSink.success(MapsKt.plus(baseMap, map));
                }
            } catch (Exception e) {
            }
        }
    }

    // Keeps at most 256 ended session ids, dropping the oldest first
    public final void rememberSession(String str) {
        if (str != null) {
            LinkedHashSet staleSessions = this.staleSessions;
            // LinkedHashSet keeps first-insertion order, so re-adding a known id does not move it
            // and first() is the oldest.
            staleSessions.add(str);
            while (staleSessions.size() > 256) {
                staleSessions.remove(CollectionsKt.first(staleSessions));
            }
        }
    }

    public final void stopSession(String str) {
        // Read first, because activeSessionId is cleared only after the sessionStopped event and
        // the stale record below.
        String str2 = this.activeSessionId;
        BleScanBridge controller = this.bleController;
        scan.ScanSession session = controller.scanSession;
        if (session != null) {
            controller.stopScanFor((String) session.owner);
        }
        AdvertiseController advertiser = this.advertiseController;
        AdvertiseSession advertiseSession = advertiser.current;
        if (advertiseSession != null) {
            // The stop reason str is passed through to the advertise controller.
            advertiser.stopFor(advertiseSession.label, str, null);
        }
        // With no active session nothing is emitted, and rememberSession ignores the null.
        if (str2 != null) {
            emit(str2, "sessionStopped", MapsKt.mapOf(new Pair("reason", str)));
        }
        rememberSession(str2);
        clearScanState();
        this.activeSessionId = null;
    }
}
