/*
 * Finishes a USB reader connection attempt after the port has been opened. run accepts the port
 * only when the session is in the foreground and not disposed, its generation still equals the
 * value captured for this attempt, and the capture is still current. It then stores the port,
 * device and firmware and replies with the session status. Otherwise the port is closed and the
 * caller receives PCR_CANCELLED.
 */
package com.zalnevel.factory.factory_pad;

import android.hardware.usb.UsbDevice;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;

public final class UsbConnectTask implements Runnable {
    public final Pcr532Session owner;
    /**
     * Compared against the session's generation counter in run.
     */
    public final long timestamp;
    public final CaptureId capture;
    public final UsbSerialPort port;
    public final UsbDevice device;
    public final String firmware;
    public final MethodChannel.Result callback;

    public UsbConnectTask(Pcr532Session pcr532Session, long j, CaptureId captureId, UsbSerialPort usbSerialPort, UsbDevice device, String firmware, MethodChannel.Result callback) {
        this.owner = pcr532Session;
        this.timestamp = j;
        this.capture = captureId;
        this.port = usbSerialPort;
        this.device = device;
        this.firmware = firmware;
        this.callback = callback;
    }

    // Keeps the opened port only if the connection attempt is still current; otherwise closes it
    @Override
    public final void run() {
        Pcr532Session pcr532Session = this.owner;
        long j = this.timestamp;
        CaptureId captureId = this.capture;
        UsbSerialPort usbSerialPort = this.port;
        UsbDevice usbDevice = this.device;
        String str = this.firmware;
        MethodChannel.Result resultCallback = this.callback;
        // Example: if this task carries 4 and the session's generation has since been bumped to 5,
        // the check fails and the opened port is closed.
        if (pcr532Session.foreground && !pcr532Session.disposed && pcr532Session.generation == j && pcr532Session.captureState.isCurrentCapture(captureId)) {
            pcr532Session.port = usbSerialPort;
            pcr532Session.device = usbDevice;
            pcr532Session.firmware = str;
            resultCallback.success(pcr532Session.status());
            return;
        }
        // A failing close is handed to ResultKt.createFailure and does not stop the cancellation reply.
        try {
            usbSerialPort.close();
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        resultCallback.error("PCR_CANCELLED", "连接已取消", (Object) null);
    }
}
