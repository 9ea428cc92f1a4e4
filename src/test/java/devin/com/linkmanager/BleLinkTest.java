/*
 * Checks the scan-and-link cycle through the shared LinkManager: a device named "Other" is seen
 * first but never connected, "Link-1" is linked, and after its disconnection the handler receives
 * 101 and a scan starts again.
 */
package devin.com.linkmanager;

import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The timer scans, links the first "Link" headband, and scans again once the link is lost.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {

    @Test
    public void linksFirstLinkHeadbandAndScansAgainAfterLoss() {
        Headband other = new Headband("00:11:22:33:44:01", "Other");
        Headband link = new Headband("00:11:22:33:44:02", "Link-1");
        Headband.Inbox inbox = new Headband.Inbox();
        LinkManager.getInstance().init(RuntimeEnvironment.getApplication());
        LinkManager.getInstance().setConnectiDeviceFirst(inbox);

        // Reports the non-matching device to the running scan; link() then reports Link-1,
        // possibly to that same scan.
        Headband.awaitScan().onLeScan(other.device, -60, new byte[0]);
        link.link(inbox);
        // serve never ran for Other, so no GATT connection was opened to it.
        assertNull(other.gatt);

        link.connectionChange(BluetoothProfile.STATE_DISCONNECTED);
        inbox.expect(101, null);
        // Passes only once an LE scan callback is registered again.
        Headband.awaitScan();
    }
}
