/*
 * Runs a test-card tool action on an NDEF tag, always starting from a fresh snapshot of the tag.
 * Depending on the request kind, it refuses formatting, reports the snapshot, checks that the card
 * holds exactly the standard empty NDEF message, or clears the card to that message. Clearing goes
 * ahead only after the request is confirmed and the tag id and content fingerprint match the
 * values the request expects. It then writes, reconnects and reads back to prove the result. Each
 * failure surfaces as a DiagnosticException, or through ErrorThrower.fail, with a code and a
 * message.
 */
package com.zalnevel.factory.factory_pad;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import app.nfc.ErrorThrower;

import java.util.Objects;

public final class NdefToolTask implements Function0 {

    public final NfcIssuer issuer;
    public final TagSession session;
    public final Tag tag;
    public final TagType tagType;
    public final Ndef ndef;
    public final ToolRequest toolRequest;
    public final String label;
    public final Integer size;
    public final NdefFormatable formatable;

    public NdefToolTask(NfcIssuer nfcIssuer, TagSession tagSession, Tag tag, TagType tagType, Ndef ndef, ToolRequest toolRequest, String str, Integer num, NdefFormatable ndefFormatable) {
        this.issuer = nfcIssuer;
        this.session = tagSession;
        this.tag = tag;
        this.tagType = tagType;
        this.ndef = ndef;
        this.toolRequest = toolRequest;
        this.label = str;
        this.size = num;
        this.formatable = ndefFormatable;
    }

    @Override
    public final Object invoke() {
        try {
            NfcIssuer nfcIssuer = this.issuer;
            TagSession tagSession = this.session;
            Tag tag = this.tag;
            TagType tagType = this.tagType;
            Ndef ndef = this.ndef;
            ToolRequest toolRequest = this.toolRequest;
            String str = this.label;
            Integer num = this.size;
            NdefFormatable ndefFormatable = this.formatable;
            // Every branch, including the refused FORMAT, starts from this read, so an unreadable
            // tag fails before the kind is examined.
            TagSnapshot readNdefSnapshot = nfcIssuer.readNdefSnapshot(tagSession, tag, tagType, ndef, "ndef_read");
            ToolKind toolKind = toolRequest.kind;
            switch (toolKind) {
                // Formatting is not offered on this tool path and is refused as a bad argument.
                case FORMAT:
                    throw new DiagnosticException("NFC_BAD_ARGUMENT", "初始化状态不正确");
                case INSPECT:
                    return NfcIssuer.buildSessionDetails(tagSession, str, tagType.name, num, readNdefSnapshot, true, ndefFormatable != null, false, false);
                case VERIFY_FORMAT:
                    // Capacity is judged against the encoded size of the empty message itself; a
                    // maxSize of 0 or below is refused even though that message is small.
                    int emptyLength = NfcIssuer.emptyNdefMessage().toByteArray().length;
                    if (!readNdefSnapshot.writable) {
                        throw new DiagnosticException("NFC_READ_ONLY", "这张测试卡为只读卡，无法使用测试工具");
                    }
                    if (emptyLength <= 0 || readNdefSnapshot.maxSize <= 0 || emptyLength > readNdefSnapshot.maxSize) {
                        throw new DiagnosticException("NFC_CAPACITY", "测试卡 NDEF 容量不足");
                    }
                    // Only an exact standard empty NDEF passes; a writable card with spare room
                    // but any other content is reported as not empty.
                    if (readNdefSnapshot.exactToolEmpty) {
                        return NfcIssuer.buildSessionDetails(tagSession, str, tagType.name, num, readNdefSnapshot, true, ndefFormatable != null, false, false);
                    }
                    throw new DiagnosticException("NFC_TOOL_NOT_EMPTY", "实际回读不是标准空 NDEF，请重新检查卡片内容");
                case CLEAR:
                    NdefMessage emptyNdefMessage = NfcIssuer.emptyNdefMessage();
                    boolean z = toolRequest.confirmed;
                    String str2 = readNdefSnapshot.tagId;
                    String str3 = readNdefSnapshot.fingerprint;
                    boolean z2 = readNdefSnapshot.writable;
                    int i = readNdefSnapshot.maxSize;
                    String str4 = toolRequest.expectedTagId;
                    String str5 = toolRequest.expectedFingerprint;
                    int length = emptyNdefMessage.toByteArray().length;
                    // The checks run in a fixed order, and the first unmet one decides the code:
                    // confirmation, same tag, unchanged content, writable, then capacity.
                    if (!z) {
                        ErrorThrower.fail("NFC_TOOL_CONFIRM_REQUIRED", "请明确确认后再操作这张测试卡");
                        throw null;
                    }
                    // Objects.equals treats two nulls as equal, so a missing id on both the
                    // snapshot and the request passes this check.
                    if (!Objects.equals(str2, str4)) {
                        ErrorThrower.fail("NFC_DIFFERENT_TAG", "请重新靠近刚才检查的同一张测试卡");
                        throw null;
                    }
                    if (!Objects.equals(str3, str5)) {
                        ErrorThrower.fail("NFC_CONTENT_CHANGED", "测试卡内容已变化，请重新检查并确认");
                        throw null;
                    }
                    if (!z2) {
                        ErrorThrower.fail("NFC_READ_ONLY", "这张测试卡为只读卡，无法使用测试工具");
                        throw null;
                    }
                    if (length <= 0 || i <= 0 || length > i) {
                        ErrorThrower.fail("NFC_CAPACITY", "测试卡 NDEF 容量不足");
                        throw null;
                    }
                    // The session is rechecked between tag operations, so a session that ended
                    // midway stops before the next I/O.
                    nfcIssuer.ensureActive(tagSession);
                    tagSession.diagnostics = tagSession.diagnostics != null ? tagSession.diagnostics.atStage("write") : null;
                    ndef.writeNdefMessage(emptyNdefMessage);
                    nfcIssuer.ensureActive(tagSession);
                    tagSession.diagnostics = tagSession.diagnostics != null ? tagSession.diagnostics.atStage("readback") : null;
                    // Closing and reconnecting makes the readback use a new connection rather than
                    // the one that just wrote.
                    ndef.close();
                    nfcIssuer.ensureActive(tagSession);
                    ndef.connect();
                    nfcIssuer.ensureActive(tagSession);
                    TagSnapshot readbackFreshSnapshot = nfcIssuer.readNdefSnapshot(tagSession, tag, tagType, ndef, "readback");
                    // The details are built from the readback snapshot, not from the one taken
                    // before the write.
                    if (readbackFreshSnapshot.exactToolEmpty) {
                        return NfcIssuer.buildSessionDetails(tagSession, str, tagType.name, num, readbackFreshSnapshot, true, ndefFormatable != null, false, false);
                    }
                    throw new DiagnosticException("NFC_READBACK_MISMATCH", "清除后的实际回读不是标准空 NDEF，请重新读卡检查");
                default:
                    throw new NoWhenBranchMatchedException();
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
