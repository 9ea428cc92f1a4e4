/*
 * Stands in for FastBle (com.clj.fastble) in this build, which no registry here serves: only the
 * members that LinkManager calls.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        // Throws on a null device, where FastBle returns null.
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }
}
