/*
 * Hands Bluetooth LE scan callbacks to the bridge's main-thread handler, so no result or failure
 * is handled on the callback thread. Batch and single results both become RequestTask instances
 * bound to the bridge and scan session. Failures become a BleScanFailedTask, which also carries
 * the owner string and the result callback.
 */
package com.zalnevel.factory.factory_pad;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import scan.ScanSession;
import camera.control.RequestTask;
import kotlin.jvm.functions.Function1;

public final class BleScanCallback extends ScanCallback {
    public final BleScanBridge bridge;
    public final Function1 callback;
    public final String owner;
    public final ScanSession session;

    public BleScanCallback(BleScanBridge bleScanBridge, ScanSession scanSession, String owner, Function1 methodResult) {
        this.bridge = bleScanBridge;
        this.session = scanSession;
        this.owner = owner;
        this.callback = methodResult;
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onBatchScanResults(List results) {
        BleScanBridge bleScanBridge = this.bridge;
        bleScanBridge.mainHandler.post(new RequestTask(results, bleScanBridge, this.session));
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanFailed(int errorCode) {
        BleScanBridge bleScanBridge = this.bridge;
        // BleScanFailedTask drops the failure unless this session is still the bridge's current
        // one, so a failure from a scan that was already replaced reports nothing.
        bleScanBridge.mainHandler.post(new BleScanFailedTask(bleScanBridge, this.session, this.owner, this.callback, errorCode));
    }

    @Override // android.bluetooth.le.ScanCallback
    public final void onScanResult(int callbackType, ScanResult result) {
        BleScanBridge bleScanBridge = this.bridge;
        bleScanBridge.mainHandler.post(new RequestTask(bleScanBridge, this.session, result, 10));
    }
}
