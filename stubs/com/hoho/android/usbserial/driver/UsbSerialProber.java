// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialProber: the
// default prober knows one chip, the CH340 (vendor 0x1a86, product 0x7523).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for a supported device, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device.getVendorId() == 0x1a86 && device.getProductId() == 0x7523) {
            return new Ch34xSerialDriver(device);
        }
        return null;
    }
}
