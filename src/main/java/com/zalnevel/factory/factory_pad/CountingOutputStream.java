/*
 * OutputStream wrapper that forwards each call to the wrapped stream and counts the bytes written
 * through it.
 */
package com.zalnevel.factory.factory_pad;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
    public final OutputStream stream;
    public long bytesWritten;

    public CountingOutputStream(OutputStream outputStream) {
        this.stream = outputStream;
    }

    @Override
    public final void close() throws IOException {
        this.stream.close();
    }

    @Override
    public final void flush() throws IOException {
        this.stream.flush();
    }

    @Override
    public final void write(int b) throws IOException {
        this.stream.write(b);
        // The count grows only after the wrapped write returns, so a write that throws adds
        // nothing.
        this.bytesWritten++;
    }

    @Override
    public final void write(byte[] value, int offset, int len) throws IOException {
        Intrinsics.checkNotNullParameter(value, "value");
        this.stream.write(value, offset, len);
        // The inherited write(byte[]) calls this overload, so whole-array writes are counted too.
        this.bytesWritten += len;
    }
}
