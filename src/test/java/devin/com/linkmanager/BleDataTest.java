/*
 * Feeds a linked BLE headband five notifications and checks the messages its handler receives, in
 * order. The frames are a two-byte value, the same layout with a bad checksum, a power frame split
 * across two notifications and an angle frame. The final assertNoMore shows the bad frame produced
 * nothing.
 */
package devin.com.linkmanager;

import static devin.com.linkmanager.Headband.MARKER;
import static devin.com.linkmanager.Headband.bytes;
import static devin.com.linkmanager.Headband.concat;
import static org.junit.Assert.assertEquals;

import devin.com.linkmanager.bean.Angle;
import devin.com.linkmanager.bean.Power;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The BLE headband's frames become handler messages.
 */
@RunWith(RobolectricTestRunner.class)
public class BleDataTest {

    @Test
    public void framesBecomeMessages() {
        Headband.Inbox inbox = new Headband.Inbox();
        Headband link = Headband.linkFirst(inbox);

        // After the marker: length 04, payload 80 02 80 00 and checksum FD, the inverse of the
        // payload sum's low byte (0x102 → 02 → FD); 80 00 read as a signed 16-bit value is the
        // -32768 expected with 504.
        link.notify(concat(MARKER, bytes(0x04, 0x80, 0x02, 0x80, 0x00, 0xFD)));
        // Checksum 00 where 80 + 02 + 00 + 05 = 0x87 would need 78, so no message is expected from
        // this frame; SecondHeadbandTest sends the valid form.
        link.notify(concat(MARKER, bytes(0x04, 0x80, 0x02, 0x00, 0x05, 0x00)));
        // A 46-byte frame: 02 26, the 24-byte block after 83 18 holding eight three-byte values
        // (01 02 03 first, 00 00 08 last), 04 60, 05 70, then the pairs 00 07, 00 50 and 00 03
        // checked below as 7, 80 and 3.
        byte[] power = concat(bytes(0x20, 0x02, 26, 0x83, 0x18, 1, 2, 3), new byte[20],
                bytes(8, 0x04, 60, 0x05, 70, 0, 0, 7, 0, 80, 0, 3), new byte[6]);
        // Only the first 16 bytes carry the marker; the other 30 arrive in a second notification,
        // so the test expects the frame to be joined across notifications.
        link.notify(concat(MARKER, Arrays.copyOfRange(power, 0, 16)));
        link.notify(Arrays.copyOfRange(power, 16, 46));
        // After 07 03 come three big-endian 16-bit pairs, FF 38 = -200, 00 64 = 100 and 80 00 =
        // -32768, expected as yaw, bow and across.
        link.notify(concat(MARKER, bytes(0x07, 0x03, 0xFF, 0x38, 0x00, 0x64, 0x80, 0x00, 0x00, 0x00)));

        // The power frame's three single values are expected before its Power object, and the
        // angle comes last.
        inbox.expectArg(504, -32768);
        inbox.expectArg(501, 26);
        inbox.expectArg(502, 60);
        inbox.expectArg(53, 70);
        Power p = (Power) inbox.next().obj;
        assertEquals(0x010203, p.getDelta());
        assertEquals(8, p.getMiddleGamma());
        assertEquals(7, p.getFancyDegree());
        assertEquals(80, p.getElectric());
        assertEquals(3, p.getVersion());
        Angle angle = (Angle) inbox.next().obj;
        assertEquals(-200, angle.getYaw());
        assertEquals(100, angle.getBow());
        assertEquals(-32768, angle.getAcross());
        inbox.assertNoMore();
    }
}
