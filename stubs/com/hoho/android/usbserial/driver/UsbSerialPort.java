// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialPort (only the
// members this project calls). The library is not served by Maven Central.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    /** Opens the port on the connection, which the port then owns: close() closes it. */
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Reads what arrives within timeout ms into dest; 0 when nothing does. */
    int read(byte[] dest, int timeout) throws IOException;

    /** Closes the port and its connection. */
    void close() throws IOException;
}
