/*
 * Polls a PN532-style reader over USB serial until a card appears or the timeout runs out. It
 * writes an NDEF message with a URI record and an application record, then reads the tag back and
 * checks that it holds the target URI. The check passes only if the readback matches. The
 * session's write latch then records the pending uid and URI, and a result map is posted to the
 * main thread as an ExportTask. Every failure, including a timeout, a mismatch or an interrupted
 * sleep, is posted instead as an ExportTask of kind 2.
 */
package com.zalnevel.factory.factory_pad;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.nio.charset.Charset;
import java.util.ArrayList;

import app.nfc.NfcUtils;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import plugin.dispatch.PcrWriteLatch;
import plugin.port.SerialTransport;

public final class PcrWriteReadTask implements Runnable {
    public final Pcr532Session session;
    public final UsbSerialPort port;
    public final int timeoutMs;
    public final String targetUri;
    public final String sessionId;
    public final CaptureId captureId;
    public final long startNanos;
    public final SessionTicket ticket;
    public final PcrWriteRequest request;
    public final MethodChannel.Result callback;

    public PcrWriteReadTask(Pcr532Session pcr532Session, UsbSerialPort usbSerialPort, int timeoutMs, String targetUri, String sessionId, CaptureId captureId, long startNanos, SessionTicket sessionTicket, PcrWriteRequest request, MethodChannel.Result resultCallback) {
        this.session = pcr532Session;
        this.port = usbSerialPort;
        this.timeoutMs = timeoutMs;
        this.targetUri = targetUri;
        this.sessionId = sessionId;
        this.captureId = captureId;
        this.startNanos = startNanos;
        this.ticket = sessionTicket;
        this.request = request;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        Pcr532Session pcr532Session = this.session;
        UsbSerialPort usbSerialPort = this.port;
        String sessionId = this.sessionId;
        CaptureId captureId = this.captureId;
        long startNanos = this.startNanos;
        SessionTicket sessionTicket = this.ticket;
        PcrWriteRequest request = this.request;
        MethodChannel.Result resultCallback = this.callback;
        try {
            // The guard is invoked before each poll, after each write and before each retry, so it
            // can halt the loop between card operations.
            ScanGuardTask scanGuardTask = new ScanGuardTask(pcr532Session, startNanos, sessionTicket, request);
            SerialTransport transport = new SerialTransport(28, usbSerialPort);
            Pn532Reader pcrReader = new Pn532Reader(transport, scanGuardTask);
            pcrReader.wakeUp();
            // The deadline is in nanoseconds. For example, timeoutMs 5000 gives 5,000,000,000 ns
            // added to the current nanoTime.
            long deadline = (this.timeoutMs * 1000000L) + System.nanoTime();
            int retries = 0;
            while (true) {
                scanGuardTask.invoke();
                // The deadline is checked only at the top of each loop, so a write already running
                // when it passes is allowed to finish.
                if (System.nanoTime() >= deadline) {
                    throw new DeviceException("PCR_WAIT_TIMEOUT", "等待卡片");
                }
                CardRef card = pcrReader.poll();
                String targetUri = this.targetUri;
                // With no card present, mayWrite gets a null uid and polling resumes after 40 ms.
                if (card == null) {
                    pcr532Session.writeLatch.mayWrite(null, targetUri);
                    Thread.sleep(40L);
                    continue;
                }
                // When mayWrite returns false for this card, the write is skipped and polling
                // retries after 50 ms.
                if (!pcr532Session.writeLatch.mayWrite(card.uid, targetUri)) {
                    Thread.sleep(50L);
                    continue;
                }
                // The URI record comes first and the application record second; the readback
                // parser below expects this pair.
                NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{NdefRecord.createUri(targetUri), NdefRecord.createApplicationRecord("iot.vendor.example")});
                try {
                    long writeStart = System.nanoTime();
                    // The NfcTagFunction passed in gets the guard, the target URI and the session,
                    // which lets it act during the write.
                    ReadbackResult readback = new NtagWriter(9, pcrReader, scanGuardTask).writeAndReadBack(card, ndefMessage.toByteArray(), new NfcTagFunction(scanGuardTask, targetUri, pcr532Session, 1));
                    scanGuardTask.invoke();
                    // The message is rebuilt from the bytes actually read off the tag, not from
                    // the message that was written.
                    NdefRecord[] records = new NdefMessage(readback.ndef).getRecords();
                    ArrayList arrayList = new ArrayList(records.length);
                    for (NdefRecord ndefRecord : records) {
                        byte[] type = ndefRecord.getType();
                        Charset charset = Charsets.UTF_8;
                        String typeName = new String(type, charset);
                        short tnf = ndefRecord.getTnf();
                        int idLength = ndefRecord.getId().length;
                        Uri recordUri = ndefRecord.toUri();
                        // As on the phone path, an Android application record carries no URI.
                        String uriText = recordUri != null && !(tnf == 4 && typeName.equals("android.com:pkg")) ? recordUri.toString() : null;
                        // TNF 4 with this type is an Android application record
                        String androidPackage = ndefRecord.getTnf() == 4 && typeName.equals("android.com:pkg") ? new String(ndefRecord.getPayload(), charset) : null;
                        arrayList.add(new NdefRecordInfo(tnf, typeName, idLength, uriText, androidPackage));
                    }
                    // The readback must yield a URL record whose uri equals targetUri. A missing
                    // record gives a null readUri and fails the check.
                    ReadbackRecord parseUrlRecord = NfcUtils.parseUrlRecord(arrayList);
                    String readUri = parseUrlRecord != null ? parseUrlRecord.uri : null;
                    if (!Intrinsics.areEqual(readUri, targetUri)) {
                        throw new DeviceException("PCR_READBACK_MISMATCH", "发行链接或 Android 唤起记录实际回读不一致");
                    }
                    // The latch is updated only after a verified readback, so an unverified write
                    // never marks a uid as pending.
                    PcrWriteLatch latch = pcr532Session.writeLatch;
                    String uid = card.uid;
                    latch.pendingUid = uid;
                    latch.pendingUri = targetUri;
                    latch.pendingPackage = null;
                    Log.i("FactoryPadPcr", "physical write/readback ok; elapsedMs=" + ((System.nanoTime() - writeStart) / 1000000));
                    Pair sessionPair = new Pair("sessionId", sessionId);
                    Pair capturePair = new Pair("captureId", captureId.captureId);
                    Pair tagPair = new Pair("tagId", readback.uid);
                    Pair typePair = new Pair("type", readback.type);
                    Pair maxSizePair = new Pair("maxSize", readback.maxSize);
                    Pair writablePair = new Pair("writable", Boolean.TRUE);
                    Pair urisPair = new Pair("uris", CollectionsKt.listOf(targetUri));
                    Pair emptyPair = new Pair("isEmpty", Boolean.FALSE);
                    Pair fingerprintPair = new Pair("fingerprint", NfcUtils.sha256Hex(readback.ndef));
                    // parseUrlRecord cannot be null here, because readUri matched targetUri, and
                    // createUri would already have thrown on a null targetUri.
                    Pair readbackUriPair = new Pair("readbackUri", parseUrlRecord.uri);
                    Pair formatPair = new Pair("readbackFormat", "httpsAarV1");
                    Pair packagePair = new Pair("readbackAndroidPackage", parseUrlRecord.androidPackage);
                    ArrayList recordMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList, 10));
                    int index = 0;
                    for (Object record : arrayList) {
                        int next = index + 1;
                        // The index counts up from 0, so this check is reached only if the int
                        // overflows.
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        // Records are numbered from 1
                        recordMaps.add(((NdefRecordInfo) record).toMap(next));
                        index = next;
                    }
                    // Kind 1 marks a successful write. The "wrote" flag is always true on this
                    // path.
                    pcr532Session.mainHandler.post(new ExportTask(pcr532Session, request, resultCallback, MapsKt.mapOf(sessionPair, capturePair, tagPair, typePair, maxSizePair, writablePair, urisPair, emptyPair, fingerprintPair, readbackUriPair, formatPair, packagePair, new Pair("records", recordMaps), new Pair("wrote", Boolean.TRUE)), 1));
                    return;
                } catch (DeviceException e) {
                    // Card I/O errors are retried up to two times
                    int nextRetries = retries + 1;
                    // Only "PCR_CARD_IO" is retried. Traced: retries 0 fails and becomes 1,
                    // retries 1 fails and becomes 2, and a third failure at retries 2 is rethrown,
                    // so there are three attempts at most.
                    if (!Intrinsics.areEqual(e.code, "PCR_CARD_IO") || retries >= 2) {
                        throw e;
                    }
                    // Before the retry, the guard runs again and pcrReader.wakeUp() is repeated.
                    // Polling then starts over with a fresh card lookup.
                    scanGuardTask.invoke();
                    pcrReader.wakeUp();
                    retries = nextRetries;
                }
            }
        } catch (Exception failure) {
            // Timeouts, readback mismatches, non-retryable card errors and any interruption of the
            // sleeps all end here, as a kind 2 ExportTask.
            pcr532Session.mainHandler.post(new ExportTask(pcr532Session, request, resultCallback, failure, 2));
        }
    }
}
