/*
 * Test double for a BLE headband on Robolectric's Bluetooth shadows, plus the byte and message
 * helpers the tests share. Constructing one registers a device whose connect hook, serve, installs
 * the GATT service and a callback wrapper that records each characteristic write before passing
 * every event to the app's callback. link drives one connection from scan to enabled notification,
 * notify feeds frames in as if the headband sent them, and awaitWritten drains what the app wrote.
 * await polls the main looper with real sleeps, and Inbox keeps copies of the messages the app
 * posts to its handler so tests can take them in order.
 */
package devin.com.linkmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * A "Link" headband played by Robolectric's Bluetooth shadows: its GATT service appears when
 * LinkManager connects, and every packet written to it is recorded.
 */
final class Headband {

    /**
     * The four bytes that open each data frame the BLE tests feed through notify; UpgradeTest's
     * replies start at AA AA without them.
     */
    static final byte[] MARKER = bytes(0x23, 0x23, 0xAA, 0xAA);

    final BluetoothDevice device;
    /**
     * Null until serve runs for a connection; UpgradeTest sets it back to null so the next link()
     * waits for the new connection.
     */
    volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Every byte of every characteristic write since the last awaitWritten, in order, whatever
     * packet sizes the app used.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Length of the longest single characteristic write seen, so a test can check the 20-byte
     * packet limit.
     */
    int largestPacket;

    Headband(String mac, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // serve is called with each BluetoothGatt that a connectGatt on this device opens.
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /**
     * Gives a fresh connection a writable characteristic and a notifying one carrying the client
     * characteristic configuration descriptor (0x2902), which the stub's notify writes into.
     */
    private void serve(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        // Lets setCharacteristicNotification succeed for this characteristic; the stub's notify
        // reports onNotifyFailure when that call returns false.
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        // The app's callback is the stub's Connection; the wrapper replaces it, so each of these
        // five events must be forwarded or the link stalls at that step.
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The value the stub set just before writeCharacteristic, i.e. one packet of at
                // most 20 bytes; it is recorded before the app hears of the write and sends the
                // next packet.
                byte[] packet = characteristic.getValue();
                written.write(packet, 0, packet.length);
                largestPacket = Math.max(largestPacket, packet.length);
                app.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                app.onCharacteristicChanged(g, characteristic, value);
            }
        });
        // Assigned last, so link()'s wait ends only once the service and the wrapper are in place.
        gatt = newGatt;
    }

    /**
     * The first "Link" headband, linked as the README's caller does it.
     */
    static Headband linkFirst(Inbox inbox) {
        Headband headband = new Headband("00:11:22:33:44:02", "Link-1");
        LinkManager.getInstance().init(RuntimeEnvironment.getApplication());
        LinkManager.getInstance().setConnectiDeviceFirst(inbox);
        headband.link(inbox);
        return headband;
    }

    /**
     * Seen by the next scan, connected, announced with 100 "bleBlue", notifying after 500 ms.
     */
    void link(Inbox inbox) {
        // Reports the device to the running scan with a fixed RSSI of -60 and an empty scan
        // record.
        awaitScan().onLeScan(device, -60, new byte[0]);
        // Waits for the app to open a GATT connection, which runs serve.
        await(() -> gatt != null);
        // The stub answers a connected state by discovering services and then reporting
        // onConnectSuccess; the test then expects 100 with "bleBlue".
        connectionChange(BluetoothProfile.STATE_CONNECTED);
        inbox.expect(100, "bleBlue");
        // Nothing has been written to the headband yet, so notification is not enabled at connect
        // time.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        // idleFor moves the main looper 500 ms ahead and runs what falls due; only after that is
        // the descriptor expected to hold ENABLE_NOTIFICATION_VALUE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Always reports GATT_SUCCESS; the stub treats any state but STATE_CONNECTED as a drop, which
     * after service discovery reaches the app as onDisConnected.
     */
    void connectionChange(int newState) {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, newState);
    }

    /**
     * Calls the wrapper from serve directly, as if the headband sent value; the stub passes it on
     * only after notification was enabled for this characteristic, so call it after link().
     */
    void notify(byte[] value) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    /**
     * @return all bytes written since the last call, once there are count of them
     */
    byte[] awaitWritten(int count) {
        // Bytes beyond count are included in the returned array rather than kept for the next
        // call.
        await(() -> written.size() >= count);
        byte[] data = written.toByteArray();
        written.reset();
        return data;
    }

    /**
     * Bluetooth on, then waits for the timer's next scan.
     */
    static BluetoothAdapter.LeScanCallback awaitScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Turned on every time because the stub's scan answers only onScanStarted(false) while
        // Bluetooth is off.
        shadowOf(adapter).setEnabled(true);
        // One registered LE scan callback means a scan is running; the stub's cancelScan
        // unregisters it, so after a scan ends this waits for the next one.
        await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    /**
     * Runs the main looper until done, for at most 20 s, while the timer works on its own thread.
     */
    static void await(BooleanSupplier done) {
        // A 20 s real-time limit; a condition that never holds ends in fail("timed out") instead
        // of a hang.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks already due, which is where the stub delivers every
            // callback, before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives other threads time to post more work between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Keeps the low eight bits of each int, so 0xAA gives (byte) -86 and an inverted sum gives its
     * low byte.
     */
    static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The caller's Handler: keeps each message it gets, in order.
     */
    static final class Inbox extends Handler {
        /**
         * Copies of every handled message in arrival order; read is the index of the next one
         * next() hands out.
         */
        private final List<Message> messages = new ArrayList<>();
        private int read;

        Inbox() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept instead
            // of the original.
            messages.add(Message.obtain(msg));
        }

        Message next() {
            // Idles the main looper until an unread message exists, failing after 20 s.
            await(() -> read < messages.size());
            return messages.get(read++);
        }

        void expect(int what, Object obj) {
            Message message = next();
            assertEquals(what, message.what);
            // obj is compared with equals, so a String such as "bleBlue" matches by content.
            assertEquals(obj, message.obj);
        }

        void expectArg(int what, int arg1) {
            Message message = next();
            assertEquals(what, message.what);
            assertEquals(arg1, message.arg1);
        }

        void assertNoMore() {
            // Only messages already due are delivered before the check; a message posted with a
            // delay would not count as extra.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(read, messages.size());
        }
    }
}
