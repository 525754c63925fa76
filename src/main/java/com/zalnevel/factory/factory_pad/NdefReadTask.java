/*
 * Reads the raw NDEF message from a tag over NFC-A and returns it as an NdefMessage. It walks the
 * type-length-value blocks in the tag's user memory. It returns null when it meets a terminator
 * first, finds a zero-length message, or reaches the end of memory without a message block. Bytes
 * come from NfcUtils.readPages through one shared buffer and an NfcTagFunction, with each call
 * naming the offset the parser needs next. Every index is checked against the returned length
 * before it is used, and any malformed block raises a DiagnosticException with the tag-unsupported
 * code.
 */
package com.zalnevel.factory.factory_pad;

import android.nfc.NdefMessage;
import android.nfc.tech.NfcA;

import java.io.ByteArrayOutputStream;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import app.nfc.NfcUtils;

public final class NdefReadTask implements Function0 {

    public final NfcIssuer issuer;
    public final TagSession session;
    public final NfcA nfcA;
    public final TagType tagType;

    public NdefReadTask(NfcIssuer nfcIssuer, TagSession tagSession, NfcA nfcA, TagType tagType) {
        this.issuer = nfcIssuer;
        this.session = tagSession;
        this.nfcA = nfcA;
        this.tagType = tagType;
    }

    @Override
    public final Object invoke() {
        try {
            NfcIssuer nfcIssuer = this.issuer;
            NfcA nfcA = this.nfcA;
            nfcA.setTimeout(1500);
            // Upper bound for parsing: a block whose value would end past this many bytes of user
            // memory is rejected as corrupt.
            int i = this.tagType.userMemory;
            NfcTagFunction nfcTagFunction = new NfcTagFunction(nfcIssuer, this.session, nfcA, 0);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int i2 = 0;
            byte[] ndefBytes = null;
            // Walks the TLV blocks: 0x00 padding, 0x03 NDEF message, 0xFE terminator
            while (true) {
                if (i2 < i) {
                    // Passes offset+4 as the needed end, which covers the type byte, the short
                    // length byte and a possible two-byte long length; the length checks below
                    // still guard against a shorter result.
                    byte[] readPages = NfcUtils.readPages(byteArrayOutputStream, i, nfcTagFunction, i2 + 4);
                    if (readPages.length <= i2) {
                        throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片的 NDEF 内容损坏，无法发行");
                    }
                    int i3 = readPages[i2] & 0xff;
                    if (i3 == 0) {
                        i2++;
                    } else {
                        if (i3 != 254) {
                            int length = readPages.length;
                            int i4 = i2 + 2;
                            if (length < i4) {
                                throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片的 NDEF 内容损坏，无法发行");
                            }
                            int i5 = readPages[i2 + 1] & 0xff;
                            int i6 = 2;
                            // A length byte of 0xFF means the real length follows as two
                            // big-endian bytes, so FF 01 2C gives 0x012C = 300 with a four-byte
                            // header.
                            if (i5 == 255) {
                                if (readPages.length < i2 + 4) {
                                    throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片的 NDEF 内容损坏，无法发行");
                                }
                                i5 = (readPages[i4] & 0xff) << 8 | readPages[i2 + 3] & 0xff;
                                i6 = 4;
                            }
                            int i7 = i2 + i6;
                            // i7 is where the value starts and i2 moves just past it, so 03 0A at
                            // offset 0 gives value positions 2 up to 12 exclusive; blocks of other
                            // types are skipped the same way.
                            i2 = i7 + i5;
                            if (i2 <= i) {
                                if (i3 == 3) {
                                    if (i5 != 0) {
                                        // Reads up to the end of the value and keeps only the
                                        // value bytes, dropping the TLV header.
                                        ndefBytes = ArraysKt.copyOfRange(NfcUtils.readPages(byteArrayOutputStream, i, nfcTagFunction, i2), i7, i2);
                                        break;
                                    }
                                    // A zero-length NDEF block means the tag is initialized but
                                    // holds no message, which is reported as null.
                                    ndefBytes = null;
                                    break;
                                }
                            } else {
                                throw new DiagnosticException("NFC_TAG_UNSUPPORTED", "卡片的 NDEF 内容损坏，无法发行");
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            if (ndefBytes == null) {
                return null;
            }
            return new NdefMessage(ndefBytes);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from the NFC calls without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
