/*
 * Runs queued work for several callers as one Runnable. It writes the camera diagnostics export
 * archive, replies to Flutter after a PCR write once the session is released, and relays camera
 * capture callbacks. The four Object fields carry arguments whose types depend on kind, and run
 * casts them without checks. Each constructor call must therefore pass them in the order its
 * branch expects. The export branch does its file work on whatever executor runs it and posts the
 * outcome to the main handler as a ResultTask.
 */
package com.zalnevel.factory.factory_pad;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import predicates.TextPredicate;

import io.flutter.plugin.common.MethodChannel;


/**
 * Runnable that performs one of several deferred actions; {@link #kind} selects which one
 * and how the four arguments are interpreted.
 */
public final class ExportTask implements Runnable {
    /**
     * kind picks the branch. 0 writes the export archive. 1 and 2 reply after a PCR write
     * session is released. 3 to 5 forward camera capture callbacks. Any other value forwards an
     * error to a nested result callback.
     */
    public final int kind;
    /**
     * Arguments in constructor order; each case in run fixes the type that each one must have.
     */
    public final Object first, second, third, fourth;

    public ExportTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        final int i = this.kind;
        final Object fourthValue = this.fourth;
        final Object thirdValue = this.third;
        final Object secondValue = this.second;
        final Object firstValue = this.first;
        switch (i) {
            case 0:
                // Case 0 arguments are the export to write, its owning diagnostics, the URI chosen
                // in the picker and the redaction values.
                ExportResult exportResult = (ExportResult) firstValue;
                CameraDiagnostics cameraDiagnostics = (CameraDiagnostics) secondValue;
                Uri uri = (Uri) thirdValue;
                List list = (List) fourthValue;
                try {
                    // The report must parse as a JSON object; a parse failure lands in the outer
                    // catch and produces the failure reply.
                    String json = String.valueOf(CameraDiagnostics.redact(new JSONObject(exportResult.report), list));
                    String rawEvents = exportResult.events;
                    Sequence lines = StringsKt.lineSequence(rawEvents);
                    // Lines for which this predicate holds are dropped before the remaining lines
                    // are redacted.
                    TextPredicate lineFilter = new TextPredicate(1);
                    // Kept lines are joined with newlines and no prefix, suffix or limit (-1), so
                    // the result stays one JSON object per line.
                    final String events = SequencesKt.joinToString(SequencesKt.filterNot(lines, lineFilter), "\n", "", "", -1, "...", (Function1<String, CharSequence>) line -> {
                        // Each kept line must be a JSON object; it is redacted as the report is.
                        try {
                            return String.valueOf(CameraDiagnostics.redact(new JSONObject(line), list));
                        } catch (JSONException e) {
                            // Wrapped as unchecked because the lambda cannot throw JSONException;
                            // it still reaches the outer catch.
                            throw new IllegalArgumentException(e);
                        }
                    });
                    // Mode "wt" truncates any existing content, so a second export to the same
                    // document replaces the first.
                    OutputStream openOutputStream = cameraDiagnostics.activity.getContentResolver().openOutputStream(uri, "wt");
                    // The resolver may return null when the provider gives no stream; this is
                    // turned into a failure reply.
                    if (openOutputStream == null) {
                        throw new IllegalStateException();
                    }
                    // Avoids double buffering when the resolver already returned a buffered
                    // stream.
                    BufferedOutputStream bufferedOutputStream = openOutputStream instanceof BufferedOutputStream ? (BufferedOutputStream) openOutputStream : new BufferedOutputStream(openOutputStream, 8192);
                    final ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
                    try {
                        // The archive holds exactly these three entries, in this order.
                        Pair[] entries = new Pair[3];
                        // The summary is plain text, so it goes through LogRedactor instead of the
                        // JSON redaction used for the report and events.
                        String redact = LogRedactor.redact(exportResult.summary, list);
                        entries[0] = new Pair("summary.txt", redact);
                        entries[1] = new Pair("report.json", json);
                        entries[2] = new Pair("events.jsonl", events);
                        for (final Pair pair : (List<Pair>) CollectionsKt.listOf(entries)) {
                            String name = (String) pair.getFirst();
                            String content = (String) pair.getSecond();
                            zipOutputStream.putNextEntry(new ZipEntry(name));
                            // Each entry is encoded as UTF-8.
                            byte[] bytes = content.getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                            zipOutputStream.write(bytes);
                            zipOutputStream.closeEntry();
                        }
                    } catch (Throwable th) {
                        // Close the archive, keeping the original failure as the primary one
                        CloseableKt.closeFinally(zipOutputStream, th);
                        throw th;
                    }
                    // Closing the zip writes its central directory, and success is posted only
                    // after that.
                    zipOutputStream.close();
                    // ResultTask kind 1 is posted on success; the catch below posts kind 0.
                    cameraDiagnostics.mainHandler.post(new ResultTask(cameraDiagnostics, exportResult, 1));
                } catch (Throwable failure) {
                    cameraDiagnostics.mainHandler.post(new ResultTask(cameraDiagnostics, exportResult, 0));
                }
                return;
            case 1:
                // Case 1 replies with the fourth argument only if releaseSession accepts this
                // request; otherwise no reply is sent from here.
                Pcr532Session pcr532Session = (Pcr532Session) firstValue;
                PcrWriteRequest request = (PcrWriteRequest) secondValue;
                MethodChannel.Result resultCallback = (MethodChannel.Result) thirdValue;
                if (pcr532Session.releaseSession(request)) {
                    resultCallback.success(fourthValue);
                    return;
                }
                return;
            case 2:
                String code;
                String message;
                // Case 2 sends the error reply for a failed PCR write, again only if
                // releaseSession accepts the request.
                Pcr532Session pcr532Session2 = (Pcr532Session) firstValue;
                PcrWriteRequest request2 = (PcrWriteRequest) secondValue;
                MethodChannel.Result resultCallback2 = (MethodChannel.Result) thirdValue;
                Exception exc = (Exception) fourthValue;
                if (pcr532Session2.releaseSession(request2)) {
                    // Code and message each come from a DeviceException when that field is
                    // non-null. For example, a plain IOException gives code PCR_IO and the default
                    // message.
                    DeviceException deviceException = exc instanceof DeviceException ? (DeviceException) exc : null;
                    if (deviceException == null || (code = deviceException.code) == null) {
                        code = "PCR_IO";
                    }
                    DeviceException deviceException2 = exc instanceof DeviceException ? (DeviceException) exc : null;
                    if (deviceException2 == null || (message = deviceException2.message) == null) {
                        message = "外设读写中断，当前预约已保留";
                    }
                    resultCallback2.error(code, message, null);
                    return;
                }
                return;
            case 3:
                // Cases 3 to 5 cast the holder's callback and forward the session, the request and
                // the fourth argument unchanged.
                cameraimpl.CaptureCallbackHolder callbackHolder = (cameraimpl.CaptureCallbackHolder) firstValue;
                CameraCaptureSession cameraCaptureSession = (CameraCaptureSession) secondValue;
                CaptureRequest captureRequest = (CaptureRequest) thirdValue;
                TotalCaptureResult totalCaptureResult = (TotalCaptureResult) fourthValue;
                ((CameraCaptureSession.CaptureCallback) callbackHolder.callback).onCaptureCompleted(cameraCaptureSession, captureRequest, totalCaptureResult);
                return;
            case 4:
                cameraimpl.CaptureCallbackHolder callbackHolder2 = (cameraimpl.CaptureCallbackHolder) firstValue;
                CameraCaptureSession cameraCaptureSession2 = (CameraCaptureSession) secondValue;
                CaptureRequest captureRequest2 = (CaptureRequest) thirdValue;
                CaptureResult captureResult = (CaptureResult) fourthValue;
                ((CameraCaptureSession.CaptureCallback) callbackHolder2.callback).onCaptureProgressed(cameraCaptureSession2, captureRequest2, captureResult);
                return;
            case 5:
                cameraimpl.CaptureCallbackHolder callbackHolder3 = (cameraimpl.CaptureCallbackHolder) firstValue;
                CameraCaptureSession cameraCaptureSession3 = (CameraCaptureSession) secondValue;
                CaptureRequest captureRequest3 = (CaptureRequest) thirdValue;
                CaptureFailure captureFailure = (CaptureFailure) fourthValue;
                ((CameraCaptureSession.CaptureCallback) callbackHolder3.callback).onCaptureFailed(cameraCaptureSession3, captureRequest3, captureFailure);
                return;
            default:
                // In the default branch the second and third arguments are the error code and
                // message, and the fourth is passed on as the error details.
                MethodResultWrapper resultCallback3 = (MethodResultWrapper) firstValue;
                String errorCode = (String) secondValue;
                String errorMessage = (String) thirdValue;
                resultCallback3.methodResult.error(errorCode, errorMessage, fourthValue);
                return;
        }
    }
}
