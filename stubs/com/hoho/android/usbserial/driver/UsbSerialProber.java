// Stand-in for usb-serial-for-android's com.hoho.android.usbserial.driver.UsbSerialProber: the
// default prober knows one chip, the CH340 (vendor 0x1a86, product 0x7523). Its driver has one port,
// which instead of the chip's bulk endpoints talks to the SerialDevice plugged in under the
// UsbDevice's name (see SerialDevice), so it drives no real hardware.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for a supported device, else null. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        if (device.getVendorId() == 0x1a86 && device.getProductId() == 0x7523) {
            return new BridgeDriver(device);
        }
        return null;
    }

    private static final class BridgeDriver implements UsbSerialDriver {
        private final UsbSerialPort port;

        BridgeDriver(UsbDevice device) {
            this.port = new BridgePort(device);
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return Collections.singletonList(port);
        }

        static final class BridgePort implements UsbSerialPort {
            private final UsbDevice device;
            private UsbDeviceConnection connection;
            private SerialDevice peer;
            private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

            BridgePort(UsbDevice device) {
                this.device = device;
            }

            @Override
            public synchronized void open(UsbDeviceConnection connection) throws IOException {
                if (this.connection != null) {
                    throw new IOException("Already open");
                }
                if (connection == null) {
                    throw new IOException("No connection");
                }
                SerialDevice peer = SerialDevice.PLUGGED.get(device.getDeviceName());
                if (peer == null) {
                    throw new IOException("No device answers on " + device.getDeviceName());
                }
                this.connection = connection;
                this.peer = peer;
                incoming.reset();
            }

            @Override
            public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
                // The four line settings are ignored in this stub, unlike the library's CH340
                // driver, which sends them to the chip; only the open and still-plugged checks
                // run.
                line();
            }

            @Override
            public void setDTR(boolean value) throws IOException {
                // The value is ignored here, unlike the library, which sets the chip's DTR line;
                // only the open and still-plugged checks run.
                line();
            }

            @Override
            public void setRTS(boolean value) throws IOException {
                // Likewise RTS is set on no line in this stub, unlike the library.
                line();
            }

            @Override
            public void write(byte[] src, int timeout) throws IOException {
                byte[] answer = line().receive(src.clone());
                synchronized (this) {
                    incoming.write(answer, 0, answer.length);
                    notifyAll();
                }
            }

            @Override
            public int read(byte[] dest, int timeout) throws IOException {
                line();
                synchronized (this) {
                    if (incoming.size() == 0) {
                        try {
                            wait(timeout);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException(e);
                        }
                    }
                    byte[] all = incoming.toByteArray();
                    int count = Math.min(dest.length, all.length);
                    System.arraycopy(all, 0, dest, 0, count);
                    incoming.reset();
                    incoming.write(all, count, all.length - count);
                    return count;
                }
            }

            @Override
            public synchronized void close() throws IOException {
                if (connection == null) {
                    throw new IOException("Already closed");
                }
                connection.close();
                connection = null;
                peer = null;
            }

            private synchronized SerialDevice line() throws IOException {
                if (connection == null) {
                    throw new IOException("Not open");
                }
                if (SerialDevice.PLUGGED.get(device.getDeviceName()) != peer) {
                    throw new IOException("Device unplugged");
                }
                return peer;
            }
        }
    }
}
