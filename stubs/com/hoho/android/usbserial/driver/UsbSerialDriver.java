// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialDriver (only the
// members this project calls).
package com.hoho.android.usbserial.driver;

import java.util.List;

public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
}
