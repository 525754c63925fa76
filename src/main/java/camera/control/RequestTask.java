package camera.control;

import android.bluetooth.le.ScanResult;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import app.nfc.DiagnosticArchiver;
import app.nfc.FontLoadCallback;
import app.nfc.FontLoader;
import app.nfc.SensitiveDataRedactor;

import kotlin.collections.MapsKt;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Runs one of several small tasks chosen by kind. firstArg, secondArg and thirdArg mean different
 * things for each kind. They must hold the types that kind casts them to, or run throws
 * ClassCastException. Kinds not listed fall to the default branch.
 */
public final class RequestTask implements Runnable {
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;

    /**
     * Fixes kind 3: send the request through the call dispatcher and report the outcome to the
     * callback.
     */
    public RequestTask(calls.CallDispatcher dispatcher, requests.Request request, Completer callback) {
        kind = 3;
        Map map = Collections.EMPTY_MAP;
        firstArg = dispatcher;
        secondArg = request;
        thirdArg = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                List list;
                Throwable error;

                // Kind 0: an error takes precedence, and the list is delivered only when the error
                // is null.
                error = (Throwable) firstArg;
                ExecutorCallback holder = (ExecutorCallback) secondArg;
                list = (List) thirdArg;
                if(error != null) {
                    holder.callback.onError(error);
                } else {
                    holder.callback.onResult(list);
                }
                break;
            }
            case 1: {
                ArrayList list;
                int size;
                int index;
                Object candidate;

                list = (ArrayList) firstArg;
                androidx.lifecycle.Observer observer = (androidx.lifecycle.Observer) secondArg;
                String cameraId = (String) thirdArg;
                // Kind 1. An IllegalArgumentException anywhere in the lookup is swallowed, and the
                // task then ends quietly.
                try {
                    index = 0;
                    size = list.size();
                    candidate = null;
                    while(index < size) {
                        candidate = list.get(index);
                        index++;
                        // Picks the first camera whose id equals cameraId (Intrinsics.areEqual). With
                        // no match, nothing further happens.
                        if(kotlin.jvm.internal.Intrinsics.areEqual(((CameraInfo)candidate).getCameraId(), cameraId)) {
                            break;
                        } else {
                            // Reset here so that a list ending without a match leaves candidate
                            // null rather than holding the last entry.
                            candidate = null;
                        }
                    }
                    CameraInfo info = (CameraInfo)candidate;
                    if(info != null) {
                        androidx.lifecycle.LiveData zoomState = info.getZoomState();
                        if(zoomState != null) {
                            zoomState.observeForever(observer);
                        }
                    }
                }
                catch(IllegalArgumentException ignored) {  }
                break;
            }
            case 2: {
                calls.CallDispatcher dispatcher = (calls.CallDispatcher) firstArg;
                Runnable ifReady = (Runnable) secondArg;
                Runnable ifNotReady = (Runnable) thirdArg;
                // Kind 2: exactly one of the two runnables runs, chosen by the dispatcher's ready
                // flag at this moment.
                if(dispatcher.ready) {
                    ifReady.run();
                } else {
                    ifNotReady.run();
                }
                break;
            }
            case 3: {
                calls.CallDispatcher dispatcher = (calls.CallDispatcher) firstArg;
                requests.Request request = (requests.Request) secondArg;
                Map map = Collections.EMPTY_MAP;
                Completer callback = (Completer) thirdArg;

                // Success is reported with a null result once send returns. Only a
                // RuntimeException reaches onFailure.
                try {
                    dispatcher.target.send(request);
                    callback.set(null);
                }
                catch(RuntimeException error) {
                    callback.setException(error);
                }
                break;
            }
            case 4:
                ((calls.EntryDispatcher)firstArg).dispatchEntry(((calls.CallContext)secondArg), ((Map.Entry)thirdArg));
                break;
            case 5: {
                sessions.SessionDispatcher dispatcher = (sessions.SessionDispatcher) firstArg;
                requests.Request request = (requests.Request) secondArg;
                Map map = Collections.EMPTY_MAP;
                Completer callback = (Completer) thirdArg;
                // Kind 5 follows the same contract as kind 3, sending through the session
                // dispatcher's target.
                try {
                    dispatcher.target.send(request);
                    callback.set(null);
                }
                catch(RuntimeException error) {
                    callback.setException(error);
                }
                break;
            }
            case 6: {
                sessions.SessionDispatcher dispatcher = (sessions.SessionDispatcher) firstArg;
                Runnable ifReady = (Runnable) secondArg;
                Runnable ifNotReady = (Runnable) thirdArg;
                // Kind 6 is the same as kind 2, but uses the session dispatcher's ready flag.
                if(dispatcher.ready) {
                    ifReady.run();
                } else {
                    ifNotReady.run();
                }
                break;
            }
            case 7: {
                com.zalnevel.factory.factory_pad.DiagnosticsExporter exporter = (com.zalnevel.factory.factory_pad.DiagnosticsExporter) firstArg;
                com.zalnevel.factory.factory_pad.ExportSession session = (com.zalnevel.factory.factory_pad.ExportSession) secondArg;
                Uri documentUri = (Uri) thirdArg;
                try {
                    exporter.getClass();
                    // Kind 7 writes the export. A session cancelled before any work starts fails
                    // as a CancellationException. It takes the same cleanup path as other
                    // failures, and kind 8 reports it as EXPORT_CANCELLED.
                    if(session.cancelled) {
                        throw new java.util.concurrent.CancellationException();
                    }
                    // The report source is parsed as JSON and redacted before archiving. Malformed
                    // JSON throws and takes the failure path.
                    String reportJson = String.valueOf(SensitiveDataRedactor.redact(new org.json.JSONObject(session.reportSource), session.sensitiveValues));
                    String eventSource = session.eventSource;
                    kotlin.sequences.Sequence source = kotlin.text.StringsKt.lineSequence(eventSource);
                    predicates.TextPredicate blankLine = new predicates.TextPredicate(2);
                    String eventLines = kotlin.sequences.SequencesKt.joinToString(kotlin.sequences.SequencesKt.filterNot(source, blankLine), "\n", "", "", -1, "...", new encoders.EventLineRedactor(3, session));
                    // Mode "wt" opens the document for writing and truncates it, so existing
                    // content is overwritten rather than appended to.
                    OutputStream output = exporter.activity.getContentResolver().openOutputStream(documentUri, "wt");
                    // A null stream is turned into an exception so it follows the same
                    // delete-and-report path as a write failure.
                    if(output == null) {
                        throw new IllegalStateException("document stream unavailable");
                    }
                    // Writes three archive entries. The summary and the report pass through the
                    // redactor with the session's sensitive values. The returned byte size is handed
                    // to the success task.
                    long sizeBytes = DiagnosticArchiver.writeArchive(output, kotlin.collections.CollectionsKt.listOf(new kotlin.Pair[]{
                            new kotlin.Pair("summary.txt", SensitiveDataRedactor.redactValue(session.summary, session.sensitiveValues)),
                            new kotlin.Pair("report.json", reportJson),
                            new kotlin.Pair("events.jsonl", eventLines)
                    }), new com.zalnevel.factory.factory_pad.ProviderSupplier(0, session)) ;
                    exporter.handler.post(new tasks.ExportCompletionTask(session, exporter, sizeBytes, documentUri, 2));
                } catch(Exception error) {
                    exporter.getClass();
                    try {
                        // Removes the partly written document. A failure to delete is ignored so
                        // that the error report is still posted.
                        DocumentsContract.deleteDocument(exporter.activity.getContentResolver(), documentUri);
                    }
                    catch(Exception ignored) { }
                    // Failure handling is posted to the main handler as kind 8 rather than run on
                    // this thread.
                    RequestTask request = new RequestTask(exporter, session, error, 8);
                    exporter.handler.post(request);
                }
                break;
            }
            case 8: {
                boolean cancelled;
                String code;
                String message;
                String simpleName;

                com.zalnevel.factory.factory_pad.DiagnosticsExporter exporter = (com.zalnevel.factory.factory_pad.DiagnosticsExporter) firstArg;
                com.zalnevel.factory.factory_pad.ExportSession session = (com.zalnevel.factory.factory_pad.ExportSession) secondArg;
                Exception error = (Exception) thirdArg;

                // Clears lastExport only while it still points at this session, so a newer export
                // is left in place.
                if(exporter.finishingSession == session) {
                    exporter.finishingSession = null;
                }
                // This session's id is released in the export guard on every failure, whether
                // cancelled or not.
                exporter.exportGuard.release(session.sessionId);
                // If the exporter is already disposed, its executor is shut down here, before the
                // session is finished.
                if(exporter.disposed) {
                    exporter.executor.shutdown();
                }
                // Only a CancellationException counts as cancelled. Every other exception is
                // reported as EXPORT_FAILED, with its simple class name as the cause.
                cancelled = error instanceof java.util.concurrent.CancellationException;
                code = cancelled ? "EXPORT_CANCELLED" : "EXPORT_FAILED";
                message = cancelled ? "诊断报告保存已取消" : "诊断报告保存失败";
                simpleName = error.getClass().getSimpleName();
                com.zalnevel.factory.factory_pad.DiagnosticsExporter.finishSession(session, code, message, kotlin.collections.MapsKt.mapOf(new kotlin.Pair("cause", simpleName)));
                break;
            }
            case 9: {
                List list = (List)thirdArg;
                com.zalnevel.factory.factory_pad.BleScanBridge bridge = (com.zalnevel.factory.factory_pad.BleScanBridge) firstArg;
                scan.ScanSession session = (scan.ScanSession) secondArg;
                // Kind 9 dispatches the results one at a time, in list order, to the same bridge
                // and session. Kind 10 does the same for a single result.
                Iterator iterator = list.iterator();
                while(iterator.hasNext()) {
                    ScanResult result = (ScanResult) iterator.next();
                    com.zalnevel.factory.factory_pad.BleScanBridge.dispatchScanResult(bridge, session, result);
                }
                break;
            }
            case 10:
                com.zalnevel.factory.factory_pad.BleScanBridge.dispatchScanResult(((com.zalnevel.factory.factory_pad.BleScanBridge) firstArg), ((scan.ScanSession) secondArg), ((ScanResult) thirdArg));
                break;
            case 11: {
                com.zalnevel.factory.factory_pad.CameraDiagnostics diagnostics = (com.zalnevel.factory.factory_pad.CameraDiagnostics) firstArg;
                com.zalnevel.factory.factory_pad.PlaybackSession2 playback = (com.zalnevel.factory.factory_pad.PlaybackSession2) secondArg;
                IjkMediaPlayer ijk = (IjkMediaPlayer) thirdArg;
                // The prepared event is ignored unless this playback is still current and ijk is
                // still the active player. This stops a replaced player from changing a newer
                // session's state.
                if(diagnostics.isCurrent(playback) && diagnostics.player == ijk) {
                    playback.getClass();
                    // The state and the prepared event are recorded before start, so a start
                    // failure is reported after prepared.
                    playback.state = "prepared";
                    diagnostics.emit(playback, "player", "prepared", MapsKt.emptyMap());
                    try {
                        ijk.start();
                    }
                    catch(Throwable error) {
                        // Any Throwable from start is reported as PLAYER_START_FAILED instead of
                        // escaping the task.
                        com.zalnevel.factory.factory_pad.CameraDiagnostics.reportError(diagnostics, playback, "player", "start", "PLAYER_START_FAILED", null, null, null, 112);
                    }
                }
                break;
            }
            case 12: {
                com.zalnevel.factory.factory_pad.TagSession tagSession = (com.zalnevel.factory.factory_pad.TagSession) firstArg;
                com.zalnevel.factory.factory_pad.NfcIssuer issuer = (com.zalnevel.factory.factory_pad.NfcIssuer) secondArg;
                Tag tag = (Tag) thirdArg;
                // Kind 12. This is the code for an IOException when the failing stage is not a
                // connect stage.
                String code = "IO_FAILURE";
                try {
                    if(false) {
                        throw (FormatException) null;
                    }
                    // A session without a tool request reads the tag; otherwise the tool runs. The
                    // resulting map is posted as kind 13.
                    Map map = tagSession.toolRequest == null ? issuer.readOrWriteTag(tagSession, tag) : issuer.runTool(tagSession, tag);
                    issuer.mainHandler.post(new RequestTask(issuer, tagSession, map, 13));
                    // Every path in this case ends in break. Without these, control would fall
                    // into kind 13 with the wrong arguments.
                    break;
                }
                catch(com.zalnevel.factory.factory_pad.DiagnosticException error) {
                    issuer.mainHandler.post(new RequestTask(issuer, tagSession, error, 14));
                    break;
                }
                catch(TagLostException error) {
                    issuer.getClass();
                    com.zalnevel.factory.factory_pad.NfcIssuer.failDiagnostics(tagSession, "TAG_LOST");
                    issuer.mainHandler.post(new com.zalnevel.factory.factory_pad.NfcErrorTask(issuer, tagSession, 5));
                    break;
                }
                catch(SecurityException error) {
                    issuer.getClass();
                    com.zalnevel.factory.factory_pad.NfcIssuer.failDiagnostics(tagSession, "TAG_STALE");
                    issuer.mainHandler.post(new com.zalnevel.factory.factory_pad.NfcErrorTask(issuer, tagSession, 6));
                    break;
                }
                catch(FormatException error) {
                    issuer.getClass();
                    com.zalnevel.factory.factory_pad.NfcIssuer.failDiagnostics(tagSession, "NDEF_FORMAT_INVALID");
                    issuer.mainHandler.post(new com.zalnevel.factory.factory_pad.NfcErrorTask(issuer, tagSession, 0));
                    break;
                }
                catch(IOException error) {
                    // An I/O failure during the "connect" or "ndef_connect" stage is reported as
                    // CONNECT_IO instead of IO_FAILURE.
                    Set set = kotlin.collections.SetsKt.setOf(new String[]{"connect", "ndef_connect"});
                    com.zalnevel.factory.factory_pad.NfcIssuerDiagnostics diagnostics = tagSession.diagnostics;
                    if(kotlin.collections.CollectionsKt.contains(set, diagnostics != null ? diagnostics.stage : null)) {
                        code = "CONNECT_IO";
                    }
                    issuer.getClass();
                    com.zalnevel.factory.factory_pad.NfcIssuer.failDiagnostics(tagSession, code);
                    issuer.mainHandler.post(new com.zalnevel.factory.factory_pad.NfcErrorTask(issuer, tagSession, 1));
                    break;
                }
                catch(Exception error) {
                    // Any other exception is reported as IO_FAILURE, with error task variant 2.
                    issuer.getClass();
                    com.zalnevel.factory.factory_pad.NfcIssuer.failDiagnostics(tagSession, "IO_FAILURE");
                    issuer.mainHandler.post(new com.zalnevel.factory.factory_pad.NfcErrorTask(issuer, tagSession, 2));
                    break;
                }
            }
            case 13: {
                Map map = (Map)thirdArg;
                com.zalnevel.factory.factory_pad.NfcIssuer issuer = (com.zalnevel.factory.factory_pad.NfcIssuer) firstArg;
                com.zalnevel.factory.factory_pad.TagSession tagSession = (com.zalnevel.factory.factory_pad.TagSession) secondArg;
                // Kind 13 runs on the main handler. The result is dropped unless the session is
                // still active and releasing it succeeds.
                if(!issuer.isActive(tagSession) || !issuer.endSession(tagSession)) break;
                io.flutter.plugin.common.MethodChannel.Result reply = tagSession.result;
                String captureId = tagSession.key.capture.captureId;
                // The reply is the result map with the request's captureId added.
                reply.success(kotlin.collections.MapsKt.plus(map, new kotlin.Pair("captureId", captureId)));
                break;
            }
            case 14:
                ((com.zalnevel.factory.factory_pad.NfcIssuer)firstArg).finishWithError(((com.zalnevel.factory.factory_pad.TagSession)secondArg), ((com.zalnevel.factory.factory_pad.DiagnosticException)thirdArg));
                break;
            case 15: {
                emoji.EmojiConfig config = (emoji.EmojiConfig) firstArg;
                FontLoadCallback callback = (FontLoadCallback) secondArg;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) thirdArg;
                try {
                    // Kind 15. A null handle means no font provider is available. It is thrown so
                    // the catch reports it like any other failure.
                    fonts.FontRequestHandle handle = FontLoader.load(config.context);
                    if(handle == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    fonts.FontRequestState state = ((fonts.FontRequestState) handle.state);
                    // The executor is stored under the state's lock before loading starts.
                    synchronized(state.lock) {
                        state.executor = executor;
                    }
                    handle.state.load(new fonts.ExecutorCallbackAdapter(callback, executor));
                }
                catch(Throwable error) {
                    // On any failure, the callback receives the error and the executor is shut
                    // down.
                    callback.onError(error);
                    executor.shutdown();
                }
                break;
            }
            case 16: {
                impl.FocusController controller = (impl.FocusController) firstArg;
                Completer callback = (Completer) secondArg;
                FocusMeteringAction action = (FocusMeteringAction) thirdArg;
                long timestamp = 0L;
                Integer integer2;
                List list2;
                List list1;
                MeteringRectangle[] empty;
                Future future;
                // Kind 16 starts focus and metering. An inactive controller fails the callback at
                // once, without touching any pending state.
                if(!controller.active) {
                    callback.setException(new errors.CameraException("Camera is not active."));
                    break;
                }
                Rect rect = ((impl.CropRegionProvider)controller.bridge.sensor.cropProvider).cropRegion();
                Rational aspectRatio;
                // Without an explicit aspect ratio, the crop region's own ratio is used. For
                // example, a 4000x3000 crop gives 4000/3000.
                if(controller.aspectRatio != null) {
                    aspectRatio = controller.aspectRatio;
                }
                else {
                    Rect rect1 = ((impl.CropRegionProvider)controller.bridge.sensor.cropProvider).cropRegion();
                    aspectRatio = new Rational(rect1.width(), rect1.height());
                }
                List afPoints = (List)action.b;
                // A camera that does not report this region limit is treated as allowing 0 regions
                // of that type.
                Integer afMax = (Integer)controller.bridge.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
                if(afMax == null) {
                    afMax = 0;
                }
                // The last argument differs by region type: 1 for AF, 2 for AE, 4 for AWB.
                List list0 = controller.buildRectangles(afPoints, afMax, aspectRatio, rect, 1);
                List aePoints = (List)action.c;
                Integer aeMax = (Integer)controller.bridge.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
                if(aeMax == null) {
                    aeMax = 0;
                }
                list1 = controller.buildRectangles(aePoints, aeMax, aspectRatio, rect, 2);
                List awbPoints = (List)action.d;
                Integer awbMax = (Integer)controller.bridge.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB);
                if(awbMax == null) {
                    awbMax = 0;
                }
                list2 = controller.buildRectangles(awbPoints, awbMax, aspectRatio, rect, 4);
                // Proceeds if any of the three lists is non-empty. The request is rejected only
                // when all three are empty.
                if(!list0.isEmpty() || !list1.isEmpty() || !list2.isEmpty()) {
                    impl.CameraBridge bridge = controller.bridge;
                    impl.AutoFocusListener listener = controller.focusListener;
                    ((HashSet) bridge.listeners.set).remove(listener);
                    Completer previous = controller.pendingCallback;
                    if(previous != null) {
                        // A still-pending earlier request is failed before the new callback
                        // replaces it, so the earlier caller is not left waiting.
                        previous.setException(new errors.CameraException("Cancelled by another startFocusAndMetering()"));
                        controller.pendingCallback = null;
                    }
                    ((HashSet) controller.bridge.listeners.set).remove(null);
                    future = controller.resetFuture;
                    if(future != null) {
                        future.cancel(true);
                        controller.resetFuture = null;
                    }
                    controller.pendingCallback = callback;
                    empty = impl.FocusController.EMPTY_RECTANGLES;
                    MeteringRectangle[] rectangles = (MeteringRectangle[]) list0.toArray(empty);
                    MeteringRectangle[] rectangles1 = (MeteringRectangle[]) list1.toArray(empty);
                    MeteringRectangle[] rectangles2 = (MeteringRectangle[])list2.toArray(empty);
                    java.util.concurrent.ScheduledExecutorService scheduler = controller.scheduler;
                    impl.CameraBridge activeBridge = controller.bridge;
                    impl.AutoFocusListener staleListener = controller.focusListener;
                    ((HashSet) activeBridge.listeners.set).remove(staleListener);
                    future = controller.resetFuture;
                    if(future != null) {
                        future.cancel(true);
                        controller.resetFuture = null;
                    }
                    future = controller.timeoutFuture;
                    if(future != null) {
                        future.cancel(true);
                        controller.timeoutFuture = null;
                    }
                    controller.afRectangles = rectangles;
                    controller.aeRectangles = rectangles1;
                    controller.awbRectangles = rectangles2;
                    // With AF regions, an AF trigger of 1 (start) is submitted, along with an AE
                    // mode marked as required. Without AF regions, focus is marked skipped and no
                    // trigger is sent.
                    if(rectangles.length > 0) {
                        controller.focusRequested = true;
                        controller.skipped = false;
                        timestamp = activeBridge.currentTime();
                        // The trigger is sent only if the controller is still active.
                        if(controller.active) {
                            CaptureConfigBuilder builder = new CaptureConfigBuilder();
                            builder.templateType = controller.afMode;
                            builder.enabled = true;
                            MutableOptions mutableOptions = MutableOptions.create();
                            Integer integer = 1;
                            mutableOptions.set(options.RequestOptions.keyOf(CaptureRequest.CONTROL_AF_TRIGGER), integer);
                            integer2 = impl.CameraBridge.aeModeFor(controller.bridge.characteristics, 1);
                            OptionPriority priority = OptionPriority.HIGH_PRIORITY_REQUIRED;
                            mutableOptions.set(options.RequestOptions.keyOf(CaptureRequest.CONTROL_AE_MODE), priority, integer2);
                            builder.emit(new options.RequestOptions(21, ImmutableOptions.encode(mutableOptions)));
                            builder.add(new impl.NoOpAction());
                            controller.bridge.submit(Collections.singletonList(builder.build()));
                        }
                    }
                    else {
                        controller.focusRequested = false;
                        controller.skipped = true;
                        timestamp = activeBridge.currentTime();
                    }
                    // The attempt count restarts, and a fresh listener replaces the old one on
                    // every new request.
                    controller.focusAttempts = 0;
                    boolean timedOut = activeBridge.getAfMode(1) == 1 ? true : false;
                    impl.AutoFocusListener listener1 = new impl.AutoFocusListener(controller, timedOut, timestamp);
                    controller.focusListener = listener1;
                    activeBridge.addListener(listener1);
                    // Each request gets a new sequence number. Both scheduled tasks carry it,
                    // which ties them to the request that created them.
                    long sequence = controller.sequence + 1;
                    controller.sequence = sequence;
                    Runnable runnable = new impl.FocusTimeoutTask(controller, sequence, 0);
                    long timeout = 5000L;
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    // A 5000 ms timeout is always scheduled. The variant-1 task is scheduled only
                    // when action.a is positive, using it as a delay in milliseconds.
                    controller.timeoutFuture = scheduler.schedule(runnable, timeout, unit);
                    long delay = action.a;
                    if(delay > 0) {
                        controller.resetFuture = scheduler.schedule(new impl.FocusTimeoutTask(controller, sequence, 1), delay, unit);
                    }
                    break;
                }
                else {
                    callback.setException(new IllegalArgumentException("None of the specified AF/AE/AWB MeteringPoints is supported on this camera."));
                    break;
                }
            }
            case 17:
                ((plugin.channel.SurfaceListener)firstArg).delegate.onSurfacePrepared(((CameraCaptureSession)secondArg), ((Surface)thirdArg));
                break;
            default: {
                plugin.dispatch.RequestMonitor monitor = (plugin.dispatch.RequestMonitor) firstArg;
                impl.RequestListener listener = (impl.RequestListener) secondArg;
                com.google.common.util.concurrent.ListenableFuture future = (com.google.common.util.concurrent.ListenableFuture) thirdArg;
                monitor.getClass();
                // Default kind: logs, then removes the finished future from the monitor's request
                // list.
                Log.d("RequestMonitor", "RequestListener " + listener + " done " + monitor);
                ((List) monitor.requests).remove(future);
            }
        }
    }

    /**
     * Fixes kind 5: the same as kind 3, but sent through a session dispatcher.
     */
    public RequestTask(sessions.SessionDispatcher dispatcher, requests.Request request, Completer callback) {
        kind = 5;
        Map map = Collections.EMPTY_MAP;
        firstArg = dispatcher;
        secondArg = request;
        thirdArg = callback;
    }
    /**
     * General form. The caller must pair kind with arguments of the types run expects for that
     * kind.
     */
    public RequestTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        firstArg = arg1;
        secondArg = arg2;
        thirdArg = arg3;
    }
    /**
     * Fixes kind 9. Note that the list goes into thirdArg, not firstArg.
     */
    public RequestTask(List list, com.zalnevel.factory.factory_pad.BleScanBridge bridge, scan.ScanSession session) {
        kind = 9;
        thirdArg = list;
        firstArg = bridge;
        secondArg = session;
    }
}
