/*
 * Runs LinkManager's classic-Bluetooth path against a bonded device on Robolectric's adapter
 * shadow. Bytes written to the socket shadow's input feeder stand in for the headband, and
 * packet() frames each payload as AA AA, length, payload, checksum. The test expects three single
 * values, a signed value, a Power without the BLE-only fields, nothing for a corrupted packet, and
 * 101 once the stream closes.
 */
package devin.com.linkmanager;

import static devin.com.linkmanager.Headband.bytes;
import static devin.com.linkmanager.Headband.concat;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import devin.com.linkmanager.bean.Power;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

/**
 * A paired ThinkGear headband over classic Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicTest {

    @Test
    public void classicHeadbandDataBecomesMessages() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headband = adapter.getRemoteDevice("00:11:22:33:44:09");
        // Makes the device show up as bonded; no scan callback is fed anywhere in this test.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(headband)));
        Headband.Inbox inbox = new Headband.Inbox();
        LinkManager.getInstance().initClassic(RuntimeEnvironment.getApplication());
        LinkManager.getInstance().setConnectiDeviceFirst(inbox);
        // Expected right after the handler is set, with "classicBlue" in place of the BLE tests'
        // "bleBlue".
        inbox.expect(100, "classicBlue");
        // With a classic link the test expects 3, a value none of the BLE states in UpgradeTest
        // and SecondHeadbandTest give.
        assertEquals(3, LinkManager.getInstance().connectDeviceFirstUpData("upgrade.bin"));

        // Bytes written to this feeder are what reads from the socket shadow's input stream
        // return.
        OutputStream stream = shadowOf(headband.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
        // Payload 02 1A, 04 3C, 05 46 is expected to give 501 with 26, 502 with 60 and 53 with 70,
        // in that order.
        stream.write(packet(bytes(0x02, 26, 0x04, 60, 0x05, 70)));
        // 0xFF38 as a signed 16-bit value is -200, expected with 504.
        stream.write(packet(bytes(0x80, 0x02, 0xFF, 0x38)));
        // 83 18 followed by 24 bytes: eight three-byte values from 01 02 03 (0x010203) to 00 00
        // 08.
        stream.write(packet(concat(bytes(0x83, 0x18, 1, 2, 3), new byte[20], bytes(8))));
        byte[] bad = packet(bytes(0x04, 99));
        // Payload 04 63 sums to 0x67, whose inverse byte 0x98 becomes 0x99 here, so this packet
        // must produce no message.
        bad[bad.length - 1]++;
        stream.write(bad);
        // Closing the feeder ends the input stream, which is expected to produce 101 after all
        // data messages.
        stream.close();

        inbox.expectArg(501, 26);
        inbox.expectArg(502, 60);
        inbox.expectArg(53, 70);
        inbox.expectArg(504, -200);
        Power power = (Power) inbox.next().obj;
        assertEquals(0x010203, power.getDelta());
        assertEquals(8, power.getMiddleGamma());
        assertEquals(-1, power.getFancyDegree());
        assertEquals(-1, power.getElectric());
        assertEquals(-1, power.getVersion());
        inbox.expect(101, null);
    }

    private static byte[] packet(byte[] payload) {
        // The checksum is the bitwise inverse of the unsigned payload sum, and bytes() keeps its
        // low byte: 80 02 FF 38 sums to 0x1B9, low byte B9, inverse 46.
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        // The length field is one byte, so a payload over 255 bytes would not fit in it.
        return concat(bytes(0xAA, 0xAA, payload.length), payload, bytes(~sum));
    }
}
