/*
 * Routes Flutter method calls to one feature object chosen by kind, and casts target to that
 * feature's type on every call. Each handler switches on the method name, reads the arguments and
 * calls the feature. Some methods reply at once; others hand result to the feature, which replies
 * later. Where a handler catches the feature's exceptions, they become result.error with the
 * exception's code and message and no details. Unknown method names get notImplemented.
 */
package plugin.dispatch;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import com.zalnevel.factory.factory_pad.BleDiagnosticsPlugin;
import com.zalnevel.factory.factory_pad.BleScanBridge;
import com.zalnevel.factory.factory_pad.CameraDiagnostics;
import com.zalnevel.factory.factory_pad.DiagnosticException2;
import com.zalnevel.factory.factory_pad.ScanEventCallback;
import com.zalnevel.factory.factory_pad.ScanResultRouter;
import com.zalnevel.factory.factory_pad.SecureCastCodec;
import com.zalnevel.factory.factory_pad.DiagnosticException;
import com.zalnevel.factory.factory_pad.DispatchTask;
import com.zalnevel.factory.factory_pad.ExportResult;
import com.zalnevel.factory.factory_pad.PlaybackSession2;
import com.zalnevel.factory.factory_pad.StageTask;
import com.zalnevel.factory.factory_pad.NfcIssuer;
import com.zalnevel.factory.factory_pad.ToolKind;

/**
 * Method-call handler for the app's feature channels; the kind selects the channel it serves:
 * 8 BLE diagnostics, 9 BLE scan bridge, 10 camera diagnostics, 11 NFC issuer.
 */
public final class ChannelDispatcher implements MethodChannel.MethodCallHandler {
    /**
     * Fixed at construction. target must have the type that kind selects, or the first call fails
     * with ClassCastException.
     */
    private final int kind;
    private final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (kind) {
            case 8:
                onBleDiagnosticsCall(call, result);
                return;
            case 9:
                onBleScanCall(call, result);
                return;
            case 10:
                onCameraCall(call, result);
                return;
            // Any kind other than 8, 9 or 10 treats target as an NfcIssuer.
            default:
                onNfcCall(call, result);
        }
    }

    // BLE diagnostics: refusals arrive as DiagnosticException2, bad arguments as
    // IllegalArgumentException. requestPermissions, startAdvertising and startExport may reply
    // later (the permission answer, the end of the advertising run, the save picker).
    private void onBleDiagnosticsCall(MethodCall call, MethodChannel.Result result) {
        BleDiagnosticsPlugin plugin = (BleDiagnosticsPlugin) target;
        try {
            switch (call.method) {
                case "getCapabilities":
                    result.success(plugin.collectCapabilities());
                    return;
                case "requestPermissions": {
                    Boolean advertise = call.argument("advertise");
                    // A missing advertise flag counts as true, so only an explicit false asks
                    // without it.
                    plugin.bleController.requestPermissions(result, advertise == null || advertise);
                    return;
                }
                case "beginSession":
                    // The reply is the session id that beginSession returns.
                    result.success(BleDiagnosticsPlugin.beginSession(plugin, call));
                    return;
                case "stopSession": {
                    String sessionId = call.argument("sessionId");
                    String reason = call.argument("reason");
                    // Only a stop for the active session actually stops it, with the reason
                    // defaulting to "user". Any other id, including null, is passed to
                    // rememberSession instead, and both paths reply null.
                    if (sessionId != null && sessionId.equals(plugin.activeSessionId)) {
                        plugin.stopSession(reason != null ? reason : "user");
                    } else {
                        plugin.rememberSession(sessionId);
                    }
                    result.success(null);
                    return;
                }
                case "startScan": {
                    String sessionId = BleDiagnosticsPlugin.beginSession(plugin, call);
                    String pairKey = call.argument("pairKey");
                    String boundMac = call.argument("boundMac");
                    // parsePairKey runs before clearScanState, so an invalid key throws while the
                    // old scan state is still intact.
                    if (pairKey != null) {
                        byte[] key = SecureCastCodec.parsePairKey(pairKey);
                        plugin.clearScanState();
                        plugin.scanKey = key;
                    }
                    if (boundMac != null) {
                        plugin.boundMac = SecureCastCodec.normalizeMac(boundMac);
                    }
                    // The owner is "diagnostics:" plus the session id, and stopScan builds the
                    // same string, so the two must stay in step. The two callbacks differ only in
                    // kind, 0 and 1.
                    plugin.bleController.startScan("diagnostics:" + sessionId, new ScanEventCallback(plugin, sessionId, 0), new ScanEventCallback(plugin, sessionId, 1));
                    result.success(null);
                    return;
                }
                case "stopScan":
                    // Replies with whatever stopScanFor returns for that owner.
                    result.success(plugin.bleController.stopScanFor("diagnostics:" + BleDiagnosticsPlugin.readString(call, "sessionId")));
                    return;
                case "startAdvertising": {
                    String sessionId = BleDiagnosticsPlugin.beginSession(plugin, call);
                    String operationId = BleDiagnosticsPlugin.readString(call, "operationId");
                    String frameType = BleDiagnosticsPlugin.readString(call, "frameType");
                    String mac = BleDiagnosticsPlugin.readString(call, "mac");
                    long seq = BleDiagnosticsPlugin.readLong(call, "seq");
                    boolean control = frameType.equals("control");
                    // Only "control" frames read cmd and arg; every other frame type passes null
                    // for both.
                    Integer command = control ? readInt(call, "cmd") : null;
                    Integer argument = control ? readInt(call, "arg") : null;
                    long intervalMs = BleDiagnosticsPlugin.readLong(call, "intervalMs");
                    int txPowerDbm = readInt(call, "txPowerDbm");
                    long durationMs = BleDiagnosticsPlugin.readLong(call, "durationMs");
                    // The values getCapabilities offers: any interval in 100..10240 ms from API 26,
                    // else 100, 250 or 1000 ms.
                    boolean intervalOk = Build.VERSION.SDK_INT >= 26 ? intervalMs >= 100 && intervalMs <= 10240
                            : intervalMs == 100 || intervalMs == 250 || intervalMs == 1000;
                    // Because && binds tighter than ||, the power check groups on its own.
                    // Example: a 500 ms interval passes from API 26 but fails below it. txPowerDbm
                    // must be -21, -15, -7 or 1, and durationMs must be positive.
                    if (!intervalOk || txPowerDbm != -21 && txPowerDbm != -15 && txPowerDbm != -7 && txPowerDbm != 1 || durationMs <= 0) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // The key comes from the call or is a clone of scanKey, so wiping it below
                    // leaves plugin.scanKey unchanged.
                    byte[] key = pairKey(plugin, call);
                    if (key == null) {
                        throw new IllegalArgumentException("Pair key required");
                    }
                    byte[] frame;
                    try {
                        frame = SecureCastCodec.buildCommandFrame(frameType, mac, seq, command, argument, key);
                    } finally {
                        // The finally block wipes the key even when building the frame throws.
                        kotlin.collections.ArraysKt.fill(key, (byte) 0, 0, key.length);
                    }
                    // result goes to the controller, which replies when the advertising run ends.
                    plugin.advertiseController.start(sessionId, operationId, frame, intervalMs, txPowerDbm, durationMs, result);
                    return;
                }
                case "stopAdvertising": {
                    String reason = call.argument("reason");
                    // The controller is given result, and it replies itself.
                    plugin.advertiseController.stopFor(BleDiagnosticsPlugin.readString(call, "sessionId"), reason != null ? reason : "user", result);
                    return;
                }
                case "parseFrame": {
                    String advertisementHex = call.argument("advertisementHex");
                    String expectedMac = BleDiagnosticsPlugin.readString(call, "expectedMac");
                    String boundMac = call.argument("boundMac");
                    // The codec compares the bound MAC as given, so it is normalized here as
                    // startScan does.
                    String bound = boundMac != null ? SecureCastCodec.normalizeMac(boundMac) : plugin.boundMac;
                    byte[] key = pairKey(plugin, call);
                    try {
                        // A missing advertisementHex is parsed as "". The key may be null when
                        // neither this call nor startScan supplied one.
                        result.success(SecureCastCodec.parseFrame(advertisementHex == null ? "" : advertisementHex, expectedMac, bound, key));
                    } finally {
                        if (key != null) {
                            kotlin.collections.ArraysKt.fill(key, (byte) 0, 0, key.length);
                        }
                    }
                    return;
                }
                case "startExport": {
                    String sessionId = call.argument("sessionId");
                    List<String> sensitiveValues = new ArrayList<>();
                    List<String> given = call.argument("sensitiveValues");
                    if (given != null) {
                        sensitiveValues.addAll(given);
                    }
                    // The stored scan key is added in hex, so the export redacts it like the
                    // values the caller supplied.
                    if (plugin.scanKey != null) {
                        sensitiveValues.add(SecureCastCodec.toHex(plugin.scanKey));
                    }
                    // A null session id becomes "". The session store receives result and replies
                    // from the save picker flow.
                    plugin.sessionStore.startExport(sessionId == null ? "" : sessionId, call, result, sensitiveValues);
                    return;
                }
                case "cancelExport":
                    // The reply is null at once, whatever the cancel finds.
                    plugin.sessionStore.cancelExport(call.argument("sessionId"));
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (DiagnosticException2 e) {
            result.error(e.code, e.message, null);
        } catch (IllegalArgumentException e) {
            result.error("INVALID_ARGUMENT", e.getMessage(), null);
        }
    }

    // A whole number that fits an int, else IllegalArgumentException.
    private static int readInt(MethodCall call, String key) {
        // Example: 3000000000 changes when cast to int and is rejected, while -21 passes
        // unchanged.
        long value = BleDiagnosticsPlugin.readLong(call, key);
        if (value != (int) value) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return (int) value;
    }

    // The call's pairKey, else a copy of the key given to startScan, else null.
    private static byte[] pairKey(BleDiagnosticsPlugin plugin, MethodCall call) {
        // A pairKey in the call takes precedence over the key stored by startScan.
        String pairKey = call.argument("pairKey");
        if (pairKey != null) {
            return SecureCastCodec.parsePairKey(pairKey);
        }
        return plugin.scanKey != null ? plugin.scanKey.clone() : null;
    }

    // BLE scan bridge: results and later scan errors go to the listener of the same owner on
    // factory_pad/ble_scan/events.
    private void onBleScanCall(MethodCall call, MethodChannel.Result result) {
        BleScanBridge bridge = (BleScanBridge) target;
        // The owner is derived from the call arguments alone, so a stopScan with the same
        // arguments as its startScan matches it.
        String owner = BleScanBridge.buildOwnerTag(call.arguments);
        switch (call.method) {
            case "startScan":
                try {
                    // The success reply is sent only when startScan returns without throwing.
                    bridge.startScan(owner, new ScanResultRouter(bridge, owner, 0), new ScanResultRouter(bridge, owner, 1));
                } catch (DiagnosticException2 e) {
                    result.error(e.code, e.message, null);
                    return;
                }
                result.success(null);
                return;
            case "stopScan":
                result.success(bridge.stopScanFor(owner));
                return;
            case "requestPermissions":
                // result is handed to the bridge, which replies once the permission answer
                // arrives.
                bridge.requestPermissions(result, false);
                return;
            case "hasPermissions":
                result.success(bridge.hasPermissions(false));
                return;
            default:
                result.notImplemented();
        }
    }

    // Camera diagnostics: start and stop reply at once and report progress as events; the export
    // replies later, from MainActivity.onActivityResult(4371), ResultTask or a terminal stop.
    private void onCameraCall(MethodCall call, MethodChannel.Result result) {
        CameraDiagnostics diagnostics = (CameraDiagnostics) target;
        switch (call.method) {
            case "start": {
                String productId = call.argument("productId");
                String deviceName = call.argument("deviceName");
                String xp2pInfo = call.argument("xp2pInfo");
                String appKey = call.argument("appKey");
                String appSecret = call.argument("appSecret");
                // Any running session is stopped with reason "replaced" before the new one takes
                // its place.
                if (diagnostics.session != null) {
                    diagnostics.stop("replaced");
                }
                PlaybackSession2 session = new PlaybackSession2(diagnostics.sessionSequence,
                        call.argument("diagnosticSessionId"), call.argument("attemptId"), productId, deviceName);
                diagnostics.session = session;
                // The session's secrets are kept for redacting a later export.
                for (String secret : new String[]{appKey, appSecret, xp2pInfo}) {
                    if (secret != null) {
                        diagnostics.redactionSecrets.add(secret);
                    }
                }
                // A ready timeout fires after 20 s on the main handler. It is stored as
                // stallCallback, so PlayerInfoTask can remove it when the first frame arrives.
                StageTask readyTimeout = new StageTask(diagnostics, session, "ready", 0);
                diagnostics.mainHandler.postDelayed(readyTimeout, 20_000L);
                session.stallCallback = readyTimeout;
                // Connection work runs on the worker executor, so the null reply below is not
                // delayed by it.
                diagnostics.workerExecutor.execute(new DispatchTask(diagnostics, session, productId, deviceName, xp2pInfo, appKey, appSecret, 0));
                result.success(null);
                return;
            }
            case "stop": {
                String reason = call.argument("reason");
                // An unknown reason, or a missing one, is refused before stop runs, so the session
                // keeps running.
                if (!CameraDiagnostics.stopReasons.contains(reason)) {
                    result.error("INVALID_ARGUMENT", "unknown stop reason: " + reason, null);
                    return;
                }
                diagnostics.stop(reason);
                // Replies with lastSnapshot as it stands after stop.
                result.success(diagnostics.lastSnapshot);
                return;
            }
            case "getSnapshot":
                // Returns a live snapshot while a session exists, else the last saved one.
                result.success(diagnostics.session != null ? CameraDiagnostics.buildSnapshot(diagnostics.session) : diagnostics.lastSnapshot);
                return;
            case "exportDiagnostics": {
                // Only one export can run at a time: a pending task, or an export still writing,
                // refuses a new one.
                if (diagnostics.exportTask != null || diagnostics.exporting) {
                    result.error("EXPORT_PENDING", "\u6b63\u5728\u4fdd\u5b58\u8bca\u65ad\u62a5\u544a", null);
                    return;
                }
                // A new list is built, so the extra values go into this export only and not into
                // redactionSecrets.
                List<String> values = new ArrayList<>(diagnostics.redactionSecrets);
                List<String> extra = call.argument("redactionValues");
                if (extra != null) {
                    values.addAll(extra);
                }
                String summary = call.argument("summary");
                String reportJson = call.argument("reportJson");
                String eventsJsonl = call.argument("eventsJsonl");
                // Null report parts become "", and the task holds result until the picker answers.
                diagnostics.exportTask = new ExportResult(result, summary == null ? "" : summary,
                        reportJson == null ? "" : reportJson, eventsJsonl == null ? "" : eventsJsonl, values);
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // No user action: opening the picker must not count as leaving the app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_TITLE, (String) call.argument("fileName"));
                try {
                    diagnostics.activity.startActivityForResult(intent, 4371);
                } catch (RuntimeException e) {
                    // If the picker cannot be launched, the task is cleared, so a later export is
                    // not refused as pending.
                    diagnostics.exportTask = null;
                    result.error("EXPORT_UNAVAILABLE", "\u65e0\u6cd5\u6253\u5f00\u4fdd\u5b58\u4f4d\u7f6e", null);
                }
                return;
            }
            default:
                result.notImplemented();
        }
    }

    // A DiagnosticException here comes before any session exists, so its reply has no details.
    // A started session replies once, later, with its tag result or error.
    private void onNfcCall(MethodCall call, MethodChannel.Result result) {
        NfcIssuer issuer = (NfcIssuer) target;
        try {
            switch (call.method) {
                case "startCapture":
                    issuer.startCapture(call, result);
                    return;
                case "stopCapture":
                    // The capture is failed with NFC_CANCELLED, and this call itself replies null
                    // at once.
                    issuer.stopCaptureWithError(NfcIssuer.parseCaptureId(call), "NFC_CANCELLED", "读写已取消");
                    result.success(null);
                    return;
                case "startReadSession":
                    // Read sessions pass no write or tool request. Write and issue sessions pass
                    // their parsed request third, and tool sessions pass theirs fourth.
                    issuer.startSession(call, result, null, null);
                    return;
                case "startWriteSession":
                    issuer.startSession(call, result, NfcIssuer.parseWriteRequest(call), null);
                    return;
                case "startIssueSession":
                    issuer.startSession(call, result, NfcIssuer.parseIssueRequest(call), null);
                    return;
                case "startToolSession":
                    // ToolKind.valueOf needs the exact constant name.
                    ToolKind toolKind = ToolKind.valueOf((String) call.argument("kind"));
                    issuer.startSession(call, result, null, NfcIssuer.parseToolRequest(call, toolKind));
                    return;
                case "cancelSession":
                    String sessionId = call.argument("sessionId");
                    // The session's own result receives the NFC_CANCELLED error, while this call
                    // replies null.
                    issuer.failSession("NFC_CANCELLED", "读写会话已取消", sessionId, NfcIssuer.parseCaptureId(call));
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (DiagnosticException e) {
            result.error(e.code, e.message, null);
        }
    }
}
