/*
 * Walks one firmware upgrade of the first BLE headband through LinkManager, acting as the headband
 * with scripted replies. After each reply the test checks what the app writes (a start command, a
 * framed command, one 136-byte frame per 128-byte chunk, a closing command) and the progress
 * messages on the handler. A 300-byte file gives three chunks, the last one zero-padded, and a
 * disconnect in the middle means asking again starts over from chunk 0. Every frame goes out in
 * packets of at most 20 bytes, which awaitWritten joins back together.
 */
package devin.com.linkmanager;

import static devin.com.linkmanager.Headband.bytes;
import static devin.com.linkmanager.Headband.concat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The first BLE headband's firmware upgrade, chunk by chunk.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Replies laid out as AA AA, length, content, two CRC bytes, without the 23 23 that MARKER
     * puts before data frames.
     */
    private static final byte[] START_UP_REPLY = bytes(0xAA, 0xAA, 0x02, 0x10, 0x43, 0x7B, 0xD4);
    private static final byte[] ACKNOWLEDGEMENT = bytes(0xAA, 0xAA, 0x03, 0x11, 0x00, 0x5A, 0x8F, 0xEC);

    @Test
    public void upgradesFirstHeadbandChunkByChunk() throws IOException {
        LinkManager manager = LinkManager.getInstance();
        Headband.Inbox inbox = new Headband.Inbox();
        Headband band = new Headband("00:11:22:33:44:02", "Link-1");
        manager.init(RuntimeEnvironment.getApplication());
        manager.setConnectiDeviceFirst(inbox);
        File file = File.createTempFile("firmware", ".bin");
        // Before the headband is linked the call is expected to return 0; the temp file is still
        // empty here.
        assertEquals(0, manager.connectDeviceFirstUpData(file.getPath()));
        band.link(inbox);
        // Linked, but the file does not exist: -1 is expected.
        assertEquals(-1, manager.connectDeviceFirstUpData(file.getPath() + ".missing"));

        byte[] firmware = new byte[300];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        Files.write(file.toPath(), firmware);
        // Linked with a readable 300-byte file: 1 is expected, and the first write is six bytes
        // without AA AA framing.
        assertEquals(1, manager.connectDeviceFirstUpData(file.getPath()));
        assertArrayEquals(bytes(0x42, 0x32, 0x30, 0x3A, 0x32, 0x3B), band.awaitWritten(6));

        band.notify(START_UP_REPLY);
        // Content 17 02 with length 02 and two CRC bytes; the handler then receives 301 with 0.
        assertArrayEquals(bytes(0xAA, 0xAA, 0x02, 0x17, 0x02, 0xBA, 0xA6), band.awaitWritten(7));
        inbox.expectArg(301, 0);

        band.notify(ACKNOWLEDGEMENT);
        // 136 = AA AA, a length byte, 131 content bytes and two CRC bytes; 0x83 = 131 = 18, a
        // two-byte chunk index 00 00 and 128 firmware bytes.
        byte[] chunk = band.awaitWritten(136);
        assertArrayEquals(bytes(0xAA, 0xAA, 0x83, 0x18, 0x00, 0x00), Arrays.copyOfRange(chunk, 0, 6));
        assertArrayEquals(Arrays.copyOfRange(firmware, 0, 128), Arrays.copyOfRange(chunk, 6, 134));
        assertArrayEquals(bytes(0xF7, 0x4A), Arrays.copyOfRange(chunk, 134, 136));
        // 302 carries progress: 0 after the first of three chunks, then 50 and 100 below.
        inbox.expectArg(302, 0);

        // A link lost mid-upgrade: asking again restarts the transfer from chunk 0.
        band.connectionChange(BluetoothProfile.STATE_DISCONNECTED);
        inbox.expect(101, null);
        // Clearing gatt makes link() wait for serve to run for the new connection instead of
        // passing at once on the old object.
        band.gatt = null;
        band.link(inbox);
        assertEquals(1, manager.connectDeviceFirstUpData(file.getPath()));
        assertArrayEquals(bytes(0x42, 0x32, 0x30, 0x3A, 0x32, 0x3B), band.awaitWritten(6));
        band.notify(START_UP_REPLY);
        band.awaitWritten(7);
        inbox.expectArg(301, 0);
        band.notify(ACKNOWLEDGEMENT);
        // The frame matches the one sent before the disconnect byte for byte, so the transfer
        // restarted at chunk 0.
        assertArrayEquals(chunk, band.awaitWritten(136));
        inbox.expectArg(302, 0);

        band.notify(ACKNOWLEDGEMENT);
        // Bytes 4 and 5 are the chunk index, now 00 01.
        assertArrayEquals(bytes(0x00, 0x01), Arrays.copyOfRange(band.awaitWritten(136), 4, 6));
        inbox.expectArg(302, 50);

        band.notify(ACKNOWLEDGEMENT);
        // Chunk 2 starts at 2 × 128 = 256, so it holds firmware bytes 256 to 299 (44 bytes) and 84
        // zeros to fill 128, as FileUtil.slipUpdata pads.
        byte[] last = concat(bytes(0xAA, 0xAA, 0x83, 0x18, 0x00, 0x02), Arrays.copyOfRange(firmware, 256, 300),
                new byte[84], bytes(0xFD, 0xEB));
        assertArrayEquals(last, band.awaitWritten(136));
        inbox.expectArg(302, 100);

        band.notify(ACKNOWLEDGEMENT);
        // Content 17 03 after the last chunk's acknowledgement; the handler then receives 303.
        assertArrayEquals(bytes(0xAA, 0xAA, 0x02, 0x17, 0x03, 0xAA, 0x87), band.awaitWritten(7));
        inbox.expectArg(303, 0);

        band.notify(ACKNOWLEDGEMENT);
        // One more acknowledgement and the headband is announced again with 100 "bleBlue".
        inbox.expect(100, "bleBlue");
        // Each 136-byte frame went out as several characteristic writes, none longer than 20
        // bytes.
        assertTrue(band.largestPacket <= 20);
    }
}
