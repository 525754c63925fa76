// Stand-in device: an NFC card on the phone's reader, as the platform's NFC service presents it
// behind android.nfc.Tag (through the hidden INfcTag interface and the hidden Tag constructor of
// android-all). Robolectric has no tags; a test hands tap() to ShadowNfcAdapter.dispatchTagDiscovered,
// with Robolectric's BasicTagTechnology shadow replaced so that connect() and close() reach the card.
//
// NTAG213/215/216: 7-byte UID, page memory (UID, lock bytes, capability container at page 3, user
// pages from page 4 holding NDEF TLVs), GET_VERSION (0x60) and READ (0x30, 16 bytes with roll-over)
// over NfcA, and Ndef read/write over that memory. MIFARE Classic 1K/4K: 4-byte UID, either
// NDEF-formatted (Ndef type com.nxp.ndef.mifareclassic) or blank and NdefFormatable; its NDEF area
// is kept as one byte area (no sector/MAD model). Any tag can be made read-only and taken away.
package devices;

import android.nfc.ErrorCodes;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FakeNfcTag implements INfcTag {
    private final byte[] uid;
    private final boolean classic;
    private final int classicSize;
    /** NTAG: the whole page memory; Classic: the NDEF data area. */
    private final byte[] memory;
    private final int versionSize;
    private boolean formatted;
    private boolean readOnly;
    private boolean present = true;
    private int commandsLeft = -1;
    private long cookie;
    private int[] techList = new int[0];

    private FakeNfcTag(byte[] uid, boolean classic, int classicSize, byte[] memory, int versionSize, boolean formatted) {
        this.uid = uid.clone();
        this.classic = classic;
        this.classicSize = classicSize;
        this.memory = memory;
        this.versionSize = versionSize;
        this.formatted = formatted;
    }

    /** A factory-fresh NTAG (213, 215 or 216): capability container set, an empty NDEF TLV. */
    public static FakeNfcTag ntag(int model, byte[] uid7) {
        int pages = model == 213 ? 45 : model == 215 ? 135 : 231;
        int userBytes = model == 213 ? 144 : model == 215 ? 504 : 888;
        byte[] memory = new byte[pages * 4];
        System.arraycopy(uid7, 0, memory, 0, 3);
        memory[3] = (byte) (0x88 ^ uid7[0] ^ uid7[1] ^ uid7[2]);
        System.arraycopy(uid7, 3, memory, 4, 4);
        memory[8] = (byte) (uid7[3] ^ uid7[4] ^ uid7[5] ^ uid7[6]);
        memory[12] = (byte) 0xE1;
        memory[13] = 0x10;
        memory[14] = (byte) (userBytes / 8);
        FakeNfcTag tag = new FakeNfcTag(uid7, false, 0, memory, model == 213 ? 0x0F : model == 215 ? 0x11 : 0x13, true);
        tag.writeArea(new byte[0]);
        return tag;
    }

    /** A MIFARE Classic card (1024 or 4096 bytes), NDEF-formatted and empty, or blank. */
    public static FakeNfcTag classic(int size, byte[] uid4, boolean ndefFormatted) {
        int area = size == 1024 ? 15 * 48 : 30 * 48 + 8 * 240;
        return new FakeNfcTag(uid4, true, size, new byte[area], 0, ndefFormatted);
    }

    /** One tap: a new Tag object; Tag objects of earlier taps become out of date. */
    public synchronized Tag tap() {
        cookie++;
        List<Integer> techs = new ArrayList<>();
        List<Bundle> extras = new ArrayList<>();
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) (!classic ? 0x00 : classicSize == 1024 ? 0x08 : 0x18));
        nfcA.putByteArray("atqa", classic ? new byte[]{0x04, 0x00} : new byte[]{0x44, 0x00});
        techs.add(TagTechnology.NFC_A);
        extras.add(nfcA);
        if (classic) {
            techs.add(TagTechnology.MIFARE_CLASSIC);
            extras.add(new Bundle());
        } else {
            Bundle ultralight = new Bundle();
            ultralight.putBoolean("isulc", false);
            techs.add(TagTechnology.MIFARE_ULTRALIGHT);
            extras.add(ultralight);
        }
        if (formatted) {
            Bundle ndef = new Bundle();
            ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, readMessage());
            ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize());
            ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, isWritable() ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
            ndef.putInt(Ndef.EXTRA_NDEF_TYPE, classic ? Ndef.TYPE_MIFARE_CLASSIC : Ndef.TYPE_2);
            techs.add(TagTechnology.NDEF);
            extras.add(ndef);
        } else {
            techs.add(TagTechnology.NDEF_FORMATABLE);
            extras.add(new Bundle());
        }
        techList = new int[techs.size()];
        for (int i = 0; i < techList.length; i++) {
            techList[i] = techs.get(i);
        }
        return new Tag(uid, techList, extras.toArray(new Bundle[0]), 1, cookie, this);
    }

    /** Puts content on the card, as another writer would. */
    public synchronized void write(NdefMessage message) {
        writeArea(message.toByteArray());
    }

    /** The message the card holds now (null when its NDEF TLV is empty). */
    public synchronized NdefMessage content() {
        return readMessage();
    }

    /** NTAG: the capability container declares a smaller data area (a multiple of 8 bytes). */
    public synchronized void limitDataArea(int bytes) {
        memory[14] = (byte) (bytes / 8);
    }

    /** Sets the write-access condition (NTAG capability container) so the card is read-only. */
    public synchronized void makeReadOnly() {
        readOnly = true;
        if (!classic) {
            memory[15] = 0x0F;
        }
    }

    /** The card leaves the field after answering this many more commands (0: during the next one). */
    public synchronized void removeAfter(int commands) {
        commandsLeft = commands;
    }

    private boolean isWritable() {
        return !readOnly && (classic || memory[15] == 0);
    }

    private int dataArea() {
        return classic ? memory.length : (memory[14] & 0xff) * 8;
    }

    private int maxSize() {
        return dataArea() - (dataArea() - 2 < 0xFF ? 2 : 4);
    }

    // A data command reaches the card only while it is in the field.
    private boolean reach() {
        if (commandsLeft == 0) {
            present = false;
        } else if (commandsLeft > 0) {
            commandsLeft--;
        }
        return present;
    }

    private int areaStart() {
        return classic ? 0 : 16;
    }

    private void writeArea(byte[] ndef) {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        if (ndef.length < 0xFF) {
            tlv.write(ndef.length);
        } else {
            tlv.write(0xFF);
            tlv.write(ndef.length >> 8);
            tlv.write(ndef.length & 0xff);
        }
        tlv.write(ndef, 0, ndef.length);
        if (tlv.size() < dataArea()) {
            tlv.write(0xFE);
        }
        byte[] bytes = tlv.toByteArray();
        System.arraycopy(bytes, 0, memory, areaStart(), bytes.length);
    }

    // Walks the TLVs of the data area to the NDEF message; null when there is none or it is empty.
    private NdefMessage readMessage() {
        int at = areaStart();
        int end = areaStart() + dataArea();
        while (at < end) {
            int type = memory[at] & 0xff;
            if (type == 0x00) {
                at++;
                continue;
            }
            if (type == 0xFE || at + 1 >= end) {
                return null;
            }
            int length = memory[at + 1] & 0xff;
            int header = 2;
            if (length == 0xFF) {
                length = (memory[at + 2] & 0xff) << 8 | memory[at + 3] & 0xff;
                header = 4;
            }
            if (type == 0x03) {
                if (length == 0) {
                    return null;
                }
                try {
                    return new NdefMessage(Arrays.copyOfRange(memory, at + header, at + header + length));
                } catch (FormatException e) {
                    return null;
                }
            }
            at += header + length;
        }
        return null;
    }

    @Override
    public synchronized int connect(int nativeHandle, int technology) {
        return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_DISCONNECT;
    }

    @Override
    public synchronized int reconnect(int nativeHandle) {
        return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_DISCONNECT;
    }

    @Override
    public synchronized int[] getTechList(int nativeHandle) {
        return techList.clone();
    }

    @Override
    public synchronized boolean isNdef(int nativeHandle) {
        return formatted && present;
    }

    @Override
    public synchronized boolean isPresent(int nativeHandle) {
        return present;
    }

    @Override
    public synchronized TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        if (!reach()) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        if (!classic && data.length == 1 && data[0] == 0x60) {
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS,
                    new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, (byte) versionSize, 0x03});
        }
        int pages = memory.length / 4;
        if (!classic && data.length == 2 && data[0] == 0x30 && (data[1] & 0xff) < pages) {
            byte[] response = new byte[16];
            for (int i = 0; i < 16; i++) {
                response[i] = memory[((data[1] & 0xff) * 4 + i) % memory.length];
            }
            return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, response);
        }
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public synchronized NdefMessage ndefRead(int nativeHandle) {
        return reach() ? readMessage() : null;
    }

    @Override
    public synchronized int ndefWrite(int nativeHandle, NdefMessage message) {
        byte[] bytes = message.toByteArray();
        if (!reach() || !isWritable() || bytes.length > maxSize()) {
            return ErrorCodes.ERROR_IO;
        }
        writeArea(bytes);
        return ErrorCodes.SUCCESS;
    }

    @Override
    public synchronized int formatNdef(int nativeHandle, byte[] key) {
        if (!reach() || !classic || readOnly) {
            return ErrorCodes.ERROR_IO;
        }
        formatted = true;
        writeArea(new byte[0]);
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public synchronized boolean ndefIsWritable(int nativeHandle) {
        return isWritable();
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public synchronized boolean isTagUpToDate(long cookie) {
        return cookie == this.cookie;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
