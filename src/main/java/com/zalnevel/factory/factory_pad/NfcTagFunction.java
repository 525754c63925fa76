/*
 * One-argument Kotlin function with two modes. Kind 0 reads 16 bytes from an NfcA tag at a page
 * index. Any other kind ties a card uid to a salt in the session's shared preferences, so a salt
 * accepts only the first uid saved for it.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import format.ByteHexFormatter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import android.nfc.tech.NfcA;

import java.io.IOException;
import java.security.MessageDigest;

public final class NfcTagFunction implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object value;
    public final Object reader;

    public NfcTagFunction(Object owner, Object value, Object reader, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.reader = reader;
    }

    @Override
    public final Object invoke(Object o) {
        try {
            int kind = this.kind;
            Object reader = this.reader;
            Object value = this.value;
            Object owner = this.owner;
            switch (kind) {
                case 0: {
                    NfcIssuer issuer = (NfcIssuer) owner;
                    TagSession session = (TagSession) value;
                    NfcA nfcA = (NfcA) reader;
                    int blockIndex = ((Integer) o).intValue();
                    issuer.ensureActive(session);
                    // 0x30 is the NFC Forum Type 2 READ command, which answers with 16 bytes (four
                    // pages) from the given page; only the low 8 bits of the index are sent.
                    byte[] response = nfcA.transceive(new byte[]{48, (byte)blockIndex});
                    if (response.length != 16) {
                        throw new IOException("NTAG READ");
                    }
                    return response;
                }
                default: {
                    ScanGuardTask guard = (ScanGuardTask) owner;
                    String salt = (String) value;
                    Pcr532Session session = (Pcr532Session) reader;
                    String uid = (String) o;
                    Intrinsics.checkNotNullParameter(uid, "uid");
                    guard.invoke();
                    byte[] bytes = salt.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
                    Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
                    // The key is the salt's SHA-256, each byte rendered by ByteHexFormatter and
                    // joined with no separator; a limit of -1 keeps all 32 bytes.
                    String key = ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteHexFormatter(7));
                    String stored = session.preferences.getString(key, null);
                    // A saved uid that differs fails with PCR_BOUND_CARD; the same uid passes
                    // without writing again.
                    if (stored != null && !stored.equals(uid)) {
                        throw new DeviceException("PCR_BOUND_CARD", "本预约已写入另一张实体卡，请保留该卡恢复确认");
                    }
                    // commit writes synchronously and returns false on failure, which is reported
                    // as PCR_STORAGE.
                    if (stored == null && !session.preferences.edit().putString(key, uid).commit()) {
                        throw new DeviceException("PCR_STORAGE", "无法保存卡片进度，尚未写入");
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at runtime and T is inferred as RuntimeException at the call, so
        // checked exceptions such as IOException pass through unwrapped.
        throw (T) thrown;
    }
}
