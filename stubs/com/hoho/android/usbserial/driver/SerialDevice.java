// Part of the usb-serial-for-android stand-in, not of the real library: the device at the far end
// of a stand-in serial port. A test (or the start example) plugs a device in under the UsbDevice's
// name; a port opened on that UsbDevice then talks to it, and unplugging it makes the port fail as
// a pulled cable does.
package com.hoho.android.usbserial.driver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface SerialDevice {
    /** Plugged-in devices by UsbDevice.getDeviceName(). */
    Map<String, SerialDevice> PLUGGED = new ConcurrentHashMap<>();

    /** Takes the bytes the host sent and returns the bytes the device sends back (maybe none). */
    byte[] receive(byte[] data);
}
