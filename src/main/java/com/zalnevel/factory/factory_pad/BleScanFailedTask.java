/*
 * Finishes a failed BLE scan on the main thread, but only if the failing session is still the
 * bridge's current one. It then clears that session and frees the shared scan lock when this owner
 * holds it. Last, it passes a failure code to the callback, for example error 2 becomes
 * "BLE_SCAN_FAILED_2".
 */
package com.zalnevel.factory.factory_pad;

import scan.ScanSession;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BleScanFailedTask implements Runnable {
    public final BleScanBridge bridge;
    public final Function1 callback;
    public final int errorCode;
    public final ScanSession session;
    public final String owner;

    public BleScanFailedTask(BleScanBridge bleScanBridge, ScanSession scanSession, String owner, Function1 methodResult, int errorCode) {
        this.bridge = bleScanBridge;
        this.session = scanSession;
        this.owner = owner;
        this.callback = methodResult;
        this.errorCode = errorCode;
    }

    @Override
    public final void run() {
        BleScanBridge bridge = this.bridge;
        if (bridge.scanSession != this.session) {
            return;
        }
        // Clearing the session first means a second failure task for the same session finds a
        // mismatch and returns early.
        bridge.scanSession = null;
        String owner = this.owner;
        // Release the shared scan lock if this scan still holds it
        SavedStateHolder lock = BleDiagnosticsPlugin.sharedState;
        if (Intrinsics.areEqual((String) lock.savedState, owner)) {
            lock.savedState = null;
            lock.consumed = false;
        }
        String failureCode = "BLE_SCAN_FAILED_" + this.errorCode;
        this.callback.invoke(failureCode);
    }
}
