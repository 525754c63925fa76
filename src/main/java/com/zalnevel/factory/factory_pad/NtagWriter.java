package com.zalnevel.factory.factory_pad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.nfc.NfcUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Writes an NDEF message to an NTAG213/215/216 on the PCR532 reader and reads it back. It checks
 * the tag type, the lock bytes and the capability container, runs the binding check before any
 * write, writes the NDEF TLV from page 4 (length 0 first, the real length last, so an interrupted
 * write leaves an empty message) and never touches a page at or past the dynamic lock page. The int
 * argument of the constructor is a class id and is not used.
 */
public final class NtagWriter {
    private final Pn532Reader reader;
    private final Function0<?> guard;

    public NtagWriter(int kind, Pn532Reader reader, Function0<?> guard) {
        this.reader = reader;
        this.guard = guard;
    }

    public ReadbackResult writeAndReadBack(CardRef card, byte[] ndef, Function1<? super String, ?> bindingCheck) throws IOException {
        guard.invoke();
        TagType tagType = NfcUtils.detectNtagType(reader.thru(new byte[]{0x60}));
        if (tagType == null) {
            throw new DeviceException("PCR_TAG_UNSUPPORTED", "仅支持 NTAG213/215/216 卡片");
        }
        LayoutSpec layout = new LayoutSpec(tagType.userMemory, 4 + tagType.userMemory / 4, tagType.name);
        // Pages 2-5: static lock bytes 2-3 of page 2, then the capability container in page 3.
        byte[] head = read(card, 2);
        byte[] dynamicLock = read(card, layout.lockPage);
        if (head[2] != 0 || head[3] != 0 || (head[4] & 0xff) != 0xe1 || (head[5] & 0xf0) != 0x10 || head[7] != 0
                || dynamicLock[0] != 0 || dynamicLock[1] != 0 || dynamicLock[2] != 0) {
            throw new DeviceException("PCR_READ_ONLY", "卡片已锁定或格式不正确，无法写入");
        }
        int area = Math.min((head[6] & 0xff) * 8, layout.capacity);
        int header = ndef.length < 255 ? 2 : 4;
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(0x03);
        if (header == 2) {
            tlv.write(ndef.length);
        } else {
            tlv.write(0xff);
            tlv.write(ndef.length >> 8);
            tlv.write(ndef.length);
        }
        tlv.write(ndef, 0, ndef.length);
        if (tlv.size() < area) {
            tlv.write(0xfe);
        }
        if (tlv.size() > area) {
            throw new DeviceException("PCR_CAPACITY", "卡片容量不足，无法写入发行链接");
        }
        bindingCheck.invoke(card.uid);
        guard.invoke();
        byte[] bytes = Arrays.copyOf(tlv.toByteArray(), (tlv.size() + 3) / 4 * 4);
        byte[] first = Arrays.copyOf(bytes, 4);
        // The length field reads 0 until the last write.
        Arrays.fill(first, header == 2 ? 1 : 2, header, (byte) 0);
        write(card, 4, first);
        for (int page = 5; page < 4 + bytes.length / 4; page++) {
            write(card, page, Arrays.copyOfRange(bytes, (page - 4) * 4, (page - 3) * 4));
        }
        write(card, 4, Arrays.copyOf(bytes, 4));
        guard.invoke();
        byte[] readback = readNdef(card, area);
        if (readback == null || !Arrays.equals(readback, ndef)) {
            throw new DeviceException("PCR_READBACK_MISMATCH", "发行链接或 Android 唤起记录实际回读不一致");
        }
        return new ReadbackResult(card.uid, layout.type, area - (area > 254 ? 4 : 2), readback);
    }

    /** The value of the first NDEF TLV in user memory, as the phone path parses it; null if none. */
    private byte[] readNdef(CardRef card, int area) throws IOException {
        ByteArrayOutputStream memory = new ByteArrayOutputStream();
        int offset = 0;
        while (offset < area) {
            byte[] bytes = readUpTo(card, memory, area, offset + 4);
            if (bytes.length <= offset) {
                return null;
            }
            int type = bytes[offset] & 0xff;
            if (type == 0) {
                offset++;
                continue;
            }
            if (type == 0xfe || bytes.length < offset + 2) {
                return null;
            }
            int length = bytes[offset + 1] & 0xff;
            int start = offset + 2;
            if (length == 0xff) {
                if (bytes.length < offset + 4) {
                    return null;
                }
                length = (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
                start = offset + 4;
            }
            offset = start + length;
            if (offset > area) {
                return null;
            }
            if (type == 0x03) {
                return length == 0 ? null : Arrays.copyOfRange(readUpTo(card, memory, area, offset), start, offset);
            }
        }
        return null;
    }

    private byte[] readUpTo(CardRef card, ByteArrayOutputStream memory, int area, int size) throws IOException {
        while (memory.size() < size && memory.size() < area) {
            memory.write(read(card, 4 + memory.size() / 4));
        }
        return memory.toByteArray();
    }

    private byte[] read(CardRef card, int page) throws IOException {
        byte[] data = reader.exchange(card, new byte[]{0x30, (byte) page});
        if (data.length != 16) {
            throw new DeviceException("PCR_CARD_IO", "读写卡片失败，请保持卡片贴近读卡器");
        }
        return data;
    }

    private void write(CardRef card, int page, byte[] data) throws IOException {
        reader.exchange(card, new byte[]{(byte) 0xa2, (byte) page, data[0], data[1], data[2], data[3]});
    }
}
