/*
 * Runs one of two jobs, chosen by the constructor used. Kind 0 opens a USB serial reader off the
 * main thread. It probes for a driver, opens the device with the session's UsbManager and opens
 * the first port at 115200 baud. It then wakes the reader and posts either a UsbConnectTask on
 * success or a ConnectErrorReporter on failure to the main handler. Kind 1 passes a camera
 * buffer-lost event on to a wrapped capture callback.
 */
package com.zalnevel.factory.factory_pad;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.view.Surface;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;

import cameraimpl.CaptureCallbackHolder;
import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import plugin.port.SerialTransport;

public final class UsbConnectTask2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object owner;
    public final long startNanos;
    public final Object third;
    public final Object callback;

    /**
     * The USB connect job (kind 0). The fields first, owner, third and callback hold the device,
     * session, capture id and result in that order.
     */
    public UsbConnectTask2(UsbDevice usbDevice, Pcr532Session pcr532Session, long startNanos, CaptureId captureId, MethodChannel.Result resultCallback) {
        this.kind = 0;
        this.first = usbDevice;
        this.owner = pcr532Session;
        this.startNanos = startNanos;
        this.third = captureId;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                UsbDevice usbDevice = (UsbDevice) this.first;
                Pcr532Session pcr532Session = (Pcr532Session) this.owner;
                Handler handler = pcr532Session.mainHandler;
                long startNanos = this.startNanos;
                CaptureId captureId = (CaptureId) this.third;
                MethodChannel.Result resultCallback = (MethodChannel.Result) this.callback;
                UsbSerialPort usbSerialPort = null;
                try {
                    // The cancel check runs before probing and again after wakeUp, and the reader
                    // receives it as well, so the connect can stop at each of these points.
                    CancelCheckTask cancelCheckTask = new CancelCheckTask(pcr532Session, startNanos, captureId);
                    cancelCheckTask.invoke();
                    // A device without a supported driver fails before any connection is opened.
                    UsbSerialDriver probeDevice = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
                    if (probeDevice == null) {
                        throw new DeviceException("PCR_DRIVER", "该 USB 串口不受支持");
                    }
                    UsbDeviceConnection openDevice = pcr532Session.usbManager.openDevice(usbDevice);
                    if (openDevice == null) {
                        throw new DeviceException("PCR_PERMISSION", "无法打开 USB 读卡器");
                    }
                    List<UsbSerialPort> ports = probeDevice.getPorts();
                    // Only the first port is used. With no ports, the connection opened just above
                    // is closed here, because the catch below closes only a port.
                    usbSerialPort = (UsbSerialPort) CollectionsKt.firstOrNull(ports);
                    if (usbSerialPort == null) {
                        openDevice.close();
                        throw new DeviceException("PCR_DRIVER", "读卡器没有可用串口");
                    }
                    usbSerialPort.open(openDevice);
                    // These are 115200 baud, 8 data bits and 1 stop bit, with parity value 0. DTR
                    // and RTS are then both cleared.
                    usbSerialPort.setParameters(115200, 8, 1, 0);
                    usbSerialPort.setDTR(false);
                    usbSerialPort.setRTS(false);
                    // wakeUp returns reader information, which is handed to UsbConnectTask.
                    String readerInfo = new Pn532Reader(new SerialTransport(28, usbSerialPort), cancelCheckTask).wakeUp();
                    cancelCheckTask.invoke();
                    handler.post(new UsbConnectTask(pcr532Session, startNanos, captureId, usbSerialPort, usbDevice, readerInfo, resultCallback));
                    return;
                } catch (Exception e) {
                    // Close a port that was already opened before reporting the failure
                    if (usbSerialPort != null) {
                        // The port reference is set before open, so a port whose open call failed
                        // still gets a close attempt. Any error from close is wrapped and
                        // discarded, so the original failure is the one reported.
                        try {
                            usbSerialPort.close();
                        } catch (Throwable th) {
                            ResultKt.createFailure(th);
                        }
                    }
                    // The (callback, error) constructor selects the USB-reader reporting mode in
                    // ConnectErrorReporter.
                    handler.post(new ConnectErrorReporter(resultCallback, e));
                    return;
                }
            default:
                CaptureCallbackHolder captureHolder = (CaptureCallbackHolder) this.first;
                CameraCaptureSession session = (CameraCaptureSession) this.owner;
                CaptureRequest request = (CaptureRequest) this.third;
                Surface surface = (Surface) this.callback;
                ((CameraCaptureSession.CaptureCallback) captureHolder.callback).onCaptureBufferLost(session, request, surface, this.startNanos);
                return;
        }
    }

    /**
     * Reuses the generic fields for a camera event: holder, session, request and surface. The
     * frame number goes into the long slot.
     */
    public UsbConnectTask2(CaptureCallbackHolder captureHolder, CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, Surface surface, long frameNumber) {
        this.kind = 1;
        this.first = captureHolder;
        this.owner = cameraCaptureSession;
        this.third = captureRequest;
        this.callback = surface;
        this.startNanos = frameNumber;
    }
}
