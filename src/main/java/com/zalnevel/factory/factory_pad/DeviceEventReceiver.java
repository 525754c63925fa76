/*
 * Routes system broadcasts to a single owner chosen at construction by kind. For BLE, Bluetooth
 * state changes, screen off and home/recents dialog closes end the diagnostic session; the
 * background cases also cancel exports and mark the plugin as not in the foreground. For the
 * camera, the same background triggers call stop. For the USB reader it settles a pending
 * permission request, starting a connect task on the executor when permission is granted. On
 * detach it fails the active write and any pending permission and disconnects.
 */
package com.zalnevel.factory.factory_pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Parcelable;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import scan.ScanSession;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceEventReceiver extends BroadcastReceiver {
    // 0: BLE diagnostics, 1: camera diagnostics, otherwise: USB card reader
    public final int kind;
    /**
     * Cast to BleDiagnosticsPlugin, CameraDiagnostics or Pcr532Session according to kind.
     */
    public final Object owner;

    public DeviceEventReceiver(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        PcrWriteRequest activeWrite;
        boolean matchesDevice;
        PermissionRecord pending;
        DiagnosticsExporter exporter;
        switch (this.kind) {
            case 0:
                BleDiagnosticsPlugin bleDiagnosticsPlugin = (BleDiagnosticsPlugin) this.owner;
                exporter = bleDiagnosticsPlugin.sessionStore;
                String action = intent != null ? intent.getAction() : null;
                if (action == null) break;
                // Case labels are the String hash codes of the action names; each is rechecked
                // with equals, and an unmatched action reaches the return below.
                switch (action.hashCode()) {
                    case -1530327060:
                        if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) break;
                        // A missing extra reads as Integer.MIN_VALUE and is ignored; only the
                        // values 10 and 13 lead to any action.
                        switch (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE)) {
                            case 10:
                                // Captured before teardown because activeSessionId is cleared at
                                // the end of this branch.
                                String activeSessionId = bleDiagnosticsPlugin.activeSessionId;
                                AdvertiseController advertiseController = bleDiagnosticsPlugin.advertiseController;
                                AdvertiseSession advertiseSession = advertiseController.current;
                                if (advertiseSession != null) {
                                    // The controller's emit was set by the plugin constructor to
                                    // its bound emit, so this event is stamped like the others.
                                    advertiseController.emit.invoke(advertiseSession.label, "advertisingStopped", MapsKt.mapOf(new Pair[]{new Pair("operationId", advertiseSession.operationId), new Pair("phase", "stopped"), new Pair("reason", "bluetoothOff"), new Pair("stopConfirmation", "bluetoothOff")}));
                                    // The start result gets BLE_DISABLED only while advertising is
                                    // false, and the flag is set first, so this branch replies to
                                    // it at most once.
                                    if (!advertiseSession.advertising) {
                                        advertiseSession.advertising = true;
                                        advertiseSession.result.error("BLE_DISABLED", "蓝牙已关闭", MapsKt.mapOf(new Pair("stopConfirmation", "bluetoothOff")));
                                    }
                                    advertiseController.cleanup(advertiseSession);
                                }
                                BleScanBridge controller = bleDiagnosticsPlugin.bleController;
                                ScanSession scanSession = controller.scanSession;
                                // The session is detached before its error callback runs, so the
                                // controller no longer holds a scan while the callback executes.
                                controller.scanSession = null;
                                if (scanSession != null) {
                                    ((Function1) scanSession.errorResult).invoke("BLE_DISABLED");
                                }
                                // All four fields of the shared holder are reset, so
                                // collectCapabilities reports cleanupUnconfirmed as false until
                                // they are set again.
                                SavedStateHolder state = BleDiagnosticsPlugin.sharedState;
                                state.savedState = null;
                                state.restoredBundle = null;
                                state.consumed = false;
                                state.restored = false;
                                // The remaining steps match the tail of stopSession: emit
                                // sessionStopped with reason bluetoothOff, record the id as stale,
                                // wipe scan state and clear the active id.
                                if (activeSessionId != null) {
                                    bleDiagnosticsPlugin.emit(activeSessionId, "sessionStopped", MapsKt.mapOf(new Pair("reason", "bluetoothOff")));
                                }
                                bleDiagnosticsPlugin.rememberSession(activeSessionId);
                                bleDiagnosticsPlugin.clearScanState();
                                bleDiagnosticsPlugin.activeSessionId = null;
                                return;
                            case 13:
                                // Here the scan and advertisement are stopped through
                                // stopSession's stop calls instead of being torn down directly.
                                bleDiagnosticsPlugin.stopSession("bluetoothOff");
                                return;
                            default:
                                return;
                        }
                    case -403228793:
                        if (!action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) break;
                        // Only the homekey and recentapps reasons count; any other reason, or
                        // none, leaves the session running.
                        if (!CollectionsKt.contains(SetsKt.setOf(new String[]{"homekey", "recentapps"}), intent.getStringExtra("reason"))) break;
                        // Set before stopping, so any later beginSession fails with BACKGROUND.
                        bleDiagnosticsPlugin.foreground = false;
                        exporter.cancelExport(null);
                        bleDiagnosticsPlugin.stopSession("background");
                        return;
                    case -2128145023:
                        if (!action.equals("android.intent.action.SCREEN_OFF")) break;
                        // Same handling as the home/recents case, but with no reason check.
                        BleDiagnosticsPlugin bleDiagnosticsPlugin2 = (BleDiagnosticsPlugin) this.owner;
                        bleDiagnosticsPlugin2.foreground = false;
                        exporter.cancelExport(null);
                        bleDiagnosticsPlugin2.stopSession("background");
                        return;
                }
                return;
            case 1:
                String action2 = intent != null ? intent.getAction() : null;
                // Only screen off, or a dialog close with reason homekey or recentapps, stops the
                // camera; any other action is ignored.
                if (Intrinsics.areEqual(action2, "android.intent.action.SCREEN_OFF") || (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.CLOSE_SYSTEM_DIALOGS") && CollectionsKt.contains(SetsKt.setOf(new String[]{"homekey", "recentapps"}), intent.getStringExtra("reason")))) {
                    ((CameraDiagnostics) this.owner).stop("background");
                    return;
                }
                return;
            default:
                Pcr532Session function = (Pcr532Session) this.owner;
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                UsbDevice device;
                // From API 33 the device is read with the typed getParcelableExtra. Older releases use the untyped
                // getParcelableExtra, and any extra that is not a UsbDevice becomes null.
                if (Build.VERSION.SDK_INT >= 33) {
                    device = intent.getParcelableExtra("device", UsbDevice.class);
                } else {
                    Parcelable parcelableExtra = intent.getParcelableExtra("device");
                    device = parcelableExtra instanceof UsbDevice ? (UsbDevice) parcelableExtra : null;
                }
                // A permission reply is used only when a request is pending for a device with the
                // same id; otherwise it is ignored and the pending request stays.
                if (Intrinsics.areEqual(intent.getAction(), function.permissionAction)) {
                    pending = function.pendingPermission;
                    if (pending != null) {
                        MethodChannel.Result callback = pending.result;
                        UsbDevice usbDevice = pending.device;
                        if (device != null && device.getDeviceId() == usbDevice.getDeviceId()) {
                            // Cleared before replying, so the request is answered once.
                            function.pendingPermission = null;
                            boolean permission = intent.getBooleanExtra("permission", false);
                            // Both the extra and UsbManager must grant; if either denies, the
                            // caller gets PCR_PERMISSION.
                            if (!permission || !function.usbManager.hasPermission(usbDevice)) {
                                callback.error("PCR_PERMISSION", "需要允许 Pad 使用 USB 读卡器", null);
                                return;
                            } else {
                                // Bumping generation gives this connect attempt a number that no
                                // earlier attempt holds.
                                function.generation++;
                                function.executor.execute(new UsbConnectTask2(usbDevice, function, function.generation, pending.owner, callback));
                                return;
                            }
                        }
                    }
                } else if (Intrinsics.areEqual(intent.getAction(), "android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                    UsbDevice currentDevice = function.device;
                    // Compared as nullable ids: when the intent carries no UsbDevice and no device
                    // is connected, both sides are null and the branch still runs.
                    if (Intrinsics.areEqual(device != null ? Integer.valueOf(device.getDeviceId()) : null, currentDevice != null ? Integer.valueOf(currentDevice.getDeviceId()) : null)) {
                        synchronized (function.lock) {
                            // Read under the lock. A write that releaseSession refuses gets no
                            // disconnect reply.
                            activeWrite = function.activeWrite;
                        }
                        if (activeWrite != null && function.releaseSession(activeWrite)) {
                            activeWrite.result.error("PCR_DISCONNECTED", "读卡器已拔出，当前预约已保留", null);
                        }
                        // Disconnects whenever the detached device is the current one, with or
                        // without an active write.
                        function.disconnect();
                    }
                    // Separately from the block above, a pending permission for the detached
                    // device fails with PCR_DISCONNECTED and is cleared; a pending permission for
                    // another device is kept.
                    pending = function.pendingPermission;
                    if (pending != null) {
                        if (device != null && pending.device.getDeviceId() == device.getDeviceId()) matchesDevice = true; else matchesDevice = false;
                        if (!matchesDevice) {
                            pending = null;
                        }
                        if (pending != null) {
                            function.pendingPermission = null;
                            pending.result.error("PCR_DISCONNECTED", "读卡器已拔出", null);
                        }
                    }
                }
        }
    }
}
