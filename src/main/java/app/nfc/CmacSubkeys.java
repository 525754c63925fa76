/*
 * Shifts a 16-byte block left by one bit across all bytes and folds a constant into the last byte
 * when the top bit falls off.
 */
package app.nfc;

public abstract class CmacSubkeys {
    public static byte[] doubleBlock(byte[] value) {
        if (value.length != 16) {
            throw new IllegalArgumentException("value must be a block.");
        } else {
            byte[] out = new byte[16];
            for (int i = 0; i < 16; ++i) {
                out[i] = (byte) ((value[i] << 1) & 0xfe);
                if (i < 15) {
                    out[i] |= (byte) ((value[i + 1] >> 7) & 0x1);
                }
            }
            // Sign extension turns a set top bit into 0x87 after masking; a clear top bit gives 0.
            out[15] ^= (byte) ((value[0] >> 7) & 0x87);
            return out;
        }
    }
}
