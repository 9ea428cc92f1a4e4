/*
 * Stands in for NeuroSky's SDK (com.neurosky.connection) in this build, which no registry here
 * serves: only the members that LinkManager calls.
 */
package com.neurosky.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads a ThinkGear headband over an RFCOMM serial-port link. States: 1 connecting, 2 connected,
 * 3 working, 5 stopped, 9 failed.
 */
public class TgStreamReader {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter bluetoothAdapter;
    private final TgStreamHandler handler;
    private volatile BluetoothSocket socket;
    private volatile boolean reading;
    private int badPacketCount;
    private int goodPacketCount;

    public TgStreamReader(BluetoothAdapter bluetoothAdapter, TgStreamHandler handler) {
        this.bluetoothAdapter = bluetoothAdapter;
        this.handler = handler;
    }

    /**
     * Tries the paired devices in turn, on its own thread.
     */
    public void connect() {
        new Thread(() -> {
            handler.onStatesChanged(1);
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                try {
                    BluetoothSocket candidate = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    candidate.connect();
                    socket = candidate;
                    handler.onStatesChanged(2);
                    return;
                } catch (IOException e) {
                    // the next paired device
                }
            }
            handler.onStatesChanged(9);
        }, "TgStreamReader-connect").start();
    }

    public void start() {
        handler.onStatesChanged(3);
        reading = true;
        BluetoothSocket current = socket;
        new Thread(() -> read(current), "TgStreamReader-read").start();
    }

    public void stop() {
        reading = false;
        handler.onStatesChanged(5);
    }

    public void close() {
        BluetoothSocket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /**
     * Packets: AA AA, a payload length under 170, the payload, then the inverted low byte of the
     * payload's sum.
     */
    private void read(BluetoothSocket current) {
        try {
            DataInputStream in = new DataInputStream(current.getInputStream());
            while (reading) {
                if (in.readUnsignedByte() != 0xAA || in.readUnsignedByte() != 0xAA) {
                    continue;
                }
                int length = in.readUnsignedByte();
                if (length >= 170) {
                    continue;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                int sum = 0;
                for (byte b : payload) {
                    sum += b & 0xff;
                }
                if (in.readUnsignedByte() != (~sum & 0xff)) {
                    handler.onChecksumFail(payload, ++badPacketCount, goodPacketCount);
                    continue;
                }
                goodPacketCount++;
                parse(payload);
            }
        } catch (IOException e) {
            if (reading) {
                handler.onStatesChanged(9);
            }
        }
    }

    /**
     * Codes from 0x80 up carry a length byte; the others one value byte.
     */
    private void parse(byte[] payload) {
        int i = 0;
        while (i < payload.length) {
            int code = payload[i++] & 0xff;
            int length = 1;
            if (code >= 0x80) {
                length = i < payload.length ? payload[i++] & 0xff : 0;
            }
            if (i + length > payload.length) {
                return;
            }
            if (code == 0x02 || code == 0x04 || code == 0x05) {
                handler.onDataReceived(code, payload[i] & 0xff, null);
            } else if (code == 0x80 && length == 2) {
                handler.onDataReceived(code, (short) (((payload[i] & 0xff) << 8) | (payload[i + 1] & 0xff)), null);
            } else if (code == 0x83 && length == 24) {
                handler.onDataReceived(code, 0, eegPower(payload, i));
            }
            i += length;
        }
    }

    private static EEGPower eegPower(byte[] payload, int from) {
        int[] values = new int[8];
        for (int k = 0; k < 8; k++) {
            int at = from + k * 3;
            values[k] = ((payload[at] & 0xff) << 16) | ((payload[at + 1] & 0xff) << 8) | (payload[at + 2] & 0xff);
        }
        EEGPower power = new EEGPower();
        power.delta = values[0];
        power.theta = values[1];
        power.lowAlpha = values[2];
        power.highAlpha = values[3];
        power.lowBeta = values[4];
        power.highBeta = values[5];
        power.lowGamma = values[6];
        power.middleGamma = values[7];
        return power;
    }
}
