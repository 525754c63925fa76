/*
 * Mutable state for one BLE advertising run. It holds the request parameters and Flutter result
 * fixed at construction, plus status flags, a timeout task and a listener. The controller and its
 * handler tasks update these as the run goes on.
 */
package com.zalnevel.factory.factory_pad;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.ArrayList;

public final class AdvertiseSession {
    public final String name;
    public final String label;
    public final String operationId;
    public final BluetoothLeAdvertiser advertiser;
    public final AdvertiseData advertiseData;
    public final long durationMs;
    public final double intervalMs;
    public final int txPower;
    public final MethodChannel.Result result;
    public final ArrayList pendingCallbacks = new ArrayList<>();
    
    public boolean interrupted = false;
    public boolean startRequested = false;
    public boolean advertising = false;
    
    /**
     * Defaults to durationElapsed; a start that succeeds without a set handle overwrites it with
     * missingHandle.
     */
    public String stopReason = "durationElapsed";
    
    public boolean confirmed = false;
    /**
     * Set when a start arrives without a handle; a later advertising-disabled event for a failed
     * session does not trigger a stop.
     */
    public boolean failed = false;
    public boolean stopRequested = false;
    
    public Runnable timeoutTask;
    public Advertiser listener;

    public AdvertiseSession(String name, String label, String operationId, BluetoothLeAdvertiser advertiser, AdvertiseData advertiseData, long durationMs, double intervalMs, int txPower, MethodChannel.Result result) {
        this.name = name;
        this.label = label;
        this.operationId = operationId;
        this.advertiser = advertiser;
        this.advertiseData = advertiseData;
        this.durationMs = durationMs;
        this.intervalMs = intervalMs;
        this.txPower = txPower;
        this.result = result;
    }
}
