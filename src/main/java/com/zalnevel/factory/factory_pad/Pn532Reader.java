package com.zalnevel.factory.factory_pad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import format.ByteHexFormatter;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import plugin.port.SerialTransport;

/**
 * The PCR532 reader's protocol: PN532 host frames over its serial line (HSU). {@link #wakeUp()}
 * wakes and configures the reader and returns its firmware; {@link #poll()} polls once for an ISO
 * 14443A card; {@link #exchange} and {@link #thru} pass card commands through. The guard runs before
 * each command and between short waits, so a cancelled task stops waiting quickly; it throws
 * PCR_CANCELLED. Reader failures are plain IOExceptions; card failures are PCR_CARD_IO.
 */
public final class Pn532Reader {
    private static final byte[] ACK = {0, 0, (byte) 0xff, 0, (byte) 0xff, 0};
    private static final byte[] EMPTY = new byte[0];
    private static final byte[] NACK = new byte[0];
    private static final int ACK_TIMEOUT_MS = 100;
    private static final int RESPONSE_TIMEOUT_MS = 1000;

    private final SerialTransport transport;
    private final Function0<?> guard;
    private boolean listed;

    public Pn532Reader(SerialTransport transport, Function0<?> guard) {
        this.transport = transport;
        this.guard = guard;
    }

    /** Wakes the reader and sets it up for polling; returns its firmware, e.g. "PN532 v1.6". */
    public String wakeUp() throws IOException {
        transport.drain();
        // HSU wake-up: 55 55 and a run of zeros before the first frame.
        byte[] wake = new byte[16];
        wake[0] = 0x55;
        wake[1] = 0x55;
        transport.write(wake);
        command(0x14, 0x01, 0x14, 0x01);
        byte[] version = command(0x02);
        if (version.length < 4 || version[0] != 0x32) {
            throw new IOException("not a PN532 reader: " + hex(version));
        }
        // Bounded passive activation retries, so a poll without a card returns.
        command(0x32, 0x05, 0xff, 0x01, 0x02);
        command(0x52, 0x00);
        listed = false;
        return "PN532 v" + (version[1] & 0xff) + "." + (version[2] & 0xff);
    }

    /** One poll for a 106 kbps type A card; null when none is in the field. */
    public CardRef poll() throws IOException {
        if (listed) {
            command(0x52, 0x00);
            listed = false;
        }
        byte[] found = command(0x4a, 0x01, 0x00);
        if (found.length == 0 || found[0] == 0) {
            return null;
        }
        if (found.length < 6 || found.length < 6 + (found[5] & 0xff)) {
            throw new IOException("bad target data: " + hex(found));
        }
        listed = true;
        byte[] uid = new byte[found[5] & 0xff];
        System.arraycopy(found, 6, uid, 0, uid.length);
        return new CardRef(found[1] & 0xff, hex(uid));
    }

    /** InDataExchange with the card (READ, WRITE); answers the card's data. */
    public byte[] exchange(CardRef card, byte[] cardCommand) throws IOException {
        byte[] data = new byte[cardCommand.length + 1];
        data[0] = (byte) card.target;
        System.arraycopy(cardCommand, 0, data, 1, cardCommand.length);
        return cardAnswer(0x40, data);
    }

    /** InCommunicateThru: the command goes to the card as it is (GET_VERSION). */
    public byte[] thru(byte[] cardCommand) throws IOException {
        return cardAnswer(0x42, cardCommand);
    }

    private byte[] cardAnswer(int code, byte[] data) throws IOException {
        byte[] answer;
        try {
            answer = command(code, data);
        } catch (DeviceException e) {
            throw e;
        } catch (IOException e) {
            throw cardFailure();
        }
        if (answer.length == 0 || (answer[0] & 0x3f) != 0) {
            throw cardFailure();
        }
        byte[] result = new byte[answer.length - 1];
        System.arraycopy(answer, 1, result, 0, result.length);
        return result;
    }

    private static DeviceException cardFailure() {
        return new DeviceException("PCR_CARD_IO", "读写卡片失败，请保持卡片贴近读卡器");
    }

    private byte[] command(int code, int... data) throws IOException {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return command(code, bytes);
    }

    /** Sends one command frame, waits for the ACK and the response; answers the response data. */
    private byte[] command(int code, byte[] data) throws IOException {
        guard.invoke();
        byte[] frame = frame(code, data);
        for (int attempt = 0; ; attempt++) {
            transport.write(frame);
            byte[] ack = readFrame(ACK_TIMEOUT_MS);
            if (ack == null) {
                throw new IOException("no ACK from the reader");
            }
            if (ack == EMPTY) {
                break;
            }
            if (ack != NACK || attempt >= 2) {
                throw new IOException("unexpected frame instead of ACK: " + hex(ack));
            }
        }
        byte[] response = readFrame(RESPONSE_TIMEOUT_MS);
        if (response == null) {
            // Aborts the command, so the reader is free for the next one.
            transport.write(ACK);
            throw new IOException("no response from the reader");
        }
        if (response.length < 2 || (response[0] & 0xff) != 0xd5 || (response[1] & 0xff) != code + 1) {
            throw new IOException("unexpected response: " + hex(response));
        }
        byte[] result = new byte[response.length - 2];
        System.arraycopy(response, 2, result, 0, result.length);
        return result;
    }

    private static byte[] frame(int code, byte[] data) {
        int length = data.length + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0xff);
        out.write(length);
        out.write(-length & 0xff);
        out.write(0xd4);
        out.write(code);
        int sum = 0xd4 + code;
        for (byte b : data) {
            out.write(b);
            sum += b & 0xff;
        }
        out.write(-sum & 0xff);
        out.write(0);
        return out.toByteArray();
    }

    /**
     * Reads one frame, skipping bytes before 00 00 FF. Answers EMPTY for an ACK, NACK for a NACK,
     * the frame body (TFI onwards) otherwise, or null when nothing complete arrives in time.
     */
    private byte[] readFrame(int timeoutMs) throws IOException {
        long deadline = System.nanoTime() + timeoutMs * 1000000L;
        int zeros = 0;
        while (true) {
            int b = next(deadline);
            if (b < 0) {
                return null;
            }
            if (b == 0xff && zeros >= 2) {
                break;
            }
            zeros = b == 0 ? zeros + 1 : 0;
        }
        int length = next(deadline);
        int lengthSum = next(deadline);
        if (length < 0 || lengthSum < 0) {
            return null;
        }
        if (length == 0 && lengthSum == 0xff) {
            next(deadline);
            return EMPTY;
        }
        if (length == 0xff && lengthSum == 0) {
            next(deadline);
            return NACK;
        }
        if (((length + lengthSum) & 0xff) != 0) {
            throw new IOException("bad length checksum");
        }
        byte[] body = new byte[length];
        int sum = 0;
        for (int i = 0; i < length; i++) {
            int b = next(deadline);
            if (b < 0) {
                return null;
            }
            body[i] = (byte) b;
            sum += b;
        }
        int dataSum = next(deadline);
        next(deadline);
        if (dataSum < 0 || ((sum + dataSum) & 0xff) != 0) {
            throw new IOException("bad data checksum");
        }
        if (length == 1 && (body[0] & 0xff) == 0x7f) {
            throw new IOException("reader error frame");
        }
        return body;
    }

    /** The next byte, waiting in short slices with the guard between them; -1 after the deadline. */
    private int next(long deadline) throws IOException {
        while (true) {
            long left = (deadline - System.nanoTime()) / 1000000L;
            int b = transport.read((int) Math.max(1, Math.min(50, left)));
            if (b >= 0) {
                return b;
            }
            if (left <= 0) {
                return -1;
            }
            guard.invoke();
        }
    }

    // Upper-case hex as the phone path writes tag ids, so a card's uid reads the same on both.
    private static String hex(byte[] bytes) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new ByteHexFormatter(6));
    }
}
