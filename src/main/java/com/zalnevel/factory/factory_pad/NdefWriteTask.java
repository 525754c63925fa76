/*
 * Performs one of two tag writes, chosen by kind. Kind 0 formats a MIFARE Classic tag through
 * NdefFormatable with the empty NDEF message. Any other kind writes one issuance link plus an
 * Android application record to an NDEF tag. The link path reads a snapshot, decides whether to
 * write, skip or refuse, and writes only when needed; it then reads back and returns the snapshot
 * map only if the tag holds exactly the requested link. The three Object fields are cast by kind,
 * and NfcIssuer.ensureActive is called between tag steps so that a session that ended stops
 * further I/O.
 */
package com.zalnevel.factory.factory_pad;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import app.nfc.NfcUtils;

public final class NdefWriteTask implements Function0 {

    public final int kind;
    public final NfcIssuer issuer;
    public final TagSession session;
    /**
     * The meaning depends on kind: for 0 these are the NdefFormatable, the label and the size;
     * otherwise they are the Tag, the TagType and the Ndef, in that order. A mismatch throws
     * ClassCastException at the cast.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public NdefWriteTask(NfcIssuer nfcIssuer, TagSession tagSession, Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.issuer = nfcIssuer;
        this.session = tagSession;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    NfcIssuer nfcIssuer = this.issuer;
                    TagSession tagSession = this.session;
                    NdefFormatable ndefFormatable = (NdefFormatable) this.first;
                    String str = (String) this.second;
                    Integer num = (Integer) this.third;
                    // The active check and setting the flag happen together under the issuer lock, so
                    // no other thread sees the flag change on a session that has already ended.
                    synchronized (nfcIssuer.lock) {
                        nfcIssuer.ensureActive(tagSession);
                        tagSession.formatAttempted = true;
                    }
                    // Checked again after the lock is released and after formatting, so a session
                    // ended elsewhere stops the task before it returns a result.
                    nfcIssuer.ensureActive(tagSession);
                    tagSession.diagnostics = tagSession.diagnostics != null ? tagSession.diagnostics.atStage("write") : null;
                    ndefFormatable.format(NfcIssuer.emptyNdefMessage());
                    nfcIssuer.ensureActive(tagSession);
                    // No snapshot is passed because this branch formats the tag without reading it
                    // back.
                    return NfcIssuer.buildSessionDetails(tagSession, str, "MIFARE_CLASSIC", num, null, false, true, true, true);
                default:
                    NfcIssuer nfcIssuer2 = this.issuer;
                    TagSession tagSession2 = this.session;
                    Tag tag = (Tag) this.first;
                    TagType tagType = (TagType) this.second;
                    Ndef ndef = (Ndef) this.third;
                    TagSnapshot readNdefSnapshot = nfcIssuer2.readNdefSnapshot(tagSession2, tag, tagType, ndef, "ndef_read");
                    WriteRequest writeRequest = tagSession2.request;
                    // Without a pending write request the task acts as a plain read and returns
                    // the snapshot map.
                    if (writeRequest == null) {
                        return readNdefSnapshot.toMap(tagSession2.key.sessionId);
                    }
                    // This message is used both for the capacity check and for the write itself.
                    NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{NdefRecord.createUri(writeRequest.uri), NdefRecord.createApplicationRecord("iot.vendor.example")});
                    // One-tap mode returns without writing, with wrote set to false, when the card
                    // has content other than an app link. An empty card, a card already holding
                    // exactly the link, or a card with a different app link falls through; the
                    // last case then fails the conflict check below.
                    if (writeRequest.oneTap) {
                        ReadbackRecord readback2 = readNdefSnapshot.readback;
                        boolean alreadyWritten = Objects.equals(readback2 != null ? readback2.uri : null, writeRequest.uri) && readNdefSnapshot.uris.equals(CollectionsKt.listOf(writeRequest.uri));
                        ArrayList arrayList = readNdefSnapshot.uris;
                        boolean hasOtherLink = false;
                        for (int i = 0, size = arrayList.size(); i < size; i++) {
                            String str4 = (String) arrayList.get(i);
                            if (NfcUtils.isNfcAppLink(str4) && !str4.equals(writeRequest.uri)) {
                                hasOtherLink = true;
                                break;
                            }
                        }
                        if (!alreadyWritten && !readNdefSnapshot.isEmpty && !hasOtherLink) {
                            Map<String, Object> map = readNdefSnapshot.toMap(tagSession2.key.sessionId);
                            map.put("wrote", Boolean.valueOf(false));
                            return map;
                        }
                    }
                    tagSession2.diagnostics = tagSession2.diagnostics != null ? tagSession2.diagnostics.atStage("write") : null;
                    String tagId = readNdefSnapshot.tagId;
                    String fingerprint = readNdefSnapshot.fingerprint;
                    ArrayList uris = readNdefSnapshot.uris;
                    boolean isEmpty = readNdefSnapshot.isEmpty;
                    ReadbackRecord readback3 = readNdefSnapshot.readback;
                    boolean writable = readNdefSnapshot.writable;
                    int maxSize = readNdefSnapshot.maxSize;
                    String uri = writeRequest.uri;
                    boolean useCurrent = writeRequest.oneTap;
                    // In one-tap mode the expected id and fingerprint come from this same
                    // snapshot, so those two checks always pass; otherwise they must match the
                    // values carried in the request.
                    String expectedTagId = useCurrent ? readNdefSnapshot.tagId : writeRequest.expectedTagId;
                    String expectedFingerprint = useCurrent ? readNdefSnapshot.fingerprint : writeRequest.expectedFingerprint;
                    boolean overwrite = writeRequest.allowOverwrite;
                    int length = ndefMessage.toByteArray().length;
                    Pattern pattern = Pattern.compile("https://applink\\.acme\\.example/nfc/[0-9a-f]{32}");
                    // The link must be the fixed https prefix followed by exactly 32 lowercase hex
                    // digits; uppercase hex digits or trailing characters are refused.
                    if (!pattern.matcher(uri).matches()) {
                        throw new DiagnosticException("NFC_BAD_ARGUMENT", "发行链接格式不正确");
                    }
                    if (!Objects.equals(tagId, expectedTagId)) {
                        throw new DiagnosticException("NFC_DIFFERENT_TAG", "请重新靠近刚才检查的同一张卡");
                    }
                    if (!Objects.equals(fingerprint, expectedFingerprint)) {
                        throw new DiagnosticException("NFC_CONTENT_CHANGED", "卡片内容已变化，请重新检查");
                    }
                    for (int i = 0, size = uris.size(); i < size; i++) {
                        String str6 = (String) uris.get(i);
                        if (NfcUtils.isNfcAppLink(str6) && !str6.equals(uri)) {
                            throw new DiagnosticException("NFC_OFFICIAL_CONFLICT", "卡片含其他业务链接，尚未核验重发行，不能覆盖");
                        }
                    }
                    WriteStatus writeStatus;
                    // A card already holding exactly this one link skips the writable, capacity
                    // and overwrite checks, so even a read-only card with the right link succeeds
                    // without a write.
                    if (Objects.equals(readback3 != null ? readback3.uri : null, uri) && uris.equals(CollectionsKt.listOf(uri))) {
                        writeStatus = WriteStatus.ALREADY_WRITTEN;
                    } else {
                        if (!writable) {
                            throw new DiagnosticException("NFC_READ_ONLY", "这张卡为只读卡，无法写入");
                        }
                        // Capacity compares the encoded size of the full two-record message
                        // against maxSize.
                        if (length > maxSize || maxSize <= 0) {
                            throw new DiagnosticException("NFC_CAPACITY", "卡片容量不足，无法写入发行链接");
                        }
                        // Non-empty content needs an explicit allowOverwrite; cards with other app
                        // links were already refused above.
                        if (!isEmpty && !overwrite) {
                            throw new DiagnosticException("NFC_OVERWRITE_REQUIRED", "卡片已有内容，需要确认覆盖");
                        }
                        writeStatus = WriteStatus.WRITE;
                    }
                    // Checked just before the write, so nothing is written once the session has
                    // ended.
                    nfcIssuer2.ensureActive(tagSession2);
                    if (writeStatus == WriteStatus.WRITE) {
                        ndef.writeNdefMessage(ndefMessage);
                    }
                    nfcIssuer2.ensureActive(tagSession2);
                    tagSession2.diagnostics = tagSession2.diagnostics != null ? tagSession2.diagnostics.atStage("readback") : null;
                    // Ndef is closed before the readback because Android lets only one technology
                    // of a tag be connected at a time, and the NfcA readback below uses a
                    // different technology.
                    ndef.close();
                    nfcIssuer2.ensureActive(tagSession2);
                    TagSnapshot readbackFreshSnapshot;
                    // MIFARE Classic tags and skipped writes are instead read back through Ndef
                    // after reconnecting.
                    if (writeStatus == WriteStatus.WRITE && !tagType.name.equals("MIFARE_CLASSIC")) {
                        // After a fresh write, non-Classic tags are read back page by page over NFC-A
                        NfcA nfcA = NfcA.get(tag);
                        if (nfcA == null) {
                            // A missing NFC-A technology is recorded in the diagnostics before the
                            // error is thrown.
                            NfcIssuer.failDiagnostics(tagSession2, "TECHNOLOGY_UNAVAILABLE");
                            throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "本次碰卡未识别到所需 NFC-A 技术");
                        }
                        NdefMessage readbackMessage = (NdefMessage) nfcIssuer2.withTechnology(tagSession2, nfcA, "readback",
                                new NdefReadTask(nfcIssuer2, tagSession2, nfcA, tagType));
                        nfcIssuer2.ensureActive(tagSession2);
                        // The diagnostics copy records whether the page read found an NDEF message
                        // or an initialized but empty memory.
                        NfcIssuerDiagnostics state = tagSession2.diagnostics;
                        tagSession2.diagnostics = state != null
                                ? NfcIssuerDiagnostics.copy(state, null, null, null, null, null,
                                readbackMessage == null ? "initialized_empty" : "read_ok", 4095) : null;
                        readbackFreshSnapshot = NfcIssuer.snapshot(tag, tagType, ndef, readbackMessage);
                    } else {
                        ndef.connect();
                        nfcIssuer2.ensureActive(tagSession2);
                        readbackFreshSnapshot = nfcIssuer2.readNdefSnapshot(tagSession2, tag, tagType, ndef, "readback");
                    }
                    ReadbackRecord readback4 = readbackFreshSnapshot.readback;
                    // The same exact-link rule used before the write decides success; wrote is
                    // true only when this task actually wrote.
                    if (Objects.equals(readback4 != null ? readback4.uri : null, writeRequest.uri) && readbackFreshSnapshot.uris.equals(CollectionsKt.listOf(writeRequest.uri))) {
                        Map<String, Object> map2 = readbackFreshSnapshot.toMap(tagSession2.key.sessionId);
                        map2.put("wrote", Boolean.valueOf(writeStatus == WriteStatus.WRITE));
                        return map2;
                    }
                    throw new DiagnosticException("NFC_READBACK_MISMATCH", "实际回读的链接或 Android 唤起信息不一致，请保留进度并重新检查");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the NFC calls without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
