/*
 * Writes name/content string pairs as entries of a ZIP archive onto the given stream and returns
 * how many bytes reached that stream. The supplier is polled before the loop, before each entry
 * and once more after the archive is closed, and ensureNotCancelled throws CancellationException
 * whenever it yields false. A byte count of zero ends in IllegalStateException instead of a
 * return.
 */
package app.nfc;

import com.zalnevel.factory.factory_pad.CountingOutputStream;
import com.zalnevel.factory.factory_pad.ProviderSupplier;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import kotlin.text.Charsets;
import kotlin.Pair;
import kotlin.io.CloseableKt;

public abstract class DiagnosticArchiver {
    /**
     * Each list element must be a Pair of two Strings. Contents are encoded as UTF-8, so "é" adds
     * two bytes before compression.
     */
    public static long writeArchive(OutputStream stream, List entries, ProviderSupplier cancelled) throws IOException {
        CountingOutputStream countingStream = new CountingOutputStream(stream);
        ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(countingStream, 8192));
        try {
            ensureNotCancelled(cancelled);
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Pair entry = (Pair) it.next();
                String entryName = (String) entry.getFirst();
                String entryContent = (String) entry.getSecond();
                ensureNotCancelled(cancelled);
                zipStream.putNextEntry(new ZipEntry(entryName));
                byte[] contentBytes = entryContent.getBytes(Charsets.UTF_8);
                zipStream.write(contentBytes);
                zipStream.closeEntry();
            }
        } catch (Throwable th) {
            // On any throwable the ZIP stream is closed with closeFinally, which keeps the
            // original throwable as the primary one, and that original is then rethrown.
            try {
                throw th;
            } catch (Throwable th2) {
                CloseableKt.closeFinally(zipStream, th);
                throw th2;
            }
        }
        // Close writes the ZIP trailer and flushes the 8192-byte buffer, so bytesWritten is read
        // only after this step; before it, buffered bytes would be missing from the count.
        zipStream.close();
        ensureNotCancelled(cancelled);
        long bytesWritten = countingStream.bytesWritten;
        if (bytesWritten > 0) {
            return bytesWritten;
        }
        throw new IllegalStateException("empty diagnostic archive");
    }

    /**
     * A supplier result of true lets work continue; false throws.
     */
    public static final void ensureNotCancelled(ProviderSupplier cancelled) {
        if (!(Boolean) cancelled.invoke()) {
            throw new CancellationException();
        }
    }
}
