/*
 * Builds and parses SecureCast advertising frames and authenticates them with truncated AES-CMAC
 * tags. buildCommandFrame assembles a control or clear frame and appends the first 8 bytes of a
 * CMAC keyed by a downlink key derived from the pair key. parseFrame goes the other way: it
 * locates the payload in raw advertising hex via extractPayload, decodes fields by frame type into
 * a map and, when given a pair key and bound MAC, recomputes and compares the tag. Both sides
 * share parseHex for input and cmac (built on aesEncryptBlock, doubleBlock and xorBlock) for tags.
 * All methods are static and keep no state between calls.
 */
package com.zalnevel.factory.factory_pad;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import format.ByteHexFormatter;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public final class SecureCastCodec
{

    /** Encrypts a single 16-byte block with AES (raw block cipher, no padding). */
    public static byte[] aesEncryptBlock(byte[] key, byte[] block) {
        try {
            // ECB with no padding encrypts exactly the given bytes, so callers must pass a 16-byte
            // block and a valid AES key length, or doFinal or init throws.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        }
        catch (Throwable throwable) {
            // Any exception, checked or not, is rethrown unchanged through rethrow rather than
            // wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * Produces a 22-byte frame: 2 header bytes, 6 MAC bytes, 4 sequence bytes, command, argument,
     * then an 8-byte tag, which is the length parseFrame requires for frame types 64 and 80.
     * pairKey must be 16 bytes, or cmac throws.
     */
    public static byte[] buildCommandFrame(String frameKind, String mac, long seq, Integer command, Integer argument, byte[] pairKey) {
        if (!frameKind.equals("control") && !frameKind.equals("clear")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The sequence must fit in an unsigned 32-bit value, because only four bytes are written.
        if (0L > seq || seq >= 4294967296L) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int commandValue;
        // A clear frame always carries command 1 and argument 0, and ignores whatever the caller
        // passed.
        if (frameKind.equals("clear")) {
            commandValue = 1;
        } else {
            if (command == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            commandValue = command.intValue();
        }
        int argumentValue;
        if (frameKind.equals("clear")) {
            argumentValue = 0;
        } else {
            if (argument == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            argumentValue = argument.intValue();
        }
        // Each value must fit in one unsigned byte, because each is written as a single byte.
        if (commandValue < 0 || commandValue >= 256 || argumentValue < 0 || argumentValue >= 256) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Header byte 1 is 80 for clear and 64 for control, which parseFrame names CLEAR_BIND and
        // CONTROL. The MAC must parse to exactly 6 bytes.
        byte[] header = ArraysKt.plus(new byte[]{-95, frameKind.equals("clear") ? (byte) 80 : (byte) 64}, parseHex(mac, 6));
        // sequence number, little-endian
        byte[] seqBytes = new byte[4];
        for (int index = 0; index < 4; index++) {
            // Example: seq 0x01020304 gives bytes 04 03 02 01.
            seqBytes[index] = (byte) (seq >>> index * 8);
        }
        byte[] body = ArraysKt.plus(ArraysKt.plus(header, seqBytes), new byte[]{(byte) commandValue, (byte) argumentValue});
        // The tag key is the CMAC of byte 1 followed by the ASCII label, the same derivation
        // parseFrame uses to check frame types 64 and 80.
        byte[] downlinkKey = cmac(pairKey, ArraysKt.plus(new byte[]{1}, "S01DN".getBytes(Charsets.US_ASCII)));
        try {
            byte[] tag = Arrays.copyOf(cmac(downlinkKey, body), 8);
            return ArraysKt.plus(body, tag);
        }
        finally {
            // The derived key is zeroed even when tagging throws.
            ArraysKt.fill(downlinkKey, (byte) 0, 0, downlinkKey.length);
        }
    }

    /**
     * Separators are stripped first, so "AA:bb-CC dd" becomes "AAbbCCdd" and yields 4 bytes. Empty
     * input, odd digit counts and non-hex characters all raise "Invalid hex". A null
     * expectedLength skips the length check.
     */
    public static byte[] parseHex(String value, Integer expectedLength) {
        Pattern separators = Pattern.compile("[\\s:-]");
        String hex = separators.matcher(value).replaceAll("");
        if (hex.length() > 0 && hex.length() % 2 == 0) {
            Pattern hexDigits = Pattern.compile("[0-9a-fA-F]+");
            if (hexDigits.matcher(hex).matches()) {
                // The length is checked in hex digits: expectedLength 6 requires 12 digits.
                if (expectedLength != null && hex.length() != expectedLength.intValue() * 2) {
                    throw new IllegalArgumentException("Invalid byte length");
                }
                byte[] bytes = new byte[hex.length() / 2];
                for (int index = 0; index < bytes.length; index++) {
                    int start = index * 2;
                    bytes[index] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
                }
                return bytes;
            }
        }
        throw new IllegalArgumentException("Invalid hex");
    }

    /** AES-CMAC of the given data. */
    public static byte[] cmac(byte[] key, byte[] data) {
        if (key.length != 16) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] subkey1 = doubleBlock(aesEncryptBlock(key, new byte[16]));
        byte[] subkey2 = doubleBlock(subkey1);
        // Empty data still counts as one block, so the loop below is skipped and only the padded
        // final block is encrypted.
        int blockCount = Math.max(1, (data.length + 15) / 16);
        // Example: 32 bytes gives 2 complete blocks and uses subkey1. 20 bytes gives 2 blocks with
        // 4 bytes left over, uses subkey2, and sets lastBlock[4] to 0x80.
        boolean completeBlock = data.length != 0 && data.length % 16 == 0;
        byte[] lastBlock = new byte[16];
        int lastBlockStart = (blockCount - 1) * 16;
        int remaining = data.length - lastBlockStart;
        if (remaining > 0) {
            ArraysKt.copyInto(data, lastBlock, 0, lastBlockStart, data.length);
        }
        if (!completeBlock) {
            // Appends the single 0x80 padding byte after the copied tail. The remaining bytes of
            // lastBlock are already zero.
            lastBlock[remaining] = -128;
        }
        byte[] state = new byte[16];
        // CBC chaining over every block except the last, which gets the subkey treatment below.
        for (int block = 0; block < blockCount - 1; block++) {
            int start = block * 16;
            state = aesEncryptBlock(key, xorBlock(state, ArraysKt.copyOfRange(data, start, start + 16)));
        }
        return aesEncryptBlock(key, xorBlock(state, xorBlock(lastBlock, completeBlock ? subkey1 : subkey2)));
    }

    public static String toHex(byte[] bytes) {
        // Each byte goes through ByteHexFormatter, with no separator and no limit (-1).
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", new ByteHexFormatter(3));
    }

    /**
     * Returns a map that always holds the eight default keys. Fields are overwritten as decoding
     * succeeds, so on failure the map keeps whatever was filled in before the error and gets
     * parseError set to "invalid_frame" instead of throwing. cmacMatch stays null unless a tag
     * check ran.
     */
    public static LinkedHashMap<String, Object> parseFrame(String advertisementHex, String expectedMac, String boundMac, byte[] pairKey) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("frameType", "UNKNOWN");
        result.put("mac", "");
        result.put("seq", null);
        result.put("reason", null);
        result.put("reasonText", "");
        result.put("cmacMatch", null);
        result.put("macMatch", Boolean.FALSE);
        result.put("payloadHex", "");
        try {
            byte[] payload = extractPayload(parseHex(advertisementHex, null));
            result.put("payloadHex", ArraysKt.joinToString(payload, "", "", "", -1, "...", new ByteHexFormatter(3)));
            // Every payload must start with byte 0xA1 followed by a frame-type byte.
            if (payload.length < 2 || payload[0] != -95) {
                throw new IllegalArgumentException("Invalid SecureCast magic");
            }
            int frameType = payload[1] & 0xff;
            String frameTypeName;
            switch (frameType) {
                case 2:
                    frameTypeName = "DISCOVERY";
                    break;
                case 16:
                    frameTypeName = "PAIR_SET_KEY";
                    break;
                case 64:
                    frameTypeName = "CONTROL";
                    break;
                case 80:
                    frameTypeName = "CLEAR_BIND";
                    break;
                case 128:
                    frameTypeName = "NORMAL_STATUS";
                    break;
                case 129:
                    frameTypeName = "PAIR_ACK";
                    break;
                case 130:
                    frameTypeName = "CONTROL_ACK";
                    break;
                case 131:
                    frameTypeName = "REJECT_STATUS";
                    break;
                default:
                    frameTypeName = "UNKNOWN";
                    break;
            }
            result.put("frameType", frameTypeName);
            boolean discovery = frameType == 2;
            // An unrecognised type has already been recorded as UNKNOWN before this rejects it.
            if (!Arrays.asList(2, 16, 64, 80, 128, 129, 130, 131).contains(frameType)) {
                throw new IllegalArgumentException("Unknown frame type");
            }
            // Discovery layout: version at 2, product ID length at 3, MAC at 4 to 9, bind epoch
            // little-endian at 10 to 11, product ID from 12. It has no sequence or tag.
            if (discovery) {
                if (payload.length < 12) {
                    throw new IllegalArgumentException("Truncated discovery");
                }
                int productIdLength = payload[3] & 0xff;
                // The product ID length must be 1 to 12, and the payload must end exactly after
                // it. Example: length 5 needs a 17-byte payload.
                if (1 > productIdLength || productIdLength >= 13 || payload.length != productIdLength + 12) {
                    throw new IllegalArgumentException("Invalid discovery length");
                }
                byte[] productId = ArraysKt.copyOfRange(payload, 12, payload.length);
                for (byte character : productId) {
                    int code = character & 0xff;
                    // Only printable ASCII, codes 32 to 126, is accepted.
                    if (32 > code || code >= 127) {
                        throw new IllegalArgumentException("Invalid product ID");
                    }
                }
                result.put("productId", new String(payload, 12, productIdLength, Charsets.US_ASCII));
                result.put("version", payload[2] & 0xff);
                result.put("bindEpoch", readUInt16Le(payload, 10));
            } else if (payload.length != (frameType != 64 && frameType != 80 ? 24 : 22)) {
                throw new IllegalArgumentException("Invalid frame length");
            }
            // The frame MAC is formatted the same way normalizeMac formats expectedMac, so the
            // macMatch comparison is string equality.
            String frameMac = ArraysKt.joinToString(ArraysKt.copyOfRange(payload, discovery ? 4 : 2, discovery ? 10 : 8), "", "", "", -1, "...", new ByteHexFormatter(3));
            result.put("mac", frameMac);
            result.put("macMatch", Objects.equals(frameMac, normalizeMac(expectedMac)));
            // PAIR_SET_KEY frames (type 16) get only their MAC decoded: no sequence and no tag
            // check.
            if (!discovery && frameType != 16) {
                long seq = 0L;
                for (int index = 0; index <= 3; index++) {
                    // Reads bytes 8 to 11 little-endian into an unsigned value, the reverse of
                    // buildCommandFrame.
                    seq |= (payload[8 + index] & 0xffL) << index * 8;
                }
                result.put("seq", seq);
                if (frameType != 64 && frameType != 80) {
                    if (frameType != 128) {
                        // Types 129, 130 and 131 share this layout: status byte, reason byte, then
                        // a little-endian 16-bit aux value at 14.
                        result.put("doorStatus", payload[12] & 0xff);
                        result.put("reason", payload[13] & 0xff);
                        int reason = payload[13] & 0xff;
                        String reasonText;
                        switch (reason) {
                            case 0:
                                reasonText = "OK";
                                break;
                            case 1:
                                reasonText = "unbound";
                                break;
                            case 2:
                                reasonText = "auth_fail";
                                break;
                            case 4:
                                reasonText = "replay";
                                break;
                            case 5:
                                reasonText = "pair_ok";
                                break;
                            case 6:
                                reasonText = "cleared";
                                break;
                            case 7:
                                reasonText = "unsupported";
                                break;
                            default:
                                reasonText = "unknown";
                                break;
                        }
                        result.put("reasonText", reasonText);
                        result.put("aux", readUInt16Le(payload, 14));
                        if (frameType == 129) {
                            // For PAIR_ACK the same two bytes are also reported as bindEpoch.
                            result.put("bindEpoch", readUInt16Le(payload, 14));
                        }
                    } else {
                        // Unlike the other fields, reportType and doorStatus here are read
                        // big-endian.
                        result.put("reportType", (payload[12] & 0xff) << 8 | payload[13] & 0xff);
                        result.put("reportData", ArraysKt.joinToString(ArraysKt.copyOfRange(payload, 14, 16), "", "", "", -1, "...", new ByteHexFormatter(3)));
                        // The stored value is a boxed Integer, so it compares equal to the boxed
                        // literal 255.
                        if (Objects.equals(result.get("reportType"), 255)) {
                            result.put("doorStatus", (payload[14] & 0xff) << 8 | payload[15] & 0xff);
                        }
                    }
                } else {
                    result.put("cmd", payload[12] & 0xff);
                    result.put("arg", payload[13] & 0xff);
                }
                // boundMac is compared as given with the formatted frame MAC, so it must already
                // be in that format. A pairKey that is not 16 bytes makes cmac throw, which is
                // reported as invalid_frame.
                if (pairKey != null && Objects.equals(boundMac, frameMac)) {
                    byte[] frameKey;
                    if (frameType != 64 && frameType != 80) {
                        if (frameType != 129) {
                            frameKey = cmac(pairKey, ArraysKt.plus(new byte[]{2}, "S01UP".getBytes(Charsets.US_ASCII)));
                        } else {
                            // PAIR_ACK is checked with the pair key itself. A copy is used so that
                            // the zeroing below does not clear the caller's array.
                            frameKey = Arrays.copyOf(pairKey, pairKey.length);
                        }
                    } else {
                        frameKey = cmac(pairKey, ArraysKt.plus(new byte[]{1}, "S01DN".getBytes(Charsets.US_ASCII)));
                    }
                    try {
                        int tagStart = payload.length - 8;
                        // The tag is the last 8 bytes, checked against the first 8 bytes of the
                        // CMAC over everything before them.
                        byte[] expectedTag = Arrays.copyOf(cmac(frameKey, ArraysKt.copyOfRange(payload, 0, tagStart)), 8);
                        // MessageDigest.isEqual compares the arrays in time independent of where
                        // they differ.
                        result.put("cmacMatch", MessageDigest.isEqual(expectedTag, ArraysKt.copyOfRange(payload, tagStart, payload.length)));
                    }
                    finally {
                        ArraysKt.fill(frameKey, (byte) 0, 0, frameKey.length);
                    }
                    return result;
                }
            }
            return result;
        }
        catch (IllegalArgumentException illegalArgumentException) {
            result.put("parseError", "invalid_frame");
            return result;
        }
    }

    public static String normalizeMac(String mac) {
        // Throws unless the input parses to exactly 6 bytes.
        return ArraysKt.joinToString(parseHex(mac, 6), "", "", "", -1, "...", new ByteHexFormatter(3));
    }

    /** Parses a 16-byte pair key, rejecting all-zero and all-0xFF keys. */
    public static byte[] parsePairKey(String value) {
        byte[] key = parseHex(value, 16);
        // The outer loop skips zero bytes. The first non-zero byte leads to the inner scan, which
        // accepts the key as soon as any byte is not 0xFF. If every byte is 0xFF, break leads to
        // the throw. If every byte is zero, the outer loop finishes and also throws.
        for (byte current : key) {
            if (current == 0) {
                continue;
            }
            for (byte other : key) {
                if (other != -1) {
                    return key;
                }
            }
            break;
        }
        throw new IllegalArgumentException("Invalid pair key");
    }

    /** Finds the SecureCast payload in raw advertising data, either bare or inside an AD structure. */
    public static byte[] extractPayload(byte[] data) {
        // A bare payload that starts with the two-byte prefix E7 FE is returned without its
        // prefix. Its 0xA1 magic is checked later by parseFrame.
        if (data.length >= 2 && data[0] == -25 && data[1] == -2) {
            return ArraysKt.copyOfRange(data, 2, data.length);
        }
        if (data.length != 0 && data[0] == -95) {
            return data;
        }
        int offset = 0;
        while (offset < data.length) {
            // Each structure is a length byte counting the type byte plus the value, so a zero
            // length ends the walk.
            int length = data[offset] & 0xff;
            if (length == 0) {
                break;
            }
            int end = offset + length;
            // end is the index of the structure's last byte, so it must lie inside data. Example:
            // 04 FF E7 FE A1 gives end 4, value E7 FE A1, and returns A1.
            if (end >= data.length) {
                throw new IllegalArgumentException("Truncated advertising structure");
            }
            int type = data[offset + 1] & 0xff;
            byte[] value = ArraysKt.copyOfRange(data, offset + 2, end + 1);
            // A type-255 value needs the two-byte prefix plus at least one payload byte.
            if (type == 255 && value.length >= 3 && value[0] == -25 && value[1] == -2) {
                return ArraysKt.copyOfRange(value, 2, value.length);
            }
            if ((type == 2 || type == 3) && value.length != 0 && value[0] == -95) {
                return value;
            }
            offset += length + 1;
        }
        throw new IllegalArgumentException("No SecureCast payload");
    }

    /** Formats consecutive little-endian 16-bit values as four-digit hex strings. */
    public static ArrayList<String> toUint16HexList(byte[] bytes) {
        int length = bytes.length;
        // Accepts an even length from 2 to 26 bytes, which is 1 to 13 values. Example: 34 12 gives
        // "1234".
        if (2 > length || length >= 27 || bytes.length % 2 != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        ArrayList<String> list = new ArrayList<>(bytes.length / 2);
        for (int offset = 0; offset < bytes.length; offset += 2) {
            int low = bytes[offset] & 0xff;
            list.add(String.format("%04X", (bytes[offset + 1] & 0xff) << 8 | low));
        }
        return list;
    }

    /** Doubles a block in GF(2^128), as used for CMAC subkey derivation. */
    public static byte[] doubleBlock(byte[] block) {
        byte[] result = new byte[16];
        int carry = 0;
        // Shifts the whole block left by one bit from the last byte to the first, carrying each
        // byte's top bit into the byte before it.
        for (int index = 15; -1 < index; index--) {
            int value = block[index] & 0xff;
            result[index] = (byte) (carry | value << 1);
            carry = value >>> 7;
        }
        if ((block[0] & 0x80) != 0) {
            // A bit shifted out of byte 0 is folded back into the last byte as 0x87.
            result[15] ^= 0x87;
        }
        return result;
    }

    public static int readUInt16Le(byte[] bytes, int offset) {
        int low = bytes[offset] & 0xff;
        // Example: bytes 34 12 give 0x1234, which is 4660.
        return (bytes[offset + 1] & 0xff) << 8 | low;
    }

    /**
     * Always returns 16 bytes, so both inputs need at least 16 bytes.
     */
    public static byte[] xorBlock(byte[] first, byte[] second) {
        byte[] result = new byte[16];
        for (int index = 0; index < 16; index++) {
            result[index] = (byte) (first[index] ^ second[index]);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
