/*
 * Independent, stateless helpers for NFC tag work: hashing bytes to hex, recognising app-link
 * URIs, validating a two-record NDEF readback, identifying an NTAG chip from its version bytes,
 * and reading tag pages into a buffer. isNfcAppLink and parseUrlRecord check the same host and
 * /nfc path at different strictness.
 */
package app.nfc;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import com.zalnevel.factory.factory_pad.NdefRecordInfo;
import com.zalnevel.factory.factory_pad.NfcTagFunction;
import com.zalnevel.factory.factory_pad.ReadbackRecord;
import com.zalnevel.factory.factory_pad.TagType;
import format.ByteHexFormatter;
import kotlin.text.StringsKt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class NfcUtils {
   public static String sha256Hex(byte[] data) {
        try {
            // The digest is joined with empty separator, prefix and postfix and no length limit.
            // Its 32 bytes therefore yield one unbroken string, with each byte rendered by
            // ByteHexFormatter.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            return ArraysKt.joinToString(digest, "", "", "", -1, "...", new ByteHexFormatter(7));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static boolean isNfcAppLink(String uri) {
        Intrinsics.checkNotNullParameter(uri, "value");
        URI uri2 = null;
        try {
            uri2 = new URI((String) uri);
        } catch (Throwable unused) {
            // A value that does not parse is not an app link.
        }
        if ((uri2 instanceof URI ? (URI) uri2 : null) != null) {
            URI normalize = uri2.normalize();
            String path = normalize != null ? normalize.getPath() : null;
            if (path != null) {
                // Runs of leading slashes collapse to one, so a path of //nfc/abc is checked as
                // /nfc/abc.
                Pattern compile = Pattern.compile("^/+");
                Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                path = compile.matcher(path).replaceAll("/");
                Intrinsics.checkNotNullExpressionValue(path, "replaceAll(...)");
            }
            String rawHost = uri2.getHost();
            if (rawHost != null) {
                // Trailing dots are dropped from the host and the comparison ignores case, so an
                // upper-case host ending in a dot still matches.
                String host = StringsKt.trimEnd((String) rawHost, '.');
                // The path must be exactly /nfc or start with /nfc/. So /nfc/abc passes, while
                // /nfcabc and a missing path fail.
                if ((host == null || !host.equalsIgnoreCase("applink.acme.example") || (!Intrinsics.areEqual(path, "/nfc") && (path == null || !path.startsWith("/nfc/")))) ? false : true) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts exactly two records. The first must be a well-known URI record (TNF 1, type U) with
     * no ID, whose link is an https app link ending in 32 lowercase hex characters. The second
     * must be an external-type record (TNF 4) with no ID, no URI and the expected package. Any
     * other shape yields null.
     */
    public static ReadbackRecord parseUrlRecord(ArrayList arrayList) {
        if (arrayList.size() == 2) {
            NdefRecordInfo uriRecord = (NdefRecordInfo) arrayList.get(0);
            NdefRecordInfo packageRecord = (NdefRecordInfo) arrayList.get(1);
            String link = uriRecord.uri;
            if (link != null) {
                String androidPackage = packageRecord.androidPackage;
                if (androidPackage == null) {
                    return null;
                }
                if ((uriRecord.tnf == 1) && uriRecord.type.equals("U")) {
                    if (!(uriRecord.idLength == 0) || !Pattern.compile("https://applink\\.acme\\.example/nfc/[0-9a-f]{32}").matcher(link).matches()) {
                        return null;
                    }
                    if (!(uriRecord.androidPackage == null) || !(packageRecord.tnf == 4) || !packageRecord.type.equals("android.com:pkg") || !(packageRecord.idLength == 0) || !androidPackage.equals("iot.vendor.example") || packageRecord.uri != null) {
                        return null;
                    }
                    return new ReadbackRecord(link, androidPackage);
                }
            }
        }
        return null;
    }

    public static TagType detectNtagType(byte[] version) {
        if (version.length != 8) {
            return null;
        }
        ArrayList arrayList = new ArrayList(version.length);
        for (byte b : version) {
            // Masking with 255 turns signed bytes into 0 to 255, so the header compares as
            // unsigned values.
            arrayList.add(Integer.valueOf(b & 255));
        }
        // The first six bytes must match the fixed header and the last must be 3. Byte 6 then
        // picks the model: 15, 17 or 19 give NTAG213, NTAG215 or NTAG216, with capacities 144, 504
        // or 888, and anything else gives null.
        if (!CollectionsKt.take(arrayList, 6).equals(CollectionsKt.listOf(new Integer[]{0, 4, 4, 2, 1, 0})) || ((Number) arrayList.get(7)).intValue() != 3) {
            return null;
        }
        int intValue = ((Number) arrayList.get(6)).intValue();
        if (intValue == 15) {
            return new TagType("NTAG213", 144);
        }
        if (intValue == 17) {
            return new TagType("NTAG215", 504);
        }
        if (intValue != 19) {
            return null;
        }
        return new TagType("NTAG216", 888);
    }

    /**
     * Calls the read function with page number size/4 + 4 and appends the result until the buffer
     * reaches targetSize or maxSize. An empty buffer reads page 4 first; after 16 bytes the next
     * read is page 8. Output is not trimmed, so it can exceed both limits, and a read that returns
     * no bytes never advances the loop.
     */
    public static final byte[] readPages(ByteArrayOutputStream byteArrayOutputStream, int maxSize, NfcTagFunction nfcTagFunction, int targetSize) throws IOException {
        while (byteArrayOutputStream.size() < targetSize && byteArrayOutputStream.size() < maxSize) {
            byteArrayOutputStream.write((byte[]) nfcTagFunction.invoke(Integer.valueOf((byteArrayOutputStream.size() / 4) + 4)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
