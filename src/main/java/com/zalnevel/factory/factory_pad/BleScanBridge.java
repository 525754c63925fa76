/*
 * Connects Flutter method and event channels to Android BLE scanning. It checks and requests
 * runtime permissions, starts a low-latency scan for one owner, and turns each advertisement into
 * a map that it passes to that owner's result callback. startScan needs permissions and an enabled
 * adapter, then claims a radio guard shared through BleDiagnosticsPlugin.sharedState by writing
 * its owner there. stopScanFor releases that claim, or marks it consumed when the stop could not
 * be confirmed, and while consumed is set later starts fail with RADIO_BUSY. Results are forwarded
 * only for the current ScanSession and only while the bridge is not disposed.
 */
package com.zalnevel.factory.factory_pad;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import format.ByteHexFormatter;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.CharsKt;
import plugin.dispatch.ChannelDispatcher;
import plugin.stream.StreamDispatcher;
import scan.ScanSession;

/** BLE 扫描桥接：按 owner 启停扫描，并把广播数据回调给调用方。 */
public final class BleScanBridge {
    public final Activity activity;
    /**
     * Posts work to the main looper thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;

    public EventChannel.EventSink listener;
    public String eventOwner;
    /**
     * Holds at most one session. dispatchScanResult compares this field by identity, so results
     * from a session that was replaced or cleared are dropped.
     */
    public ScanSession scanSession;
    public boolean advertiseRequested;
    public MethodChannel.Result pendingReply;
    /**
     * requestPermissions, startScan and dispatchScanResult each check this flag first.
     */
    public boolean disposed;

    public BleScanBridge(Activity activity, FlutterEngine flutterEngine) {
        this.activity = activity;
        this.methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "factory_pad/ble_scan/methods"
        );
        this.eventChannel = new EventChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "factory_pad/ble_scan/events"
        );
        this.eventChannel.setStreamHandler(new StreamDispatcher(27, this));
        this.methodChannel.setMethodCallHandler(new ChannelDispatcher(9, this));
    }

    /**
     * Returns null when the system service is not a BluetoothManager, which includes a missing
     * service.
     */
    public final BluetoothAdapter bluetoothAdapter() {
        Object manager = activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager instanceof BluetoothManager ? ((BluetoothManager) manager).getAdapter() : null;
    }

    /**
     * Every permission in the set must be granted; a single missing one gives false.
     */
    public final boolean hasPermissions(boolean advertise) {
        for (String permission : permissions(advertise)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public final void requestPermissions(MethodChannel.Result result, boolean advertise) {
        if (disposed) {
            result.error("DISPOSED", "蓝牙工具已关闭", null);
            return;
        }
        // Answers at once with true, without a dialog, when the permissions are already held.
        if (hasPermissions(advertise)) {
            result.success(Boolean.TRUE);
            return;
        }
        // Only one request may be outstanding; a second caller gets PERMISSION_PENDING instead of
        // replacing the stored reply.
        if (pendingReply != null) {
            result.error("PERMISSION_PENDING", "蓝牙权限申请正在进行", null);
            return;
        }
        // The reply is kept together with the advertise flag, so the permission set that was asked
        // for stays known.
        pendingReply = result;
        advertiseRequested = advertise;
        try {
            ActivityCompat.requestPermissions(activity, permissions(advertise), 4127);
        } catch (Exception permissionError) {
            // Clears the stored reply so a later request is not rejected as pending.
            pendingReply = null;
            result.error("BLE_PERMISSION", "无法申请蓝牙权限", null);
        }
    }

    public final void startScan(
            String owner,
            Function1 result,
            Function1 failure
    ) {
        // Failures are thrown as DiagnosticException2, carrying a code and a message for the
        // caller.
        if (disposed) throw new DiagnosticException2("DISPOSED", "蓝牙工具已关闭");
        if (!hasPermissions(false)) throw new DiagnosticException2("BLE_PERMISSION", "未授予蓝牙扫描权限");
        ScanSession active = scanSession;
        // If the same owner already has the active session, the call returns without restarting
        // the scan.
        if (Objects.equals(active == null ? null : (String) active.owner, owner)) return;
        // An exception while looking up the adapter is treated the same as having no adapter.
        BluetoothAdapter adapter = null;
        try {
            adapter = bluetoothAdapter();
        } catch (Exception adapterError) {
            adapter = null;
        }
        if (adapter == null || !adapter.isEnabled()) {
            throw new DiagnosticException2("BLE_DISABLED", "请先打开蓝牙");
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) throw new DiagnosticException2("BLE_UNAVAILABLE", "设备不支持 BLE 扫描");
        // The guard is shared across tools. A start is refused when an earlier stop was
        // unconfirmed (consumed), when either restored field is set, or when another owner is
        // recorded.
        SavedStateHolder guard = BleDiagnosticsPlugin.sharedState;
        if (guard.consumed || guard.restored || guard.restoredBundle != null
                || guard.savedState != null && !guard.savedState.equals(owner)) {
            throw new DiagnosticException2("RADIO_BUSY", "蓝牙正被其他工具占用，或上次停止尚未确认");
        }
        // Records this owner as holding the radio before the scan starts, so stopScanFor can
        // release the claim if the start fails.
        guard.savedState = owner;

        ScanSession session = new ScanSession();
        session.owner = owner;
        session.scanner = scanner;
        session.result = result;
        session.errorResult = failure;
        session.callback = new BleScanCallback(this, session, owner, failure);
        // The session becomes current before startScan, so an early result already passes the
        // identity check in dispatchScanResult.
        scanSession = session;
        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // A null filter list means every advertisement is reported.
            scanner.startScan(null, settings, (BleScanCallback) session.callback);
        } catch (Exception scanError) {
            // Rolls back the session and the guard claim. The error code reports whether that
            // rollback stop was confirmed.
            boolean cleared = stopScanFor(owner);
            throw new DiagnosticException2(cleared ? "BLE_SCAN_FAILED" : "CLEANUP_UNCONFIRMED", "蓝牙扫描启动失败");
        }
    }

    public final boolean stopScanFor(String owner) {
        ScanSession active = scanSession;
        SavedStateHolder guard = BleDiagnosticsPlugin.sharedState;
        // Only the owner of the current session can stop it; other owners fall through to the
        // final return.
        if (active != null && Objects.equals((String) active.owner, owner)) {
            // The session is cleared before stopScan, so results that arrive during the stop are
            // ignored.
            scanSession = null;
            boolean cleared = true;
            try {
                ((BluetoothLeScanner) active.scanner).stopScan((BleScanCallback) active.callback);
            } catch (Exception stopError) {
                cleared = false;
            }
            // Releases the guard only if it still names this owner. An exception from stopScan
            // leaves consumed true, which blocks later starts.
            if (Objects.equals(guard.savedState, owner)) {
                guard.savedState = null;
                guard.consumed = !cleared;
            }
            if (!cleared) {
                ((Function1) active.errorResult).invoke("CLEANUP_UNCONFIRMED");
            }
            return cleared;
        }
        // With no matching session, reports success unless an earlier stop is still unconfirmed.
        return !guard.consumed;
    }

    public static void dispatchScanResult(BleScanBridge bridge, ScanSession session, ScanResult bridgeResult) {
        // Drops results for a stale session or after disposal.
        if (bridge.scanSession != session || bridge.disposed) return;
        ScanRecord record = bridgeResult.getScanRecord();
        if (record == null) return;

        Map<String, String> manufacturerData = new LinkedHashMap<>();
        Map<String, String> serviceData = new LinkedHashMap<>();
        List<String> advertisData = new ArrayList<>();
        SparseArray<byte[]> manufacturers = record.getManufacturerSpecificData();
        if (manufacturers != null) {
            for (int index = 0; index < manufacturers.size(); index++) {
                int companyId = manufacturers.keyAt(index);
                byte[] payload = manufacturers.valueAt(index);
                // The key is the company id as four uppercase hex digits, e.g. 0x0102 gives
                // "0102".
                manufacturerData.put(
                        String.format("%04X", companyId),
                        ArraysKt.joinToString(payload, "", "", "", -1, "...", new ByteHexFormatter(3))
                );
                // The advertisData entry puts the company id low byte first before the payload:
                // for 0x0102 the bytes are 0x02, 0x01, then the payload.
                advertisData.add(ArraysKt.joinToString(ArraysKt.plus(
                        new byte[]{(byte) companyId, (byte) (companyId >>> 8)},
                        payload
                ), "", "", "", -1, "...", new ByteHexFormatter(3)));
            }
        }
        Map<ParcelUuid, byte[]> services = record.getServiceData();
        if (services != null) {
            for (Map.Entry<ParcelUuid, byte[]> entry : services.entrySet()) {
                serviceData.put(
                        entry.getKey().toString(),
                        ArraysKt.joinToString(entry.getValue(), "", "", "", -1, "...", new ByteHexFormatter(3))
                );
            }
        }

        // Builds one advertisData entry per service data entry, using the hex text already stored
        // in serviceData.
        for (Map.Entry<String, String> entry : serviceData.entrySet()) {
            String key = entry.getKey();
            Integer shortUuid = null;
            // 基于蓝牙基础 UUID 的服务：把第 5–8 位按 16 进制解析为短 UUID（含溢出检查，失败为 null）
            parse:
            if (key.startsWith("0000") && key.endsWith("-0000-1000-8000-00805f9b34fb")) {
                String hex = key.substring(4, 8);
                CharsKt.checkRadix(16);
                int length = hex.length();
                if (length == 0) break parse;
                char first = hex.charAt(0);
                // Digits are accumulated as a negative number, so the limit can reach
                // Integer.MIN_VALUE when the text has a leading minus.
                int limit = -Integer.MAX_VALUE;
                int start = 0;
                boolean negative = false;
                if (first < '0') {
                    if (length == 1) break parse;
                    if (first == '+') {
                        start = 1;
                    } else if (first == '-') {
                        limit = Integer.MIN_VALUE;
                        start = 1;
                        negative = true;
                    } else {
                        break parse;
                    }
                }
                final int limitForMaxRadix = -59652323;
                int limitBeforeMul = limitForMaxRadix;
                int accumulated = 0;
                for (int index = start; index < length; index++) {
                    int digit = Character.digit(hex.charAt(index), 16);
                    if (digit < 0) break parse;
                    // Checks for overflow before the multiply. The tighter limit is computed once,
                    // on the first time the accumulator passes the default bound.
                    if (accumulated < limitBeforeMul) {
                        if (limitBeforeMul != limitForMaxRadix) break parse;
                        limitBeforeMul = limit / 16;
                        if (accumulated < limitBeforeMul) break parse;
                    }
                    accumulated *= 16;
                    // Checks that subtracting the digit stays within the limit. For "180f" the
                    // accumulator goes 0, -1, -24, -384, -6159.
                    if (accumulated < limit + digit) break parse;
                    accumulated -= digit;
                }
                // Negates unless a minus sign was read, so "180f" yields 6159 (0x180F).
                shortUuid = negative ? accumulated : -accumulated;
            }
            // When parsing fails or the UUID is not based on the Bluetooth base UUID, the prefix
            // stays empty and only the service data hex is added.
            String scanKey = "";
            if (shortUuid != null) {
                int id = shortUuid;
                // Writes the short UUID low byte first, so 0x180F gives the bytes 0x0F, 0x18.
                scanKey = ArraysKt.joinToString(new byte[]{(byte) id, (byte) (id >>> 8)}, "", "", "", -1, "...", new ByteHexFormatter(3));
            }
            advertisData.add(scanKey + entry.getValue());
        }

        try {
            Function1 onResult = (Function1) session.result;
            String address = bridgeResult.getDevice().getAddress();
            String name;
            // A SecurityException from getName only empties the name. The same exception from
            // other calls is caught below and ends the scan.
            try {
                name = bridgeResult.getDevice().getName();
            } catch (SecurityException permissionError) {
                name = null;
            }
            String localName = record.getDeviceName();
            List<ParcelUuid> uuids = record.getServiceUuids();
            Object serviceUuids;
            if (uuids != null) {
                List<String> uuidNames = new ArrayList<>(uuids.size());
                for (ParcelUuid uuid : uuids) {
                    uuidNames.add(uuid.toString());
                }
                serviceUuids = uuidNames;
            } else {
                serviceUuids = Collections.<String>emptyList();
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            // Null strings are sent as empty strings.
            payload.put("deviceId", address == null ? "" : address);
            payload.put("name", name == null ? "" : name);
            payload.put("localName", localName == null ? "" : localName);
            payload.put("rssi", bridgeResult.getRssi());
            payload.put("rawHex", ArraysKt.joinToString(record.getBytes(), "", "", "", -1, "...", new ByteHexFormatter(3)));
            payload.put("advertisData", advertisData);
            payload.put("manufacturerData", manufacturerData);
            payload.put("serviceData", serviceData);
            payload.put("serviceUuids", serviceUuids);
            // Milliseconds since boot at the moment this result is dispatched.
            payload.put("scanElapsedMs", SystemClock.elapsedRealtime());
            payload.put("timestampNanos", bridgeResult.getTimestampNanos());
            // isConnectable exists only from Android O, so earlier versions send null.
            payload.put("connectable", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? bridgeResult.isConnectable() : null);
            onResult.invoke(payload);
        } catch (SecurityException bluetoothError) {
            bridge.stopScanFor((String) session.owner);
            ((Function1) session.errorResult).invoke("BLE_PERMISSION");
        }
    }

    /**
     * On Android 12 and later, scan, connect and fine location (asked with coarse location, as
     * Android requires) are always needed, and advertise only when requested. Earlier versions
     * need only fine location.
     */
    public static String[] permissions(boolean advertise) {
        // From Android 12 (API S) the set is built as a list so that advertise can be added only
        // when it is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<String> values = new ArrayList<>();
            Collections.addAll(values,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            );
            if (advertise) values.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            return values.toArray(new String[0]);
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static String buildOwnerTag(Object arguments) {
        // Takes the owner from a Map argument. For example, {"owner": "kiosk"} gives
        // "retail:kiosk", while a non-Map argument or a non-String owner gives "retail:legacy".
        Object owner = arguments instanceof Map ? ((Map<?, ?>) arguments).get("owner") : null;
        return "retail:".concat(owner instanceof String ? (String) owner : "legacy");
    }
}
