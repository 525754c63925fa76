/*
 * Starts a diagnostics export requested over a Flutter method channel. startExport checks the
 * summary, report JSON and event lines for size and format, and gathers the values to redact. It
 * then claims the ExportGuard and opens the system create-document picker for a .zip file. At most
 * one ExportSession is held at a time, in activeSession or finishingSession, and either one being
 * set turns new starts away with EXPORT_PENDING. cancelExport can end either session, and
 * finishSession makes sure a session's result is answered with an error at most once. Request
 * codes come from one process-wide counter that wraps.
 */
package com.zalnevel.factory.factory_pad;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.util.AbstractCollection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import guard.ExportGuard;
import io.flutter.plugin.common.MethodCall;
import predicates.TextPredicate;
import app.nfc.SensitiveDataRedactor;
import io.flutter.plugin.common.MethodChannel;
import java.util.Iterator;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DiagnosticsExporter {
   public final Activity activity;
   public final Handler handler;
   public final ExecutorService executor;
   public final ExportGuard exportGuard;
   /**
    * Request codes of sessions cancelled while still active, oldest first, because a LinkedHashSet
    * keeps insertion order for the trim in cancelExport.
    */
   public final LinkedHashSet cancelledRequestCodes;
   /**
    * The session waiting on the picker. startExport sets it, and it is cleared on cancel or when
    * the picker cannot be launched.
    */
   public ExportSession activeSession;
   /**
    * When non-null it blocks startExport. cancelExport can still target it, but only marks it
    * cancelled and answers it; it neither clears the field nor releases the guard.
    */
   public ExportSession finishingSession;
   public boolean disposed;
   /**
    * Static, so shared by every exporter. getAndUpdate returns the current value and stores the
    * next, so the first export uses 4916 and the second 4917.
    */
   public static final AtomicInteger NEXT_REQUEST_CODE = new AtomicInteger(4916);

   public DiagnosticsExporter(Activity activity) {
      this.activity = activity;
      this.handler = new Handler(Looper.getMainLooper());
      this.executor = Executors.newSingleThreadExecutor();
      this.exportGuard = new ExportGuard();
      this.cancelledRequestCodes = new LinkedHashSet();
   }

   // Reports an error to the session's caller only once.
   public static void finishSession(ExportSession session, String code, String message, Map details) {
      // finished is set before result.error runs, so a later call returns here even if that error
      // call throws.
      if (session.finished) {
         return;
      }
      session.finished = true;
      session.result.error(code, message, details);
   }

   /**
    * A null sessionId cancels whichever session exists, and a non-matching id is ignored. The
    * active session is chosen before the finishing one.
    */
   public final void cancelExport(String sessionId) {
      ExportSession session = this.activeSession;
      if (session == null) {
         session = this.finishingSession;
         if (session == null) {
            return;
         }
      }

      if (sessionId == null || sessionId.equals(session.sessionId)) {
         session.cancelled = true;
         // Only an active session holds the guard and a live request code, so only it is recorded
         // and detached here.
         if (this.activeSession == session) {
            this.cancelledRequestCodes.add(session.requestCode);

            // Remember at most 64 cancelled request codes.
            while (this.cancelledRequestCodes.size() > 64) {
               AbstractCollection codes = this.cancelledRequestCodes;
               // first() of the LinkedHashSet is the oldest entry. Because each call adds one
               // code, the set holds at most 65 here, so the loop drops a single code and leaves
               // 64.
               codes.remove(CollectionsKt.first(codes));
            }

            this.activeSession = null;
            // Releases by the session's own id so that a new startExport can claim the guard.
            this.exportGuard.release(session.sessionId);
         }

         // This runs for active and finishing sessions alike, and does nothing if the session's
         // result was already answered.
         finishSession(session, "EXPORT_CANCELLED", "\u8bca\u65ad\u62a5\u544a\u4fdd\u5b58\u5df2\u53d6\u6d88", null);
      }
   }

   /**
    * Every rejected path answers result with an error. On success the method returns without
    * answering, and result is kept in the new ExportSession for a later reply.
    */
   public final void startExport(String sessionId, MethodCall call, MethodChannel.Result result, List sensitiveValues) {
      if (this.disposed) {
         result.error("DISPOSED", "\u8bca\u65ad\u5de5\u5177\u5df2\u5173\u95ed", null);
         return;
      }
      // Any existing session, active or finishing, skips straight to the EXPORT_PENDING reply at
      // the end.
      if (this.activeSession == null && this.finishingSession == null) {
         // A missing argument becomes an empty string, so a missing reportJson later fails the
         // JSON parse with EXPORT_INVALID.
         String summary = (String) call.argument("summary");
         if (summary == null) {
            summary = "";
         }
         String reportJson = (String) call.argument("reportJson");
         if (reportJson == null) {
            reportJson = "";
         }
         String eventsJsonl = (String) call.argument("eventsJsonl");
         if (eventsJsonl == null) {
            eventsJsonl = "";
         }

         // The encoded export may not exceed 12 MiB.
         Charset charset = Charsets.UTF_8;
         byte[] summaryBytes = summary.getBytes(charset);
         long size = summaryBytes.length;
         byte[] reportBytes = reportJson.getBytes(charset);
         long combinedSize = size + reportBytes.length;
         byte[] eventBytes = eventsJsonl.getBytes(charset);
         // Sizes are UTF-8 byte counts summed as long. For example, a 5 MiB summary plus a 4 MiB
         // report plus 4 MiB of events makes 13 MiB, which is over 12582912 (12 × 1024 × 1024) and
         // is rejected; exactly 12 MiB passes.
         if (combinedSize + eventBytes.length > 12582912L) {
            result.error("EXPORT_TOO_LARGE", "\u8bca\u65ad\u8bb0\u5f55\u8d85\u8fc7 12 MiB\uff0c\u8bf7\u51cf\u5c11\u91c7\u96c6\u540e\u91cd\u8bd5", null);
            return;
         }

         // Mutable: the checks below add the secrets they find.
         Set sensitiveSet = CollectionsKt.toMutableSet(sensitiveValues);
         // The report and every event line must parse as JSON objects.
         try {
            // A report that is not a JSON object, the empty string included, throws here. Any
            // exception raised while collecting values also lands in the catch below.
            SensitiveDataRedactor.collectSensitiveValues(new JSONObject(reportJson), sensitiveSet);
            Sequence lines = StringsKt.lineSequence(eventsJsonl);
            TextPredicate linePredicate = new TextPredicate(1);
            // Lines matched by linePredicate are skipped, and each remaining line must be a
            // complete JSON object on its own.
            Sequence filteredLines = SequencesKt.filterNot(lines, linePredicate);
            Iterator iterator = filteredLines.iterator();
            while (iterator.hasNext()) {
               String line = (String) iterator.next();
               SensitiveDataRedactor.collectSensitiveValues(new JSONObject(line), sensitiveSet);
            }
         } catch (Exception e) {
            // Nothing has been claimed yet, so rejecting here leaves no state to undo.
            result.error("EXPORT_INVALID", "\u8bca\u65ad\u62a5\u544a\u683c\u5f0f\u65e0\u6548", null);
            return;
         }

         ExportGuard guard = this.exportGuard;
         // This is checked only after the payload passes. A blank id or one over 128 chars throws
         // to the caller instead of answering result.
         if (StringsKt.isBlank(sessionId) || sessionId.length() > 128) {
            throw new IllegalArgumentException("Failed requirement.");
         }
         // The guard is checked apart from the session fields, and a set pendingId refuses the
         // export before anything is claimed.
         if (guard.pendingId != null) {
            result.error("EXPORT_PENDING", "\u6b63\u5728\u4fdd\u5b58\u8bca\u65ad\u62a5\u544a", null);
            return;
         }
         // The guard is claimed before the session and the picker launch, so the catch below
         // always has a claim to release.
         guard.pendingId = sessionId;
         guard.locked = true;
         SequenceIncrementer incrementer = new SequenceIncrementer();
         // The previous counter value becomes the code. For example, 65534 is used as the code and
         // 4916 is stored for the next export.
         int requestCode = NEXT_REQUEST_CODE.getAndUpdate(incrementer);
         // The session gets a list of every value to redact, both those the caller supplied and
         // those collected from the JSON.
         List sensitiveList = CollectionsKt.toList(sensitiveSet);
         this.activeSession = new ExportSession(sessionId, requestCode, result, summary, reportJson, eventsJsonl, sensitiveList);

         String requestedName = (String) call.argument("fileName");
         String fileName = requestedName == null ? "" : requestedName;
         // Any character outside letters, digits, dot, underscore and hyphen becomes an
         // underscore, so "my report/ä" turns into the title "my_report__.zip". A null name gives
         // ".zip". Truncation comes before the suffix, so a title is at most 124 chars.
         Pattern pattern = Pattern.compile("[^A-Za-z0-9._-]");
         String sanitized = pattern.matcher(fileName).replaceAll("_");
         String truncated = StringsKt.take(sanitized, 120);
         String title = !truncated.endsWith(".zip") ? truncated.concat(".zip") : truncated;

         // The outcome of this CREATE_DOCUMENT request comes back through the activity's
         // onActivityResult with requestCode.
         Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
         intent.addCategory("android.intent.category.OPENABLE");
         intent.addFlags(262144);
         intent.setType("application/zip");
         intent.putExtra("android.intent.extra.TITLE", title);

         try {
            this.activity.startActivityForResult(intent, requestCode);
            return;
         } catch (Exception e) {
            // Undoes the session and guard claims so that a later export can start.
            this.activeSession = null;
            guard.release(sessionId);
            result.error("EXPORT_UNAVAILABLE", "\u65e0\u6cd5\u6253\u5f00\u4fdd\u5b58\u4f4d\u7f6e", null);
            return;
         }
      }
      // Reached only when a session already exists.
      result.error("EXPORT_PENDING", "\u6b63\u5728\u4fdd\u5b58\u8bca\u65ad\u62a5\u544a", null);
   }
}
