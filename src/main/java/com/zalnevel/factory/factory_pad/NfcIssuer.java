/*
 * Connects a Flutter method channel to Android NFC reader mode so the app can write issue links to
 * tags and run test-card tools. startCapture claims reader mode under a capture id. startSession
 * then opens one timed session under that capture and keeps the channel result in it for a later
 * reply. Tag handling checks the tag family and records diagnostics stage by stage. Each I/O step
 * runs through withTechnology, which checks again after connecting that the session is still
 * active. Shared session state changes under lock, and endSession is the single gate that decides
 * which path may answer a session's result.
 */
package com.zalnevel.factory.factory_pad;

import android.app.Activity;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import plugin.dispatch.ChannelDispatcher;
import io.flutter.plugin.common.MethodChannel;
import dispatch.TechnologyCloser;
import io.flutter.embedding.engine.FlutterEngine;
import format.ByteHexFormatter;
import kotlin.jvm.functions.Function0;
import io.flutter.plugin.common.MethodCall;
import nfc.DiagnosticsFactory;
import app.nfc.ErrorThrower;
import kotlin.ResultKt;
import app.nfc.NfcUtils;
import kotlin.text.StringsKt;
import kotlin.text.Charsets;
import kotlin.Pair;

public final class NfcIssuer {
    public final Activity activity;
    /**
     * Null when the "nfc" system service is missing or is not an NfcManager; startCapture and
     * startSession then fail with NFC_UNSUPPORTED before touching the adapter.
     */
    public final NfcAdapter nfcAdapter;

    /**
     * Main-looper handler: startSession posts each session's timeout task here and endSession
     * removes it, so an ended session's timeout does not fire later.
     */
    public final Handler mainHandler;

    public final ExecutorService executor;

    /**
     * A separate single-thread queue that endSession uses to close a session's technology, so the
     * close is not queued behind tasks on executor.
     */
    public final ExecutorService closeExecutor;

    public final MethodChannel channel;
    /**
     * Guards activeSession, session.technology and the check-and-clear in endSession. Java
     * monitors are reentrant, so finishWithError can call endSession while it already holds this
     * lock.
     */
    public final Object lock;

    /**
     * Holds the current capture and issues, validates and releases session tickets; isActive
     * treats a session whose ticket the store no longer accepts as inactive.
     */
    public final CaptureState sessionStore;
    /**
     * Read together with foreground inside isActive; startCapture and startSession refuse to start
     * unless foreground is true and paused is false.
     */
    public boolean paused;
    public volatile boolean foreground;
    /**
     * At most one session is active at a time; startSession replaces it and endSession clears it,
     * both under lock.
     */
    public TagSession activeSession;

    public NfcIssuer(MainActivity activity, FlutterEngine engine) {
        this.activity = activity;
        this.channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "factory_pad/nfc_issuer");
        // getSystemService may return null or another type; the instanceof check turns both cases
        // into a null adapter instead of a cast failure.
        Object systemService = activity.getSystemService("nfc");
        NfcManager nfcManager = systemService instanceof NfcManager ? (NfcManager)systemService : null;
        this.nfcAdapter = nfcManager != null ? nfcManager.getDefaultAdapter() : null;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.executor = Executors.newSingleThreadExecutor();
        this.closeExecutor = Executors.newSingleThreadExecutor();
        this.lock = new Object();
        this.sessionStore = new CaptureState();
        // The handler is installed last, so any dispatched call sees every field already
        // initialized.
        this.channel.setMethodCallHandler(new ChannelDispatcher(11, this));
    }

    // Bit 8 of the mask means "no capture id given".
    public static void failSessionDefaulted(NfcIssuer issuer, String code, String message, String captureId, int mask) {
        // Worked masks: 12 & 8 = 8, so captureId becomes null and, with sessionId also null, any
        // active session is failed; 4 & 8 = 0, so captureId is kept and only a session under that
        // capture is failed.
        issuer.failSession(code, message, null, (mask & 8) != 0 ? null : captureId);
    }

    /**
     * A missing argument becomes "" and so fails the pattern; only exactly 32 lowercase hex digits
     * pass, so an id with uppercase letters or of length 31 is rejected with NFC_BAD_ARGUMENT.
     */
    public static String parseCaptureId(MethodCall call) throws DiagnosticException {
        String captureId = (String)call.argument("captureId");
        if(captureId == null) {
            captureId = "";
        }
        Pattern pattern = Pattern.compile("[a-f0-9]{32}");
        if(!pattern.matcher(captureId).matches()) {
            throw new DiagnosticException("NFC_BAD_ARGUMENT", "前台 NFC 占用标识不正确");
        }
        return captureId;
    }

    /**
     * A single record with TNF 0 (TNF_EMPTY) and empty type, id and payload; snapshot reports a
     * tag holding this message as both isEmpty and singleEmptyRecord.
     */
    public static NdefMessage emptyNdefMessage() {
        return new NdefMessage(new NdefRecord[]{new NdefRecord((short)0, new byte[0], new byte[0], new byte[0])});
    }

    /**
     * Only the URI is validated here; the path must end in exactly 32 lowercase hex digits, and
     * any prefix, suffix or uppercase digit fails.
     */
    public static WriteRequest parseIssueRequest(MethodCall call) throws DiagnosticException {
        String uri = (String)call.argument("uri");
        String value = uri == null ? "" : uri;
        Pattern pattern = Pattern.compile("https://applink\\.acme\\.example/nfc/[0-9a-f]{32}");
        if(!pattern.matcher(value).matches()) {
            throw new DiagnosticException("NFC_BAD_ARGUMENT", "发行链接格式不正确");
        }
        // No expected tag id or fingerprint is required, allowOverwrite is false, and the last
        // flag is true, unlike parseWriteRequest, which passes false.
        return new WriteRequest("", "", value, false, true);
    }

    /**
     * A no-op when the session has no diagnostics, so callers can mark a failure reason without a
     * null check.
     */
    public static void failDiagnostics(TagSession session, String reason) {
        NfcIssuerDiagnostics diagnostics = session.diagnostics;
        session.diagnostics = diagnostics != null ? diagnostics.failed(reason) : null;
    }

    /**
     * Builds an immutable view of what the tag holds. It collects per-record info, the URIs found,
     * an emptiness flag, a fingerprint of the raw message bytes, the usable capacity and the
     * writable flag. A null message, as returned for an initialized but empty tag, is treated as
     * zero records.
     */
    public static TagSnapshot snapshot(Tag tag, TagType tagType, Ndef ndef, NdefMessage message) {
        NdefRecord[] records;
        if(message != null) {
            records = message.getRecords();
        }
        else {
            records = null;
        }
        // Guards both a null message and a null record array, so the loops below always have an
        // array to walk.
        if(records == null) {
            records = new NdefRecord[0];
        }
        ArrayList<NdefRecordInfo> recordInfos = new ArrayList<>(records.length);
        for(NdefRecord record : records) {
            // Android application records carry a package name instead of a URI.
            boolean isAppRecord = record.getTnf() == 4
                    && Arrays.equals(record.getType(), "android.com:pkg".getBytes(Charsets.US_ASCII));
            short tnf = record.getTnf();
            String type = new String(record.getType(), Charsets.US_ASCII);
            int idLength = record.getId().length;
            String uri = null;
            // App records are never passed to toUri, so their package name shows up only in
            // packageName; for other records toUri returns null unless the record maps to a URI,
            // and then uri stays null.
            if(!isAppRecord) {
                Uri parsedUri = record.toUri();
                if(parsedUri != null) {
                    uri = parsedUri.toString();
                }
            }
            String packageName = isAppRecord ? new String(record.getPayload(), Charsets.UTF_8) : null;
            recordInfos.add(new NdefRecordInfo(tnf, type, idLength, uri, packageName));
        }
        // Only records that produced a URI are listed, so uris can be shorter than recordInfos.
        ArrayList<String> uris = new ArrayList<>();
        for(NdefRecordInfo info : recordInfos) {
            String uri = info.uri;
            if(uri != null) {
                uris.add(uri);
            }
        }
        // Starts true and stays true for zero records; one record with any non-zero TNF or any
        // non-empty type, id or payload clears it.
        boolean allEmpty = true;
        for(NdefRecord record : records) {
            if(record.getTnf() != 0 || record.getType().length != 0 || record.getId().length != 0
                    || record.getPayload().length != 0) {
                allEmpty = false;
                break;
            }
        }
        String tagId = ArraysKt.joinToString(tag.getId(), "", "", "", -1, "...", new ByteHexFormatter(6));
        String typeName = tagType.name;
        int maxSize = ndef.getMaxSize();
        int capacity = tagType.userMemory;
        // The smaller of the NDEF max size and the type's userMemory; for example maxSize 1000
        // with userMemory 700 gives 700.
        int usableSize = maxSize > capacity ? capacity : maxSize;
        boolean writable = ndef.isWritable();
        byte[] bytes;
        // With no message the fingerprint is the hash of an empty array, so all empty tags share
        // one fingerprint.
        if(message == null || (bytes = message.toByteArray()) == null) {
            bytes = new byte[0];
        }
        String fingerprint = NfcUtils.sha256Hex(bytes);
        ReadbackRecord readbackRecord = NfcUtils.parseUrlRecord(recordInfos);
        ArrayList<NdefRecordHeader> headers = null;
        NdefRecord[] messageRecords;
        // Headers are built only when a message exists; with a null message headers stays null and
        // singleEmptyRecord ends up false.
        if(message != null && (messageRecords = message.getRecords()) != null) {
            headers = new ArrayList<>(messageRecords.length);
            for(NdefRecord record : messageRecords) {
                headers.add(new NdefRecordHeader(record.getTnf(), record.getType().length, record.getId().length,
                        record.getPayload().length));
            }
        }
        // Unlike allEmpty, this needs exactly one record: zero records gives false here but true
        // for allEmpty.
        NdefRecordHeader singleHeader = headers != null && headers.size() == 1 ? headers.get(0) : null;
        boolean singleEmptyRecord = singleHeader != null && singleHeader.tnf == 0 && singleHeader.typeSize == 0
                && singleHeader.idSize == 0 && singleHeader.payloadSize == 0;
        return new TagSnapshot(tagId, typeName, usableSize, writable, uris, allEmpty, fingerprint, readbackRecord,
                recordInfos, singleEmptyRecord);
    }

    /**
     * Flattens a session's inspection result into the channel reply map. When snapshot is null,
     * actualNdefRead is false, uris and records are empty lists, and maxSize, writable, isEmpty
     * and fingerprint are null.
     */
    public static Map buildSessionDetails(TagSession session, String tagId, String tagType, Integer classicSize, TagSnapshot snapshot,
            boolean hasNdef, boolean formatable, boolean requiresRetap, boolean formatAttempted) {
        Pair sessionEntry = new Pair("sessionId", session.key.sessionId);
        Pair tagIdEntry = new Pair("tagId", tagId);
        Pair typeEntry = new Pair("type", tagType);
        Pair classicSizeEntry = new Pair("classicSize", classicSize);
        Pair hasNdefEntry = new Pair("hasNdef", hasNdef);
        Pair formatableEntry = new Pair("formatable", formatable);
        Pair ndefReadEntry = new Pair("actualNdefRead", snapshot != null);
        Pair maxSizeEntry = new Pair("maxSize", snapshot != null ? Integer.valueOf(snapshot.maxSize) : null);
        Pair writableEntry = new Pair("writable", snapshot != null ? Boolean.valueOf(snapshot.writable) : null);
        Object records = CollectionsKt.emptyList();
        Pair urisEntry = new Pair("uris", snapshot != null ? snapshot.uris : records);
        if(snapshot != null) {
            ArrayList recordInfos = snapshot.records;
            ArrayList recordMaps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(recordInfos, 10));
            // index is incremented before use, so records are numbered from 1; the second record
            // is passed 2.
            int index = 0;
            for(Object info : recordInfos) {
                index++;
                recordMaps.add(((NdefRecordInfo)info).toMap(index));
            }
            records = recordMaps;
        }
        Pair recordsEntry = new Pair("records", records);
        Pair isEmptyEntry = new Pair("isEmpty", snapshot != null ? Boolean.valueOf(snapshot.isEmpty) : null);
        Pair fingerprintEntry = new Pair("fingerprint", snapshot != null ? snapshot.fingerprint : null);
        Pair requiresRetapEntry = new Pair("requiresRetap", requiresRetap);
        Pair formatAttemptedEntry = new Pair("formatAttempted", formatAttempted);
        // Kotlin's mapOf keeps insertion order, so the reply keys come out in the order listed.
        return MapsKt.mapOf(new Pair[]{sessionEntry, tagIdEntry, typeEntry, classicSizeEntry, hasNdefEntry,
                formatableEntry, ndefReadEntry, maxSizeEntry, writableEntry, urisEntry, recordsEntry, isEmptyEntry,
                fingerprintEntry, requiresRetapEntry, formatAttemptedEntry});
    }

    /**
     * The requirements depend on the kind. CLEAR and FORMAT need confirmed. Every kind needs a
     * well-formed expected tag id. CLEAR also needs a 64-digit fingerprint. FORMAT and
     * VERIFY_FORMAT also need a whole classic size of 1024 or 4096.
     */
    public static ToolRequest parseToolRequest(MethodCall call, ToolKind kind) throws DiagnosticException {
        // Only a real Boolean TRUE counts; a missing value or the string "true" leaves confirmed
        // false.
        boolean confirmed = Objects.equals(call.argument("confirmed"), Boolean.TRUE);
        if(SetsKt.setOf(new ToolKind[]{ToolKind.CLEAR, ToolKind.FORMAT}).contains(kind) && !confirmed) {
            throw new DiagnosticException("NFC_TOOL_CONFIRM_REQUIRED", "请明确确认后再操作这张测试卡");
        }
        String expectedTagId = (String)call.argument("expectedTagId");
        if(expectedTagId == null) {
            expectedTagId = "";
        }
        String expectedFingerprint = (String)call.argument("expectedFingerprint");
        if(expectedFingerprint == null) {
            expectedFingerprint = "";
        }
        Number expectedSize = (Number)call.argument("expectedClassicSize");
        // intValue truncates, so 1024.7 becomes 1024 here; the whole-number check below catches
        // that case.
        Integer classicSize = expectedSize != null ? Integer.valueOf(expectedSize.intValue()) : null;
        // 8 or 14 uppercase hex digits, the length of a 4- or 7-byte UID at two digits per byte;
        // lowercase input is rejected.
        Pattern tagIdPattern = Pattern.compile("(?:[0-9A-F]{8}|[0-9A-F]{14})");
        validation: {
            if(tagIdPattern.matcher(expectedTagId).matches()) {
                if(kind == ToolKind.CLEAR) {
                    Pattern fingerprintPattern = Pattern.compile("[a-f0-9]{64}");
                    if(!fingerprintPattern.matcher(expectedFingerprint).matches()) {
                        break validation;
                    }
                }
                if(SetsKt.setOf(new ToolKind[]{ToolKind.FORMAT, ToolKind.VERIFY_FORMAT}).contains(kind)) {
                    if(!CollectionsKt.contains(SetsKt.setOf(new Integer[]{1024, 4096}), classicSize)) {
                        break validation;
                    }
                    // The size must be a whole number, not a truncated fraction.
                    Double requestedSize = expectedSize != null ? Double.valueOf(expectedSize.doubleValue()) : null;
                    Double truncatedSize = classicSize != null ? Double.valueOf(classicSize.intValue()) : null;
                    // Worked case: expectedClassicSize 1024.5 gives classicSize 1024, which passes
                    // the set check, but 1024.5 != 1024.0, so it breaks out to the error; 1024
                    // gives equal doubles and passes.
                    if(requestedSize == null ? truncatedSize != null
                            : truncatedSize == null || requestedSize.doubleValue() != truncatedSize.doubleValue()) {
                        break validation;
                    }
                }
                return new ToolRequest(kind, confirmed, expectedTagId, expectedFingerprint, classicSize);
            }
        }
        // Every failed check leads here, so callers get one generic message whichever field was
        // wrong.
        throw new DiagnosticException("NFC_BAD_ARGUMENT", "请先检查测试卡，再操作同一张卡");
    }

    /**
     * All three fields must match their patterns, or the call fails with one generic error: a 4-
     * or 7-byte uppercase hex tag id, a 64-digit lowercase fingerprint and a 32-hex issue link.
     * allowOverwrite is true only for a real Boolean TRUE.
     */
    public static WriteRequest parseWriteRequest(MethodCall call) throws DiagnosticException {
        String expectedTagId = (String)call.argument("expectedTagId");
        if(expectedTagId == null) {
            expectedTagId = "";
        }
        String expectedFingerprint = (String)call.argument("expectedFingerprint");
        if(expectedFingerprint == null) {
            expectedFingerprint = "";
        }
        String uri = (String)call.argument("uri");
        if(uri == null) {
            uri = "";
        }
        Pattern tagIdPattern = Pattern.compile("(?:[0-9A-F]{8}|[0-9A-F]{14})");
        if(tagIdPattern.matcher(expectedTagId).matches()) {
            Pattern fingerprintPattern = Pattern.compile("[a-f0-9]{64}");
            if(fingerprintPattern.matcher(expectedFingerprint).matches()) {
                Pattern uriPattern = Pattern.compile("https://applink\\.acme\\.example/nfc/[0-9a-f]{32}");
                if(uriPattern.matcher(uri).matches()) {
                    return new WriteRequest(expectedTagId, expectedFingerprint, uri,
                            Objects.equals(call.argument("allowOverwrite"), Boolean.TRUE), false);
                }
            }
        }
        throw new DiagnosticException("NFC_BAD_ARGUMENT", "请先检查卡片后再写入发行链接");
    }

    /**
     * Fails the active session only if it matches both filters; a null sessionId or captureId
     * means that filter is skipped. With no active session or a mismatch this returns without
     * effect.
     */
    public final void failSession(String code, String message, String sessionId, String captureId) {
        TagSession session;
        synchronized(this.lock) {
            session = this.activeSession;
            if(session == null || sessionId != null && !session.key.sessionId.equals(sessionId)
                    || captureId != null && !session.key.capture.captureId.equals(captureId)) {
                session = null;
            }
        }
        if(session == null) {
            return;
        }
        // Runs outside the lock; if another thread ends the session first, endSession inside
        // finishWithError returns false and no second reply is sent.
        this.finishWithError(session, new DiagnosticException(code, message));
    }

    /**
     * Validates the capture id and the environment, then enables reader mode with a callback bound
     * to a new capture. The result is answered directly here, unlike startSession.
     */
    public final void startCapture(MethodCall call, MethodChannel.Result result) throws DiagnosticException {
        String captureId = NfcIssuer.parseCaptureId(call);
        if(this.paused || !this.foreground) {
            throw new DiagnosticException("NFC_BACKGROUND", "请在发卡页面前台操作");
        }
        NfcAdapter adapter = this.nfcAdapter;
        if(adapter == null) {
            throw new DiagnosticException("NFC_UNSUPPORTED", "这台设备没有 NFC 功能");
        }
        if(!adapter.isEnabled()) {
            throw new DiagnosticException("NFC_DISABLED", "请先打开手机 NFC");
        }
        CaptureId current = this.sessionStore.currentCapture();
        // The same capture id as the current capture is answered as captured again, without
        // cancelling sessions or calling enableReaderMode again.
        if(Objects.equals(current != null ? current.captureId : null, captureId)) {
            result.success(MapsKt.mapOf(new Pair[]{new Pair("captureId", captureId), new Pair("captured", Boolean.TRUE)}));
            return;
        }
        // Mask 12 clears the captureId filter, so any active session, under any capture, is
        // cancelled before the new capture replaces the old one.
        NfcIssuer.failSessionDefaulted(this, "NFC_CANCELLED", "原发卡页面的读写已取消", null, 12);
        CaptureId capture = this.sessionStore.newCapture(captureId);
        try {
            Activity hostActivity = this.activity;
            NfcReaderCallback readerCallback = new NfcReaderCallback(this, capture);
            Bundle extras = new Bundle();
            // The reader-mode presence-check delay, in milliseconds.
            extras.putInt("presence", 250);
            // NFC-A/B/F/V polling without platform sounds.
            adapter.enableReaderMode(hostActivity, readerCallback, 271, extras);
        }
        catch(Exception e) {
            // The new capture is stopped first so no capture stays registered without reader mode;
            // the error is then raised to the caller.
            this.stopCaptureWithError(captureId, "NFC_BACKGROUND", "无法开启前台 NFC 占用，请重新进入发卡页面");
            throw new DiagnosticException("NFC_BACKGROUND", "无法开启前台 NFC 占用，请重新进入发卡页面");
        }
        result.success(MapsKt.mapOf(new Pair[]{new Pair("captureId", captureId), new Pair("captured", Boolean.TRUE)}));
    }

    /**
     * Runs one blocking action on a connected technology. The technology is registered on the
     * session under lock before connect, so endSession can close it from another thread. The
     * session is checked again after connect, so a cancel during a slow connect stops before any
     * tag I/O.
     */
    public final Object withTechnology(TagSession session, TagTechnology technology, String stage, Function0 action) throws DiagnosticException, IOException {
        synchronized(this.lock) {
            this.ensureActive(session);
            session.technology = technology;
        }
        try {
            NfcIssuerDiagnostics diagnostics = session.diagnostics;
            // Records the stage before connecting, so a connect failure is reported against that
            // stage.
            session.diagnostics = diagnostics != null ? diagnostics.atStage(stage) : null;
            technology.connect();
            this.ensureActive(session);
            return action.invoke();
        }
        finally {
            // Close failures are wrapped and discarded, so they never replace the action's own
            // result or exception.
            try {
                technology.close();
            }
            catch(Throwable e) {
                ResultKt.createFailure(e);
            }
            synchronized(this.lock) {
                // Cleared only if the session still points at this technology, so a newer
                // technology set by a later step is not wiped.
                if(session.technology == technology) {
                    session.technology = null;
                }
            }
        }
    }

    /**
     * Callers use this before and after each blocking step, so a session that was cancelled, timed
     * out or backgrounded stops with NFC_CANCELLED.
     */
    public final void ensureActive(TagSession session) throws DiagnosticException {
        if(!this.isActive(session)) {
            throw new DiagnosticException("NFC_CANCELLED", "读写会话已取消，请重新检查卡片");
        }
    }

    /**
     * Sends the session's error reply at most once, because endSession must accept the session
     * first. Tool sessions get a five-entry payload built under lock, and other sessions get a
     * three-entry payload. Cancel, timeout and background errors mark the diagnostics failed at
     * stage "session".
     */
    public final void finishWithError(TagSession session, DiagnosticException error) {
        ToolRequest toolRequest = session.toolRequest;
        Map diagnostic = null;
        if(toolRequest != null) {
            DiagnosticException reported;
            Map payload;
            synchronized(this.lock) {
                boolean formatAttempted = session.formatAttempted;
                boolean sessionEnded = SetsKt.setOf(new String[]{"NFC_CANCELLED", "NFC_TIMEOUT", "NFC_BACKGROUND"})
                        .contains(error.code);
                // A tool error after a format attempt, unless the session was cancelled, timed out
                // or backgrounded, is reported as NFC_TOOL_FORMAT_UNKNOWN. Example:
                // formatAttempted with NFC_TAG_UNSUPPORTED gives NFC_TOOL_FORMAT_UNKNOWN, while
                // NFC_TIMEOUT stays NFC_TIMEOUT.
                if(formatAttempted && !sessionEnded) {
                    reported = new DiagnosticException("NFC_TOOL_FORMAT_UNKNOWN", "初始化结果尚未验证，请移开后再次碰同一张卡检查；不要再次初始化");
                }
                else {
                    reported = error;
                }
                String reason;
                // The reason is picked from the original error code, not the reported one; any
                // code outside the three session-end codes maps to POLICY_REJECTED.
                switch(error.code) {
                    case "NFC_TIMEOUT":
                        reason = "SESSION_TIMEOUT";
                        break;
                    case "NFC_CANCELLED":
                        reason = "SESSION_CANCELLED";
                        break;
                    case "NFC_BACKGROUND":
                        reason = "BACKGROUND";
                        break;
                    default:
                        reason = "POLICY_REJECTED";
                }
                NfcIssuerDiagnostics diagnostics = session.diagnostics;
                // Session-end codes mark the diagnostics failed with the reason at stage
                // "session"; other errors keep the diagnostics as they were. With no diagnostics
                // the entry is null.
                Map diagnosticMap = diagnostics != null
                        ? (sessionEnded ? diagnostics.failed(reason).atStage("session") : diagnostics).toMap(reason) : diagnostic;
                Pair[] entries = new Pair[5];
                SessionTicket ticket = session.key;
                entries[0] = new Pair("sessionId", ticket.sessionId);
                entries[1] = new Pair("captureId", ticket.capture.captureId);
                entries[2] = new Pair("diagnostic", diagnosticMap);
                entries[3] = new Pair("formatAttempted", formatAttempted);
                // requiresRetap equals formatAttempted, so a tool session that attempted a format
                // always asks for a re-tap.
                entries[4] = new Pair("requiresRetap", formatAttempted);
                payload = MapsKt.mapOf(entries);
                // Decided inside the lock, so the payload and the decision to reply describe the
                // same state; losing the race returns with no reply.
                if(!this.endSession(session)) {
                    return;
                }
            }
            // The reply is sent after the lock is released.
            session.result.error(reported.code, reported.message, payload);
            return;
        }
        String reason;
        switch(error.code) {
            case "NFC_TIMEOUT":
                reason = "SESSION_TIMEOUT";
                break;
            case "NFC_CANCELLED":
                reason = "SESSION_CANCELLED";
                break;
            case "NFC_BACKGROUND":
                reason = "BACKGROUND";
                break;
            default:
                reason = "POLICY_REJECTED";
        }
        NfcIssuerDiagnostics diagnostics = session.diagnostics;
        if(diagnostics != null) {
            // Same reason mapping as the tool branch; diagnostic stays null when the session has
            // no diagnostics.
            diagnostic = (SetsKt.setOf(new String[]{"NFC_CANCELLED", "NFC_TIMEOUT", "NFC_BACKGROUND"}).contains(error.code)
                    ? diagnostics.failed(reason).atStage("session") : diagnostics).toMap(reason);
        }
        // If the session was already ended or replaced, this returns without answering, so the
        // result is never answered twice.
        if(!this.endSession(session)) {
            return;
        }
        MethodChannel.Result reply = session.result;
        Pair[] entries = new Pair[3];
        SessionTicket ticket = session.key;
        entries[0] = new Pair("sessionId", ticket.sessionId);
        entries[1] = new Pair("captureId", ticket.capture.captureId);
        entries[2] = new Pair("diagnostic", diagnostic);
        reply.error(error.code, error.message, MapsKt.mapOf(entries));
    }

    /**
     * Requires NFC-A. It reads the version response through withTechnology at stage "connect" and
     * maps the response to a supported type. Each failure sets a reason in diagnostics before it
     * throws NFC_TAG_UNSUPPORTED.
     */
    public final TagType detectNtag(TagSession session, Tag tag) throws TagLostException, DiagnosticException {
        NfcIssuerDiagnostics diagnostics = session.diagnostics;
        NfcIssuerDiagnostics updated = null;
        session.diagnostics = diagnostics != null ? diagnostics.atStage("technology") : null;
        NfcA nfcA = NfcA.get(tag);
        if(nfcA == null) {
            NfcIssuer.failDiagnostics(session, "TECHNOLOGY_UNAVAILABLE");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "本次碰卡未识别到所需 NFC-A 技术");
        }
        byte[] version;
        try {
            version = (byte[])this.withTechnology(session, nfcA, "connect", new NfcVersionTask(nfcA, this, session));
        }
        catch(TagLostException e) {
            throw e;
        }
        catch(IOException e) {
            // A cancelled session is reported as a cancellation rather than an I/O failure.
            this.ensureActive(session);
            NfcIssuerDiagnostics current = session.diagnostics;
            // If the stage is still "connect" the failure is counted as a connect error; any other
            // stage is counted as a version-read error.
            NfcIssuer.failDiagnostics(session, Objects.equals(current != null ? current.stage : null, "connect") ? "CONNECT_IO" : "GET_VERSION_IO");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "未取得卡片型号信息，请保持贴近后重新检查");
        }
        TagType tagType = NfcUtils.detectNtagType(version);
        NfcIssuerDiagnostics current = session.diagnostics;
        if(current != null) {
            int length = version.length;
            String model = tagType != null ? tagType.name : null;
            Set supportedModels = NfcIssuerDiagnostics.NTAG_FAMILIES;
            // A model is recorded only if it is in NTAG_FAMILIES. Diagnostics are updated
            // before the null check below, so a mismatch still records the response length.
            updated = NfcIssuerDiagnostics.copy(current, "get_version", null,
                    model != null && supportedModels.contains(model) ? model : null,
                    CollectionsKt.contains(supportedModels, model) ? "matched" : "not_matched", length, null, 4479);
        }
        session.diagnostics = updated;
        // Without diagnostics, updated stays null and failDiagnostics does nothing; the exception
        // is still thrown.
        if(tagType == null) {
            NfcIssuer.failDiagnostics(session, "VERSION_RESPONSE_MISMATCH");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片版本响应不在内部发卡支持范围");
        }
        return tagType;
    }

    /**
     * Accepts only MIFARE Classic type 0 (TYPE_CLASSIC), 1K or 4K, with a 4- or 7-byte UID and
     * Classic NDEF. The checks run in stage order technology, uid, ndef_connect. Each rejection
     * records its reason before it throws.
     */
    public final TagType detectClassic(TagSession session, Tag tag, Ndef ndef) throws DiagnosticException {
        this.ensureActive(session);
        NfcIssuerDiagnostics diagnostics = session.diagnostics;
        session.diagnostics = diagnostics != null ? diagnostics.atStage("technology") : null;
        MifareClassic classic = MifareClassic.get(tag);
        if(classic == null) {
            NfcIssuer.failDiagnostics(session, "TECHNOLOGY_UNAVAILABLE");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "本次碰卡未能识别 MIFARE Classic 技术");
        }
        if(classic.getType() != 0 || !SetsKt.setOf(new Integer[]{1024, 4096}).contains(classic.getSize())) {
            NfcIssuer.failDiagnostics(session, "CLASSIC_TYPE_UNSUPPORTED");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "当前仅支持 MIFARE Classic（M1）1K/4K");
        }
        NfcIssuerDiagnostics uidDiagnostics = session.diagnostics;
        session.diagnostics = uidDiagnostics != null ? uidDiagnostics.atStage("uid") : null;
        if(!SetsKt.setOf(new Integer[]{4, 7}).contains(tag.getId().length)) {
            NfcIssuer.failDiagnostics(session, "UID_LENGTH_UNSUPPORTED");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "M1 卡 UID 长度不符合支持范围");
        }
        NfcIssuerDiagnostics connectDiagnostics = session.diagnostics;
        session.diagnostics = connectDiagnostics != null ? connectDiagnostics.atStage("ndef_connect") : null;
        // A null Ndef and an Ndef of another type both fail here, so an unformatted Classic card
        // is refused as CLASSIC_NDEF_REQUIRED.
        if(ndef == null || !Objects.equals(ndef.getType(), "com.nxp.ndef.mifareclassic")) {
            NfcIssuer.failDiagnostics(session, "CLASSIC_NDEF_REQUIRED");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "请使用已格式化为标准 NDEF 的 M1 卡");
        }
        int type = classic.getType();
        int size = classic.getSize();
        int uidLength = tag.getId().length;
        int maxSize = ndef.getMaxSize();
        TagType tagType;
        // Type, size and UID length already passed above, so here only maxSize decides: it must be
        // in 1..size. For example, size 1024 with maxSize 0 or 1100 fails as
        // CLASSIC_CAPACITY_INVALID.
        if(type == 0 && SetsKt.setOf(new Integer[]{1024, 4096}).contains(size)
                && SetsKt.setOf(new Integer[]{4, 7}).contains(uidLength) && maxSize > 0 && maxSize <= size) {
            tagType = new TagType("MIFARE_CLASSIC", size);
        }
        else {
            tagType = null;
        }
        if(tagType == null) {
            NfcIssuer.failDiagnostics(session, "CLASSIC_CAPACITY_INVALID");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "M1 卡的 NDEF 容量不符合发行要求");
        }
        // Checked once more before the result is recorded, so a session cancelled during detection
        // is not marked as matched.
        this.ensureActive(session);
        NfcIssuerDiagnostics current = session.diagnostics;
        session.diagnostics = current != null
                ? NfcIssuerDiagnostics.copy(current, "technology", null, "MIFARE_CLASSIC", "matched", null, null, 6463) : null;
        return tagType;
    }

    /**
     * Picks the Classic or NTAG path, requires NDEF, then runs the write task over the connected
     * Ndef. Diagnostics are created twice: first from the tech list and UID length, then again
     * with the NDEF details, at stage "technology".
     */
    public final Map readOrWriteTag(TagSession session, Tag tag) throws DiagnosticException, IOException {
        this.ensureActive(session);
        String[] techList = tag.getTechList();
        session.diagnostics = DiagnosticsFactory.create(ArraysKt.toList(techList), tag.getId().length, null, null, null, null);
        Ndef ndef = Ndef.get(tag);
        List techs = ArraysKt.toList(tag.getTechList());
        int uidLength = tag.getId().length;
        session.diagnostics = DiagnosticsFactory.create(techs, uidLength, ndef != null ? ndef.getType() : null,
                ndef != null ? Integer.valueOf(ndef.getMaxSize()) : null,
                ndef != null ? Boolean.valueOf(ndef.isWritable()) : null, ndef != null).atStage("technology");
        this.ensureActive(session);
        TagType tagType;
        // The Classic tech list entry decides the path; any card listing it goes through
        // detectClassic even without NDEF.
        if(ArraysKt.contains(tag.getTechList(), MifareClassic.class.getName())) {
            tagType = this.detectClassic(session, tag, ndef);
        }
        else {
            // Classic-type NDEF without Classic tech is refused here rather than being tried as an
            // NTAG.
            if(Objects.equals(ndef != null ? ndef.getType() : null, "com.nxp.ndef.mifareclassic")) {
                NfcIssuer.failDiagnostics(session, "TECHNOLOGY_UNAVAILABLE");
                throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "本次碰卡未识别到所需 MIFARE Classic 技术");
            }
            NfcIssuerDiagnostics diagnostics = session.diagnostics;
            // A non-null knownOther in the diagnostics stops the NTAG path before the UID check.
            if((diagnostics != null ? diagnostics.knownOther : null) != null) {
                NfcIssuer.failDiagnostics(session, "OTHER_CARD_TYPE");
                throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片使用其他未支持技术，请使用支持的 NTAG 或标准 NDEF M1 卡");
            }
            NfcIssuerDiagnostics uidDiagnostics = session.diagnostics;
            session.diagnostics = uidDiagnostics != null ? uidDiagnostics.atStage("uid") : null;
            // The NTAG path accepts only 7-byte UIDs, unlike the Classic path, which also accepts
            // 4 bytes.
            if(tag.getId().length != 7) {
                NfcIssuer.failDiagnostics(session, "UID_LENGTH_UNSUPPORTED");
                throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片 UID 长度不符合内部发卡支持范围");
            }
            tagType = this.detectNtag(session, tag);
        }
        NfcIssuerDiagnostics connectDiagnostics = session.diagnostics;
        session.diagnostics = connectDiagnostics != null ? connectDiagnostics.atStage("ndef_connect") : null;
        // Checked after type detection, so the reported failure reflects the card type first and a
        // missing NDEF second.
        if(ndef == null) {
            NfcIssuer.failDiagnostics(session, "NDEF_UNAVAILABLE");
            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "本次碰卡未识别到标准 NDEF 技术");
        }
        return (Map)this.withTechnology(session, ndef, "ndef_connect", new NdefWriteTask(this, session, tag, tagType, ndef, 1));
    }

    /**
     * Every caller gets its answer from one locked read, so no other thread changes the fields
     * halfway through the check.
     */
    public final boolean isActive(TagSession session) {
        boolean active;
        synchronized(this.lock) {
            // A session is active only while the page is in the foreground and not paused, the
            // session has not ended, it is still the active one, and the store still holds its
            // ticket.
            active = this.foreground && !this.paused && !session.ended && this.activeSession == session
                    && this.sessionStore.isValidTicket(session.key);
        }
        return active;
    }

    /**
     * Reads the current NDEF message and turns it into a TagSnapshot, recording the given stage
     * first and the read outcome after.
     */
    public final TagSnapshot readNdefSnapshot(TagSession session, Tag tag, TagType tagType, Ndef ndef, String stage) throws FormatException, DiagnosticException, IOException {
        this.ensureActive(session);
        NfcIssuerDiagnostics diagnostics = session.diagnostics;
        session.diagnostics = diagnostics != null ? diagnostics.atStage(stage) : null;
        NdefMessage message = ndef.getNdefMessage();
        // getNdefMessage blocks, so the session is checked again before its result is used.
        this.ensureActive(session);
        NfcIssuerDiagnostics current = session.diagnostics;
        // A null message is recorded as "initialized_empty" and any message as "read_ok".
        session.diagnostics = current != null
                ? NfcIssuerDiagnostics.copy(current, null, null, null, null, null,
                message == null ? "initialized_empty" : "read_ok", 4095) : null;
        return NfcIssuer.snapshot(tag, tagType, ndef, message);
    }

    /**
     * Acts only on the current capture, or on any current capture when captureId is null. It first
     * fails that capture's session, then ends the capture and turns off reader mode.
     */
    public final void stopCaptureWithError(String captureId, String code, String message) {
        CaptureState store = this.sessionStore;
        CaptureId current = store.currentCapture();
        if(current != null) {
            if(captureId != null && !current.captureId.equals(captureId)) {
                current = null;
            }
            if(current != null) {
                // Mask 4 keeps the captureId filter, so only a session under this capture is
                // failed.
                NfcIssuer.failSessionDefaulted(this, code, message, current.captureId, 4);
                // Reader mode is disabled only when the store actually ends the capture; errors
                // from disableReaderMode are discarded.
                if(store.endCapture(current)) {
                    try {
                        NfcAdapter adapter = this.nfcAdapter;
                        if(adapter != null) {
                            adapter.disableReaderMode(this.activity);
                            return;
                        }
                    }
                    catch(Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }
            }
        }
    }

    /**
     * Ends the session only if it is still the active one and the store accepts finishing its
     * ticket. Everything else happens once, after that check.
     */
    public final boolean endSession(TagSession session) {
        TagTechnology technology;
        synchronized(this.lock) {
            // A session that is no longer active, or whose ticket the store refuses to release,
            // returns false, so the work below runs at most once per session.
            if(this.activeSession != session || !this.sessionStore.releaseTicket(session.key)) {
                return false;
            }
            // Set under lock together with clearing activeSession, so isActive is false for this
            // session from here on.
            session.ended = true;
            this.activeSession = null;
            technology = session.technology;
        }
        // The timeout is removed outside the lock; if it already ran, its own finish call meets
        // the failed check above.
        NfcErrorTask timeoutTask = session.pendingTimeout;
        if(timeoutTask != null) {
            this.mainHandler.removeCallbacks(timeoutTask);
        }
        if(technology != null) {
            try {
                // The close runs on closeExecutor; if that executor rejects the task, the
                // technology is closed on this thread instead, with errors discarded.
                this.closeExecutor.execute(new TechnologyCloser(this, technology));
                return true;
            }
            catch(RejectedExecutionException e) {
                try {
                    technology.close();
                    return true;
                }
                catch(Throwable closeError) {
                    ResultKt.createFailure(closeError);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Validates the call, cancels any previous session under the same capture and registers the
     * new session. It then posts its timeout. The result is stored in the session for a later
     * reply; nothing is answered here on success.
     */
    public final void startSession(MethodCall call, MethodChannel.Result result, WriteRequest writeRequest, ToolRequest toolRequest) throws DiagnosticException {
        String captureId = NfcIssuer.parseCaptureId(call);
        String sessionId = (String)call.argument("sessionId");
        if(sessionId == null) {
            sessionId = "";
        }
        Number timeout = (Number)call.argument("timeoutMs");
        long timeoutMs;
        if(timeout != null) {
            timeoutMs = timeout.longValue();
        }
        else {
            // No timeoutMs means 30000 ms; a fractional value is truncated by longValue.
            timeoutMs = 30000L;
        }
        // Accepted timeouts run from 5000 to 60000 ms inclusive: 4999 and 60001 fail. The
        // sessionId must be non-blank and at most 128 characters.
        if(StringsKt.isBlank(sessionId) || sessionId.length() > 128 || 5000L > timeoutMs || timeoutMs >= 60001L) {
            throw new DiagnosticException("NFC_BAD_ARGUMENT", "读写会话或超时时间不正确");
        }
        if(this.paused || !this.foreground) {
            throw new DiagnosticException("NFC_BACKGROUND", "请在发卡页面前台操作");
        }
        NfcAdapter adapter = this.nfcAdapter;
        if(adapter == null) {
            throw new DiagnosticException("NFC_UNSUPPORTED", "这台设备没有 NFC 功能");
        }
        if(!adapter.isEnabled()) {
            throw new DiagnosticException("NFC_DISABLED", "请先打开手机 NFC");
        }
        // The capture id must equal the current capture's, or the call fails with
        // NFC_CAPTURE_REQUIRED.
        CaptureId capture = this.sessionStore.currentCapture();
        if(capture != null) {
            if(!capture.captureId.equals(captureId)) {
                capture = null;
            }
            if(capture != null) {
                // Mask 12 drops the capture filter, so whatever session is active is cancelled
                // before the new one takes over.
                NfcIssuer.failSessionDefaulted(this, "NFC_CANCELLED", "原读写会话已取消", null, 12);
                SessionTicket ticket = this.sessionStore.issueTicket(sessionId, capture);
                // A null ticket means the store no longer accepts this capture.
                if(ticket == null) {
                    throw new DiagnosticException("NFC_CAPTURE_REQUIRED", "发卡页面的前台 NFC 占用已结束");
                }
                TagSession session = new TagSession(ticket, result, writeRequest, toolRequest);
                synchronized(this.lock) {
                    // The session becomes active before its timeout is posted, and pendingTimeout
                    // is set before posting, so endSession can always find and remove it.
                    this.activeSession = session;
                }
                NfcErrorTask timeoutTask = session.pendingTimeout = new NfcErrorTask(this, session, 3);
                this.mainHandler.postDelayed(timeoutTask, timeoutMs);
                return;
            }
        }
        throw new DiagnosticException("NFC_CAPTURE_REQUIRED", "请先开启发卡页面的前台 NFC 占用");
    }

    /**
     * Dispatches a test-card tool on the tapped tag. FORMAT checks the tag against the request and
     * formats through NdefFormatable. The other kinds need NDEF, detect the tag type and run the
     * tool task on the connected Ndef. Any throwable, checked or not, is rethrown as is.
     */
    public final Map runTool(TagSession session, Tag tag) {
        try {
            this.ensureActive(session);
            ToolRequest toolRequest = session.toolRequest;
            if(toolRequest == null) {
                throw new DiagnosticException("NFC_BAD_ARGUMENT", "测试工具操作不正确");
            }
            Ndef ndef = Ndef.get(tag);
            NdefFormatable formatable = NdefFormatable.get(tag);
            List techs = ArraysKt.toList(tag.getTechList());
            int uidLength = tag.getId().length;
            String ndefType = ndef != null ? ndef.getType() : null;
            Integer maxSize = ndef != null ? Integer.valueOf(ndef.getMaxSize()) : null;
            Boolean writable = ndef != null ? Boolean.valueOf(ndef.isWritable()) : null;
            session.diagnostics = DiagnosticsFactory.create(techs, uidLength, ndefType, maxSize, writable, ndef != null).atStage("technology");
            // tagId is compared with the request's expectedTagId in the FORMAT and VERIFY_FORMAT
            // checks below.
            String tagId = ArraysKt.joinToString(tag.getId(), "", "", "", -1, "...", new ByteHexFormatter(5));
            boolean hasClassic = ArraysKt.contains(tag.getTechList(), MifareClassic.class.getName());
            MifareClassic classic;
            if(hasClassic) {
                classic = MifareClassic.get(tag);
            }
            else {
                classic = null;
            }
            // classicSize is set only for a type 0, 1K or 4K Classic with a 4- or 7-byte UID; any
            // other card gives null, so FORMAT and VERIFY_FORMAT on it fail as NFC_DIFFERENT_TAG.
            Integer classicSize;
            if(classic != null) {
                int type = classic.getType();
                int size = classic.getSize();
                int length = tag.getId().length;
                if(type == 0 && SetsKt.setOf(new Integer[]{1024, 4096}).contains(size)
                        && SetsKt.setOf(new Integer[]{4, 7}).contains(length)) {
                    classicSize = size;
                }
                else {
                    classicSize = null;
                }
            }
            else {
                classicSize = null;
            }
            this.ensureActive(session);
            ToolKind kind = toolRequest.kind;
            if(kind == ToolKind.FORMAT) {
                boolean confirmed = toolRequest.confirmed;
                String expectedTagId = toolRequest.expectedTagId;
                // parseToolRequest only builds a FORMAT or VERIFY_FORMAT request with a classic
                // size of 1024 or 4096.
                int expectedSize = toolRequest.expectedClassicSize;
                boolean hasNdef = ndef != null;
                boolean canFormat = formatable != null;
                // ErrorThrower.fail always throws.
                if(!confirmed) {
                    ErrorThrower.fail("NFC_TOOL_CONFIRM_REQUIRED", "请明确确认后再操作这张测试卡");
                    throw null;
                }
                // Same-card check: the tag id and the Classic size must both equal what the
                // earlier inspection reported, e.g. expected 4096 but read 1024 fails.
                if(!tagId.equals(expectedTagId) || classicSize == null || classicSize.intValue() != expectedSize) {
                    ErrorThrower.fail("NFC_DIFFERENT_TAG", "请重新靠近刚才检查的同一张 M1 测试卡");
                    throw null;
                }
                // A card that already has NDEF is never formatted, so existing NDEF data is not
                // overwritten.
                if(hasNdef) {
                    ErrorThrower.fail("NFC_TOOL_ALREADY_NDEF", "这张卡已有 NDEF，请重新读卡；初始化不会覆盖已有 NDEF");
                    throw null;
                }
                if(!canFormat) {
                    ErrorThrower.fail("NFC_TOOL_NOT_FORMATABLE", "这台设备未提供该 M1 卡的标准 NDEF 初始化能力");
                    throw null;
                }
                if(formatable == null) {
                    throw new DiagnosticException("NFC_TOOL_NOT_FORMATABLE", "这台设备无法初始化该测试卡");
                }
                // Formatting runs through the formatable technology at stage "ndef_connect"; it
                // never goes through Ndef.
                return (Map)this.withTechnology(session, formatable, "ndef_connect", new NdefWriteTask(this, session, formatable, tagId, classicSize, 0));
            }
            if(ndef == null) {
                // An INSPECT of a formatable Classic card without NDEF is answered at once, with
                // no tag I/O: hasNdef false and formatable true.
                if(kind == ToolKind.INSPECT && classicSize != null && formatable != null) {
                    return NfcIssuer.buildSessionDetails(session, tagId, "MIFARE_CLASSIC", classicSize, null, false, true, false, false);
                }
                if(SetsKt.setOf(new ToolKind[]{ToolKind.CLEAR, ToolKind.VERIFY_FORMAT}).contains(toolRequest.kind)) {
                    throw new DiagnosticException("NFC_TOOL_NDEF_REQUIRED", "本次碰卡尚未提供标准 NDEF，请移开后重新碰卡检查");
                }
                throw new DiagnosticException("NFC_TOOL_NOT_FORMATABLE", "测试工具仅支持标准 NDEF NTAG 或可初始化的 M1 1K/4K");
            }
            // After a format, the same-card check is repeated before the result is read back.
            if(kind == ToolKind.VERIFY_FORMAT) {
                String expectedTagId = toolRequest.expectedTagId;
                int expectedSize = toolRequest.expectedClassicSize;
                if(!tagId.equals(expectedTagId) || classicSize == null || classicSize.intValue() != expectedSize) {
                    throw new DiagnosticException("NFC_DIFFERENT_TAG", "请重新靠近刚才检查的同一张 M1 测试卡");
                }
            }
            TagType tagType;
            detection: {
                // Without Classic tech, Classic-type NDEF or a knownOther card is refused as
                // OTHER_CARD_TYPE; any other card must have a 7-byte UID to reach detectNtag.
                if(!hasClassic) {
                    if(!Objects.equals(ndef.getType(), "com.nxp.ndef.mifareclassic")) {
                        NfcIssuerDiagnostics diagnostics = session.diagnostics;
                        if((diagnostics != null ? diagnostics.knownOther : null) == null) {
                            if(tag.getId().length != 7) {
                                NfcIssuer.failDiagnostics(session, "UID_LENGTH_UNSUPPORTED");
                                throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片 UID 长度不符合支持范围");
                            }
                            tagType = this.detectNtag(session, tag);
                            break detection;
                        }
                    }
                    NfcIssuer.failDiagnostics(session, "OTHER_CARD_TYPE");
                    throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "测试工具仅支持 NTAG213/215/216 或标准 NDEF M1 卡");
                }
                // Cards listing Classic tech always go through detectClassic, which can still
                // reject them.
                tagType = this.detectClassic(session, tag, ndef);
            }
            return (Map)this.withTechnology(session, ndef, "ndef_connect",
                    new NdefToolTask(this, session, tag, tagType, ndef, toolRequest, tagId, classicSize, formatable));
        }
        catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T)thrown;
    }
}
