/*
 * Stands in for FastBle (com.clj.fastble) in this build, which no registry here serves: only the
 * members that LinkManager calls, done on android.bluetooth. Every callback reaches the caller on
 * the main looper.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.BleLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final long SCAN_TIME = 10000;
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Links whose services are discovered, by MAC address. Read from other threads too.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Map<String, BleDevice> scanResults = new LinkedHashMap<>();
    private final BluetoothAdapter.LeScanCallback leScanCallback =
            (device, rssi, scanRecord) -> mainHandler.post(() -> onDeviceFound(device));
    private final Runnable scanTimeout = this::cancelScan;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanCallback scanCallback;

    public static BleManager getInstance() {
        return BleManagerHolder.sBleManager;
    }

    private static class BleManagerHolder {
        private static final BleManager sBleManager = new BleManager();
    }

    public void init(Application app) {
        context = app;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void enableLog(boolean enable) {
        BleLog.isPrint = enable;
    }

    /**
     * Scans for 10 s, or until cancelScan(). While a scan runs, or with Bluetooth off, only
     * onScanStarted(false) comes back.
     */
    public void scan(BleScanCallback callback) {
        mainHandler.post(() -> {
            if (scanCallback != null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()
                    || !bluetoothAdapter.startLeScan(leScanCallback)) {
                callback.onScanStarted(false);
                return;
            }
            scanCallback = callback;
            scanResults.clear();
            callback.onScanStarted(true);
            mainHandler.postDelayed(scanTimeout, SCAN_TIME);
        });
    }

    private void onDeviceFound(BluetoothDevice device) {
        if (scanCallback != null && !scanResults.containsKey(device.getAddress())) {
            BleDevice bleDevice = new BleDevice(device);
            scanResults.put(device.getAddress(), bleDevice);
            scanCallback.onScanning(bleDevice);
        }
    }

    public void cancelScan() {
        mainHandler.removeCallbacks(scanTimeout);
        if (scanCallback != null) {
            BleScanCallback callback = scanCallback;
            scanCallback = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            callback.onScanFinished(new ArrayList<>(scanResults.values()));
        }
    }

    /**
     * The device counts as connected once its services are discovered.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // FastBle's connect returns the BluetoothGatt and reports onConnectFail at once when
        // Bluetooth is off; this stub returns nothing and checks no adapter state before
        // connectGatt.
        mainHandler.post(() -> {
            callback.onStartConnect();
            bleDevice.getDevice().connectGatt(context, false, new Connection(bleDevice, callback));
        });
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        mainHandler.post(() -> {
            Connection connection = connections.get(bleDevice.getMac());
            BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(uuidService, uuidNotify);
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null || !connection.bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                callback.onNotifyFailure(new BleException(BluetoothGatt.GATT_FAILURE, "notify failed"));
                return;
            }
            connection.notifyCallback = callback;
            connection.notifyUuid = characteristic.getUuid();
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!connection.bluetoothGatt.writeDescriptor(descriptor)) {
                connection.onNotifyWritten(BluetoothGatt.GATT_FAILURE);
            }
        });
    }

    /**
     * Writes data in packets of at most 20 bytes, each after the previous one is acknowledged.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        mainHandler.post(() -> {
            Connection connection = connections.get(bleDevice.getMac());
            BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(uuidService, uuidWrite);
            if (characteristic == null) {
                callback.onWriteFailure(new BleException(BluetoothGatt.GATT_FAILURE, "write failed"));
                return;
            }
            boolean idle = connection.packets.isEmpty();
            int total = (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
            for (int i = 0; i < total; i++) {
                byte[] packet = Arrays.copyOfRange(data, i * PACKET_SIZE, Math.min(data.length, (i + 1) * PACKET_SIZE));
                connection.packets.add(new Packet(characteristic, packet, i + 1, total, callback));
            }
            if (idle) {
                connection.writeNext();
            }
        });
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            devices.add(connection.bleDevice);
        }
        return devices;
    }

    public void disconnectAllDevice() {
        // Posted, so the disconnects happen after this returns and connections keeps each entry
        // until its drop; FastBle's disconnectAllDevice disconnects every device and clears its
        // list before returning.
        mainHandler.post(() -> {
            for (Connection connection : connections.values()) {
                connection.activeDisConnected = true;
                connection.bluetoothGatt.disconnect();
            }
        });
    }

    private static class Packet {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] data;
        private final int current;
        private final int total;
        private final BleWriteCallback callback;

        Packet(BluetoothGattCharacteristic characteristic, byte[] data, int current, int total, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.data = data;
            this.current = current;
            this.total = total;
            this.callback = callback;
        }
    }

    /**
     * One GATT link. Android calls it on its own threads; it hands everything on to the main
     * looper.
     */
    private class Connection extends BluetoothGattCallback {
        private final BleDevice bleDevice;
        private final BleGattCallback gattCallback;
        private final Queue<Packet> packets = new ArrayDeque<>();
        private BluetoothGatt bluetoothGatt;
        private boolean closed;
        private boolean activeDisConnected;
        private BleNotifyCallback notifyCallback;
        private UUID notifyUuid;

        Connection(BleDevice bleDevice, BleGattCallback gattCallback) {
            this.bleDevice = bleDevice;
            this.gattCallback = gattCallback;
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        void writeNext() {
            Packet packet = packets.peek();
            if (packet != null) {
                packet.characteristic.setValue(packet.data);
                if (!bluetoothGatt.writeCharacteristic(packet.characteristic)) {
                    onPacketWritten(BluetoothGatt.GATT_FAILURE);
                }
            }
        }

        /**
         * Reports the packet in flight and writes the next one; a failure drops the rest of its
         * data.
         */
        void onPacketWritten(int status) {
            Packet packet = packets.poll();
            if (packet == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                packet.callback.onWriteSuccess(packet.current, packet.total, packet.data);
            } else {
                while (!packets.isEmpty() && packets.peek().current > 1) {
                    packets.poll();
                }
                packet.callback.onWriteFailure(new BleException(status, "write failed"));
            }
            writeNext();
        }

        void onNotifyWritten(int status) {
            BleNotifyCallback callback = notifyCallback;
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onNotifySuccess();
            } else {
                notifyCallback = null;
                callback.onNotifyFailure(new BleException(status, "notify failed"));
            }
        }

        /**
         * A link that ends before its services are discovered failed to connect; one that ends
         * later is disconnected.
         */
        void drop(BluetoothGatt gatt, int status) {
            closed = true;
            gatt.close();
            if (connections.remove(bleDevice.getMac(), this)) {
                gattCallback.onDisConnected(activeDisConnected, bleDevice, gatt, status);
            } else {
                gattCallback.onConnectFail(bleDevice, new BleException(status, "connect failed"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                if (closed) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) {
                        drop(gatt, BluetoothGatt.GATT_FAILURE);
                    }
                } else {
                    drop(gatt, status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                if (closed) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(gatt, status);
                    return;
                }
                bluetoothGatt = gatt;
                connections.put(bleDevice.getMac(), this);
                gattCallback.onConnectSuccess(bleDevice, gatt, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> onPacketWritten(status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(() -> onNotifyWritten(status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mainHandler.post(() -> {
                if (notifyCallback != null && characteristic.getUuid().equals(notifyUuid)) {
                    notifyCallback.onCharacteristicChanged(value);
                }
            });
        }
    }
}
