package format;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * Turns one byte into two hex digits for joinToString with an empty separator. Kind 7 gives lower
 * case (fingerprints and binding keys); the other kinds give upper case: 5 and 6 for tag ids, 3 for
 * the BLE frames.
 */
public final class ByteHexFormatter implements Function1<Byte, CharSequence> {
    public final int kind;

    public ByteHexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final CharSequence invoke(Byte value) {
        return String.format(Locale.ROOT, this.kind == 7 ? "%02x" : "%02X", value & 0xff);
    }
}
