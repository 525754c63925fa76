// Stand-in for the PCR532 USB reader itself: a PN532 NFC controller answering host frames on its
// serial line, with an NTAG215 that a test places on it and takes off. Plug it in behind the
// usb-serial stand-in with SerialDevice.PLUGGED.put(usbDevice.getDeviceName(), reader).
// It answers the commands the project sends: SAMConfiguration, GetFirmwareVersion,
// RFConfiguration, InRelease, InListPassiveTarget (106 kbps type A), InDataExchange and
// InCommunicateThru; before SAMConfiguration it does no RF work and answers an error frame.
package devices;

import com.hoho.android.usbserial.driver.SerialDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class Pcr532ReaderDevice implements SerialDevice {
    private static final byte[] ACK = {0, 0, (byte) 0xff, 0, (byte) 0xff, 0};
    private static final byte[] ERROR = {0, 0, (byte) 0xff, 1, (byte) 0xff, 0x7f, (byte) 0x81, 0};

    private byte[] input = new byte[0];
    private boolean configured;
    private boolean listed;
    /** The card in the field, or null. */
    public volatile Ntag215 card;
    private int exchangesLeft = -1;

    public void place(Ntag215 card) {
        this.card = card;
    }

    /** The card leaves the field at the card exchange after the next n, as a hand lifting it would. */
    public synchronized void liftAfter(int n) {
        exchangesLeft = n;
    }

    public void remove() {
        this.card = null;
    }

    @Override
    public synchronized byte[] receive(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input = concat(input, data);
        while (true) {
            int start = preamble(input);
            if (start < 0 || input.length < start + 5) {
                return out.toByteArray();
            }
            int length = input[start + 3] & 0xff;
            int lengthSum = input[start + 4] & 0xff;
            if (length == 0 && lengthSum == 0xff) {
                // The host's ACK aborts a command; every command here has already been answered.
                input = Arrays.copyOfRange(input, Math.min(input.length, start + 6), input.length);
                continue;
            }
            int end = start + 5 + length + 2;
            if (input.length < end) {
                return out.toByteArray();
            }
            byte[] body = Arrays.copyOfRange(input, start + 5, start + 5 + length);
            int sum = input[start + 5 + length] & 0xff;
            for (byte b : body) {
                sum += b & 0xff;
            }
            input = Arrays.copyOfRange(input, end, input.length);
            if (((length + lengthSum) & 0xff) != 0 || (sum & 0xff) != 0 || length < 2 || (body[0] & 0xff) != 0xd4) {
                continue;
            }
            out.write(ACK, 0, ACK.length);
            byte[] response = answer(body[1] & 0xff, Arrays.copyOfRange(body, 2, body.length));
            byte[] frame = response == null ? ERROR : frame(response);
            out.write(frame, 0, frame.length);
        }
    }

    private byte[] answer(int code, byte[] data) {
        Ntag215 card = this.card;
        switch (code) {
            case 0x14:
                configured = true;
                return new byte[]{0x15};
            case 0x02:
                return new byte[]{0x03, 0x32, 0x01, 0x06, 0x07};
            case 0x32:
                return new byte[]{0x33};
            case 0x52:
                listed = false;
                return new byte[]{0x53, 0x00};
            case 0x4a:
                if (!configured) {
                    return null;
                }
                listed = card != null;
                if (!listed) {
                    return new byte[]{0x4b, 0x00};
                }
                return concat(new byte[]{0x4b, 0x01, 0x01, 0x00, 0x44, 0x00, 0x07}, card.uid);
            case 0x40:
            case 0x42:
                if (exchangesLeft >= 0 && exchangesLeft-- == 0) {
                    this.card = card = null;
                }
                byte[] command = code == 0x40 ? Arrays.copyOfRange(data, 1, data.length) : data;
                boolean reachable = configured && listed && card != null && (code == 0x42 || data[0] == 1);
                byte[] reply = reachable ? card.transceive(command) : null;
                // Status 0x01: the target did not answer in time.
                return reply == null ? new byte[]{(byte) (code + 1), 0x01} : concat(new byte[]{(byte) (code + 1), 0x00}, reply);
            default:
                return null;
        }
    }

    private static int preamble(byte[] bytes) {
        for (int i = 0; i + 2 < bytes.length; i++) {
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == (byte) 0xff) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] frame(byte[] response) {
        int length = response.length + 1;
        byte[] frame = new byte[length + 7];
        frame[2] = (byte) 0xff;
        frame[3] = (byte) length;
        frame[4] = (byte) -length;
        frame[5] = (byte) 0xd5;
        int sum = 0xd5;
        for (int i = 0; i < response.length; i++) {
            frame[6 + i] = response[i];
            sum += response[i] & 0xff;
        }
        frame[6 + response.length] = (byte) -sum;
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** An NTAG215 (135 pages, 504 bytes of user memory in pages 4-129), blank and NDEF formatted. */
    public static final class Ntag215 {
        public final byte[] uid;
        public final byte[] memory = new byte[135 * 4];

        /** uid: 7 bytes as 14 hex digits. */
        public Ntag215(String uidHex) {
            uid = new byte[7];
            for (int i = 0; i < 7; i++) {
                uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
            }
            System.arraycopy(uid, 0, memory, 0, 3);
            memory[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
            System.arraycopy(uid, 3, memory, 4, 4);
            memory[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
            memory[9] = 0x48;
            System.arraycopy(new byte[]{(byte) 0xe1, 0x10, 0x3e, 0x00, 0x03, 0x00, (byte) 0xfe}, 0, memory, 12, 7);
            memory[130 * 4 + 3] = (byte) 0xbd;
            System.arraycopy(new byte[]{0x04, 0, 0, (byte) 0xff, 0, 0x05, 0, 0, -1, -1, -1, -1}, 0, memory, 131 * 4, 12);
        }

        /** The tag's answer to a command: data, an empty ACK, or null for a NAK. */
        synchronized byte[] transceive(byte[] command) {
            int code = command.length > 0 ? command[0] & 0xff : -1;
            if (code == 0x60) {
                return new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03};
            }
            int page = command.length > 1 ? command[1] & 0xff : -1;
            if (code == 0x30 && page >= 0 && page < 135) {
                byte[] data = new byte[16];
                for (int i = 0; i < 16; i++) {
                    data[i] = memory[(page * 4 + i) % memory.length];
                }
                return data;
            }
            if (code == 0xa2 && command.length == 6 && page >= 2 && page < 135) {
                for (int i = 0; i < 4; i++) {
                    // Lock bytes and the capability container are one-time programmable.
                    boolean otp = page == 3 || (page == 2 && i >= 2);
                    if (page != 2 || i >= 2) {
                        memory[page * 4 + i] = otp ? (byte) (memory[page * 4 + i] | command[2 + i]) : command[2 + i];
                    }
                }
                return new byte[0];
            }
            return null;
        }
    }
}
