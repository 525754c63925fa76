package com.zalnevel.factory.factory_pad;

import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.ArrayList;

/**
 * Mutable state of one advertising run. The flags start false and are updated by the callbacks and
 * tasks that hold the session.
 */
public final class AdvertiseSession {
    public final String name;
    public final String label;
    public final String serviceUuid;
    public final BluetoothLeAdvertiser advertiser;
    public final AdvertiseData advertiseData;
    public final long timeoutMillis;
    public final double distance;
    public final int txPower;
    public final MethodChannel.Result callbackHolder;
    public final ArrayList pendingCallbacks = new ArrayList<>();
    
    public boolean interrupted = false;
    public boolean startRequested = false;
    public boolean advertising = false;
    
    /**
     * Stays the stop reason unless a later path overwrites it, for example with missingHandle
     * after a start that returned no set handle.
     */
    public String stopReason = "durationElapsed";
    
    public boolean confirmed = false;
    public boolean failed = false;
    public boolean stopRequested = false;
    
    public Runnable timeoutTask;
    public Advertiser listener;

    public AdvertiseSession(String name, String label, String serviceUuid, BluetoothLeAdvertiser advertiser, AdvertiseData advertiseData, long timeoutMillis, double distance, int txPower, MethodChannel.Result callbackHolder) {
        this.name = name;
        this.label = label;
        this.serviceUuid = serviceUuid;
        this.advertiser = advertiser;
        this.advertiseData = advertiseData;
        this.timeoutMillis = timeoutMillis;
        this.distance = distance;
        this.txPower = txPower;
        this.callbackHolder = callbackHolder;
    }
}
