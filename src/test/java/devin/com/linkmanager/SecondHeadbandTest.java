/*
 * Links a first headband to one handler, sets a second handler, then links "Link-2" and checks
 * that its data and its disconnection reach only the second handler.
 */
package devin.com.linkmanager;

import static devin.com.linkmanager.Headband.MARKER;
import static devin.com.linkmanager.Headband.bytes;
import static devin.com.linkmanager.Headband.concat;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A second "Link" headband fills the second slot and speaks to the second handler only.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondHeadbandTest {

    @Test
    public void secondHeadbandReachesSecondHandlerOnly() {
        Headband.Inbox first = new Headband.Inbox();
        Headband.Inbox second = new Headband.Inbox();
        Headband.linkFirst(first);
        LinkManager.getInstance().setConnectiDeviceSecond(second);
        // With both handlers set and one headband linked, the test expects 2, unlike the 0, 1 and
        // -1 seen in UpgradeTest.
        assertEquals(2, LinkManager.getInstance().connectDeviceFirstUpData("upgrade.bin"));

        Headband two = new Headband("00:11:22:33:44:03", "Link-2");
        two.link(second);
        // Valid frame: 80 + 02 + 00 + 05 = 0x87, inverse 0x78; the pair 00 05 gives the 5 expected
        // with 504.
        two.notify(concat(MARKER, bytes(0x04, 0x80, 0x02, 0x00, 0x05, 0x78)));
        second.expectArg(504, 5);
        two.connectionChange(BluetoothProfile.STATE_DISCONNECTED);
        second.expect(101, null);
        // Nothing may have reached the first handler since linkFirst's 100.
        first.assertNoMore();
    }
}
