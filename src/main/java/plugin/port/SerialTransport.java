package plugin.port;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * The PCR532 reader's serial transport over an opened {@link UsbSerialPort} (115200 8N1). It reads
 * in blocks and hands out single bytes, keeping what is left of a block for the next call, since
 * frames arrive in pieces. It never closes the port: the session owns it. The int argument of the
 * constructor is a class id and is not used.
 */
public final class SerialTransport {
    private final UsbSerialPort port;
    private final byte[] buffer = new byte[64];
    private int position;
    private int length;

    public SerialTransport(int kind, UsbSerialPort port) {
        this.port = port;
    }

    public void write(byte[] data) throws IOException {
        port.write(data, 500);
    }

    /** The next byte (0..255), or -1 when none arrives within timeoutMs. */
    public int read(int timeoutMs) throws IOException {
        if (position == length) {
            position = 0;
            length = Math.max(0, port.read(buffer, timeoutMs));
            if (length == 0) {
                return -1;
            }
        }
        return buffer[position++] & 0xff;
    }

    /** Drops everything still buffered or arriving, such as a late reply to an aborted command. */
    public void drain() throws IOException {
        position = 0;
        length = 0;
        while (port.read(buffer, 20) > 0) {
            // discard
        }
    }
}
