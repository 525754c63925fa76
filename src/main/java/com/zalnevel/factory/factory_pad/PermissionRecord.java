package com.zalnevel.factory.factory_pad;

import android.hardware.usb.UsbDevice;

import io.flutter.plugin.common.MethodChannel;

/**
 * Ties a USB device to the capture that owns it and its Flutter result. All three fields decide
 * equality, so the same device with another owner is a different record.
 */
public final class PermissionRecord {
    public final UsbDevice device;
    public final CaptureId owner;
    public final MethodChannel.Result result;

    public PermissionRecord(UsbDevice usbDevice, CaptureId captureId, MethodChannel.Result result) {
        this.device = usbDevice;
        this.owner = captureId;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PermissionRecord)) {
            return false;
        }
        PermissionRecord permissionRecord = (PermissionRecord) obj;
        return this.device.equals(permissionRecord.device) && this.owner.equals(permissionRecord.owner) && this.result.equals(permissionRecord.result);
    }

    @Override
    public final int hashCode() {
        // The fields are combined in the order device, owner, result with multiplier 31. This must
        // stay in step with equals.
        return this.result.hashCode() + ((this.owner.hashCode() + (this.device.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Permission(device=" + this.device + ", owner=" + this.owner + ", result=" + this.result + ")";
    }
}
