/*
 * Each call to start or stop picks the API by Build.VERSION.SDK_INT, casts callback to that API's
 * callback type and passes it to the platform advertiser. The platform identifies the
 * advertisement by that callback object, so stop must run on the same instance that started it. On
 * older devices only exact interval and power values get their own legacy constants.
 */
package com.zalnevel.factory.factory_pad;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;

/**
 * Starts and stops one advertisement: an advertising set from API 26 (callback an
 * AdvertisingSetListener), legacy advertising below (callback an AdvertiseStartCallback).
 */
public final class BleAdvertiser implements Advertiser {
    public final BluetoothLeAdvertiser advertiser;
    public final AdvertiseData data;
    public final long intervalMs;
    public final int txPowerDbm;
    /**
     * Typed as Object and cast only inside start and stop, so a callback of the wrong type fails
     * with ClassCastException there, not in the constructor.
     */
    public final Object callback;

    public BleAdvertiser(BluetoothLeAdvertiser advertiser, AdvertiseData data, long intervalMs, int txPowerDbm, Object callback) {
        this.advertiser = advertiser;
        this.data = data;
        this.intervalMs = intervalMs;
        this.txPowerDbm = txPowerDbm;
        this.callback = callback;
    }

    @Override
    public void start() {
        // Example: intervalMs 100 becomes 160 units and 1000 becomes 1600.
        if (Build.VERSION.SDK_INT >= 26) {
            // Interval in units of 0.625 ms; the TX power in dBm is taken as given.
            AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setConnectable(false)
                    .setScannable(false)
                    .setInterval((int) Math.round(intervalMs / 0.625))
                    .setTxPowerLevel(txPowerDbm)
                    .build();
            // The scan response, periodic parameters and periodic data are all null.
            advertiser.startAdvertisingSet(parameters, data, null, null, null, (AdvertisingSetCallback) callback);
            return;
        }
        // Only exact values match: 100 gives LOW_LATENCY, 250 gives BALANCED, and anything else,
        // such as 1000, gives LOW_POWER.
        int mode = intervalMs == 100 ? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                : intervalMs == 250 ? AdvertiseSettings.ADVERTISE_MODE_BALANCED
                : AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
        // Any value other than -21, -15 or -7, including 1, falls through to HIGH.
        int power = txPowerDbm == -21 ? AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW
                : txPowerDbm == -15 ? AdvertiseSettings.ADVERTISE_TX_POWER_LOW
                : txPowerDbm == -7 ? AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
                : AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(mode)
                .setTxPowerLevel(power)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        advertiser.startAdvertising(settings, data, (AdvertiseCallback) callback);
    }

    @Override
    public void stop() {
        if (Build.VERSION.SDK_INT >= 26) {
            advertiser.stopAdvertisingSet((AdvertisingSetCallback) callback);
        } else {
            advertiser.stopAdvertising((AdvertiseCallback) callback);
        }
    }
}
