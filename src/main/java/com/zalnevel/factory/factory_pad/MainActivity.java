/*
 * Hosts the Flutter UI and wires platform code to it. It sets up four method channels handled by
 * DeviceChannelHandler, plus PCR, NFC, camera diagnostics and Bluetooth diagnostics objects
 * created in configureFlutterEngine. Lifecycle callbacks push foreground state into those objects
 * and stop or cancel their work, and onDestroy tears each one down and nulls its field.
 * onActivityResult routes document picker results to the camera export or to the BLE exporter.
 * onRequestPermissionsResult answers a pending Bluetooth permission request. Each field may be
 * null before configuration or after onDestroy, so every callback checks it first.
 */
package com.zalnevel.factory.factory_pad;

import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.Executor;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.MapsKt;
import kotlin.Pair;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_CODE;
    /**
     * These four are set in configureFlutterEngine and cleared in onDestroy; callbacks skip them
     * while null.
     */
    public CameraDiagnostics cameraDiagnostics;
    public NfcIssuer nfcIssuer;
    public BleDiagnosticsPlugin bleDiagnostics;
    public Pcr532Session pcrSession;

    /** Channel of each DeviceChannelHandler mode, by mode. */
    static final String[] DEVICE_CHANNELS = {
        "factory_pad/device_info", "factory_pad/apk_installer", "factory_pad/haptics", "factory_pad/app_link"};

    static {
        DEFAULT_CODE = 0;
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // All channels share the binary messenger of this engine's Dart executor.
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        // The loop index is passed as the mode, so the order of DEVICE_CHANNELS decides which
        // handler mode serves which channel name.
        for (int mode = 0; mode < DEVICE_CHANNELS.length; mode++) {
            new MethodChannel(messenger, DEVICE_CHANNELS[mode]).setMethodCallHandler(new DeviceChannelHandler(this, mode));
        }
        pcrSession = new Pcr532Session(this, flutterEngine);
        nfcIssuer = new NfcIssuer(this, flutterEngine);
        cameraDiagnostics = new CameraDiagnostics(this, flutterEngine);
        bleDiagnostics = new BleDiagnosticsPlugin(this, flutterEngine);
    }

    @Override
	public final void onActivityResult(int requestCode,
			                                  int resultCode,
											  Intent intent) {
        final CameraDiagnostics cameraDiagnostics = this.cameraDiagnostics;
        // 4371: document picker opened for the camera diagnostics export
        if (cameraDiagnostics != null && requestCode == 4371) {
            // Only a pending export reacts; a 4371 result with no pending export is dropped and
            // does not reach super.
            final ExportResult exportTask = cameraDiagnostics.exportTask;
            if (exportTask != null) {
                // Cleared before any reply, so the export is answered only once and onDestroy will
                // not also send DISPOSED for it.
                cameraDiagnostics.exportTask = null;
                Uri data = null;
                if (intent != null) {
                    data = intent.getData();
                }
                // -1 is Activity.RESULT_OK. A cancelled picker or a missing URI answers
                // saved=false, not an error.
                if (resultCode != -1 || data == null) {
                    exportTask.result.success(MapsKt.mapOf(new Pair("saved", Boolean.FALSE)));
                } else {
                    // The export is marked as running before the write is queued on
                    // playerExecutor, where ExportTask case 0 does the file work off the main
                    // thread.
                    cameraDiagnostics.exporting = true;
                    List redactionValues = exportTask.redactionValues;
                    cameraDiagnostics.playerExecutor.execute(new ExportTask(exportTask, cameraDiagnostics, data, redactionValues, 0));
                }
            }
        } else {
	        // Any other request code, or 4371 with no camera diagnostics, is offered to the BLE
	        // exporter before falling back to super.
	        final BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
	        if (bleDiagnosticsPlugin != null) {
	            final DiagnosticsExporter sessionStore = bleDiagnosticsPlugin.sessionStore;
	            final guard.ExportGuard exportGuard = sessionStore.exportGuard;
	            final Executor executor = sessionStore.executor;
	            // Codes found in cancelledRequestCodes are removed and consumed here and never reach
	            // super. Only an OK result with a URI schedules DocumentDeleteTask.
	            if (sessionStore.cancelledRequestCodes.remove(requestCode)) {
	                if (intent != null) {
	                    Uri data2 = intent.getData();
	                    if (data2 != null) {
	                        if (resultCode != -1) {
	                            data2 = null;
	                        }
	                        if (data2 != null) {
	                            executor.execute(new DocumentDeleteTask(sessionStore, data2, 0));
	                        }
	                    }
	                }
	                return;
	            } else {
	                // Otherwise the code must match the active session's request code; a mismatch
	                // falls through to super.
	                ExportSession exportSession = sessionStore.activeSession;
	                if (exportSession != null) {
	                    exportSession = exportSession.requestCode == requestCode ? exportSession : null;
	                    if (exportSession != null) {
	                        String token = exportSession.sessionId;
	                        // The active session is cleared before any reply, so a repeated result
	                        // with the same code is no longer matched.
	                        sessionStore.activeSession = null;
	                        Uri resultUri = intent != null ? intent.getData() : null;
	                        if (resultCode != -1 || resultUri == null) {
	                            // On cancel, the guard token is released and the session marked
	                            // finished before saved=false is sent.
	                            exportGuard.release(token);
	                            exportSession.finished = true;
                                MethodChannel.Result callback = exportSession.result;
	                            Boolean saved = Boolean.FALSE;
	                            callback.success(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("saved", saved)));
	                        } else {
                                guard.ExportGuard exportGuard2 = exportGuard;
                                // getClass() here only fails fast if the guard is null.
                                exportGuard2.getClass();
	                            // The write starts only if the guard still holds this token and is
	                            // locked. Unlocking stops the same token from starting a second
	                            // write.
	                            if (kotlin.jvm.internal.Intrinsics.areEqual(exportGuard2.pendingId, token) && exportGuard.locked) {
	                                exportGuard.locked = false;
	                                // While finishingSession is set, onDestroy does not shut the
	                                // exporter's executor down.
	                                sessionStore.finishingSession = exportSession;
	                                // RequestTask kind 7 receives the exporter, the session and
	                                // the chosen URI.
	                                executor.execute(new camera.control.RequestTask(sessionStore, exportSession, resultUri, 7));
                                } else {
	                                // When the guard no longer matches, the chosen document goes
	                                // to DocumentDeleteTask and the session is answered
	                                // EXPORT_CANCELLED.
	                                executor.execute(new DocumentDeleteTask(sessionStore, resultUri, 1));
                                    DiagnosticsExporter.finishSession(exportSession,
			                                                          "EXPORT_CANCELLED",
			                                                          "诊断报告保存已取消",
			                                                          null);
	                            }
	                        }
	                        return;
	                    }
	                }
	            }
	        }
            // Reached only for results that neither the camera export nor the BLE exporter
            // claimed.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
	public final void onDestroy() {
        // The disposed and foreground flags are set before the capture is cancelled and the
        // device disconnected.
        Pcr532Session pcr532Session = this.pcrSession;
        if (pcr532Session != null) {
            pcr532Session.disposed = true;
            pcr532Session.foreground = false;
            // Same steps as onPause: cancel the active write, end the current capture, then
            // disconnect. The teardown after them happens only in onDestroy.
            Pcr532Session.cancelActiveWrite(pcr532Session);
            CaptureId captureId = pcr532Session.captureState.currentCapture();
            if (captureId != null) {
                pcr532Session.captureState.endCapture(captureId);
            }
            pcr532Session.disconnect();
            PermissionRecord pendingPermission = pcr532Session.pendingPermission;
            if (pendingPermission != null) {
                // A permission request still waiting is answered PCR_CANCELLED, so the Dart side
                // gets a reply.
                pendingPermission.result.error("PCR_CANCELLED", "外设发卡页面已关闭", null);
            }

            pcr532Session.pendingPermission = null;
            try {
                pcr532Session.activity.unregisterReceiver(pcr532Session.usbReceiver);
            } catch (Throwable th) {
                // Unregistering a receiver that is not registered throws; the failure is wrapped
                // and discarded.
                kotlin.ResultKt.createFailure(th);
            }
            // The handler is detached before the executor shuts down, so no new Dart call reaches
            // the disposed session.
            pcr532Session.channel.setMethodCallHandler(null);
            pcr532Session.executor.shutdown();
        }
        this.pcrSession = null;

        final NfcIssuer nfcIssuer = this.nfcIssuer;
        if (nfcIssuer != null) {
            nfcIssuer.foreground = false;
            nfcIssuer.paused = true;
            // Set paused first, then end any running capture with NFC_CANCELLED.
            nfcIssuer.stopCaptureWithError(
                null,
                "NFC_CANCELLED",
                "读写已取消");
            nfcIssuer.channel.setMethodCallHandler(null);
            nfcIssuer.executor.shutdown();
            // Both NFC executors are shut down; shutdown still runs tasks that are already queued.
            nfcIssuer.closeExecutor.shutdown();
        }
        this.nfcIssuer = null;

        final CameraDiagnostics cameraDiagnostics = this.cameraDiagnostics;
        if (cameraDiagnostics != null) {
            // The camera is stopped before disposed is set; "dispose" is a terminal reason, so a pending
            // export is answered EXPORT_CANCELLED there, and DISPOSED only covers one still left.
            cameraDiagnostics.stop("dispose");
            cameraDiagnostics.disposed = true;
            cameraDiagnostics.methodChannel.setMethodCallHandler(null);
            cameraDiagnostics.eventChannel.setStreamHandler(null);
            cameraDiagnostics.sink = null;
            try {
                // An IllegalArgumentException means the receiver is not registered, so it is
                // ignored.
                cameraDiagnostics.activity.unregisterReceiver(cameraDiagnostics.screenReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            // Buffered events and redaction secrets are cleared, so none of them outlive this
            // activity.
            cameraDiagnostics.eventBuffer.clear();
            ExportResult exportResult = cameraDiagnostics.exportTask;
            if (exportResult != null) {
                exportResult.result.error("DISPOSED", "导出已取消", null);
            }
            cameraDiagnostics.exportTask = null;
            cameraDiagnostics.redactionSecrets.clear();
            cameraDiagnostics.workerExecutor.shutdown();
            cameraDiagnostics.playerExecutor.shutdown();
        }
        this.cameraDiagnostics = null;
        BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
        if (bleDiagnosticsPlugin != null) {
            // BLE teardown stops the session, marks the exporter disposed and cancels its export.
            // It then detaches the scan bridge and the plugin's own channels.
            bleDiagnosticsPlugin.stopSession("dispose");
            DiagnosticsExporter diagnosticsExporter = bleDiagnosticsPlugin.sessionStore;
            diagnosticsExporter.disposed = true;
            diagnosticsExporter.cancelExport(null);
            // The exporter's executor is shut down only when no export write has been started
            // (finishingSession is null).
            if (diagnosticsExporter.finishingSession == null) {
                diagnosticsExporter.executor.shutdown();
            }
            BleScanBridge bleScanBridge = bleDiagnosticsPlugin.bleController;
            bleScanBridge.disposed = true;
            scan.ScanSession scanSession = bleScanBridge.scanSession;
            if (scanSession != null) {
                // An active scan is stopped for the owner it was started for.
                bleScanBridge.stopScanFor((String) scanSession.owner);
            }
            MethodChannel.Result resultCallback = bleScanBridge.pendingReply;
            if (resultCallback != null) {
                // A pending permission reply is answered DISPOSED and cleared, so
                // onRequestPermissionsResult cannot answer it later.
                resultCallback.error("DISPOSED", "蓝牙权限申请已取消", null);
            }
            bleScanBridge.pendingReply = null;
            bleScanBridge.methodChannel.setMethodCallHandler(null);
            bleScanBridge.eventChannel.setStreamHandler(null);
            bleScanBridge.listener = null;
            bleDiagnosticsPlugin.closed = true;
            bleDiagnosticsPlugin.methodChannel.setMethodCallHandler(null);
            bleDiagnosticsPlugin.eventChannel.setStreamHandler(null);
            bleDiagnosticsPlugin.sink = null;
            try {
                bleDiagnosticsPlugin.activity.unregisterReceiver(bleDiagnosticsPlugin.receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.bleDiagnostics = null;
        // super.onDestroy runs last, after every plugin has been detached.
        super.onDestroy();
    }

    @Override
	public final void onPause() {
        // Unlike onDestroy, the PCR session object is kept for onResume; only its write, capture
        // and device connection end.
        Pcr532Session pcr532Session = this.pcrSession;
        if (pcr532Session != null) {
            pcr532Session.foreground = false;
            Pcr532Session.cancelActiveWrite(pcr532Session);
            CaptureId captureId = pcr532Session.captureState.currentCapture();
            if (captureId != null) {
                pcr532Session.captureState.endCapture(captureId);
            }
            pcr532Session.disconnect();
        }

        final NfcIssuer nfcIssuer = this.nfcIssuer;
        if (nfcIssuer != null) {
            nfcIssuer.foreground = false;
            // A running NFC capture fails with NFC_BACKGROUND and must be read again.
            nfcIssuer.stopCaptureWithError(null,
                                           "NFC_BACKGROUND",
                                           "发卡页面已离开前台，请重新读卡");
        }

        final CameraDiagnostics cameraDiagnostics = this.cameraDiagnostics;
        // Skipped while an export is pending, because launching the document picker itself pauses
        // this activity.
        if (cameraDiagnostics != null && cameraDiagnostics.exportTask == null) {
            cameraDiagnostics.stop("background");
        }

        final BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
        if (bleDiagnosticsPlugin != null) {
            // Clearing foreground before stopping the session tells the plugin it is no longer
            // visible.
            bleDiagnosticsPlugin.foreground = false;
            bleDiagnosticsPlugin.stopSession("background");
        }
        super.onPause();
    }

    @Override
	public final void onRequestPermissionsResult(int requestCode,
			                                     String[] permissions,
                                                 int[] grantResults) {
        // These checks mirror Kotlin's non-null parameter contract.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(permissions, "permissions");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
        if (bleDiagnosticsPlugin != null) {
            final BleScanBridge bleScanBridge = bleDiagnosticsPlugin.bleController;
            // 4127: Bluetooth permission request
            if (requestCode != 4127) {
                // Other request codes do nothing beyond this null check on the bridge.
                bleScanBridge.getClass();
            } else {
                MethodChannel.Result callback = bleScanBridge.pendingReply;
                if (callback != null) {
                    // The reply is whether permissions are now held for the advertise flag
                    // recorded with the request; permissions and grantResults themselves are not
                    // read.
                    callback.success(bleScanBridge.hasPermissions(bleScanBridge.advertiseRequested));
                }
                bleScanBridge.pendingReply = null;
            }
        }
    }

    @Override
	public final void onResume() {
        // Only the foreground flags are restored; stopped sessions are not restarted here, and
        // camera diagnostics have no such flag.
        super.onResume();

        final NfcIssuer nfcIssuer = this.nfcIssuer;
        if (nfcIssuer != null) {
            nfcIssuer.foreground = true;
        }

        final Pcr532Session pcr532Session = this.pcrSession;
        if (pcr532Session != null) {
            pcr532Session.foreground = true;
        }

        final BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
        if (bleDiagnosticsPlugin != null) {
            bleDiagnosticsPlugin.foreground = true;
        }
    }

    @Override
	public final void onStop() {
        final BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
        if (bleDiagnosticsPlugin != null) {
            // Stops the BLE session again, with the same reason that onPause uses.
            bleDiagnosticsPlugin.foreground = false;
            bleDiagnosticsPlugin.stopSession("background");
        }
        super.onStop();
    }

    @Override
	public final void onUserLeaveHint() {
        final CameraDiagnostics cameraDiagnostics = this.cameraDiagnostics;
        if (cameraDiagnostics != null) {
            // Camera diagnostics stop here even when an export is pending, unlike in onPause.
            cameraDiagnostics.stop("background");
        }

        final BleDiagnosticsPlugin bleDiagnosticsPlugin = this.bleDiagnostics;
        if (bleDiagnosticsPlugin != null) {
            bleDiagnosticsPlugin.foreground = false;
            final DiagnosticsExporter sessionStore = bleDiagnosticsPlugin.sessionStore;
            final guard.ExportGuard exportGuard = sessionStore.exportGuard;
            // Keep a pending export alive only while the guard still holds an active token
            if (exportGuard.pendingId == null || !exportGuard.locked) {
	            sessionStore.cancelExport(null);
            }
            // The session stops whether or not the export was kept.
            bleDiagnosticsPlugin.stopSession("background");
        }

        super.onUserLeaveHint();
    }
}
