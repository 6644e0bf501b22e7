/*
 * Checks that loadDeviceId returns getDeviceInfo's value until an id is saved under nj_data2, then
 * returns that saved UTF-8 text.
 */
package app.client9;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceIdTest {

    @Test
    public void onLinuxAStoredIdComesBeforeTheMachineId() throws Exception {
        Emulator.start();
        assertEquals(ServerClient.getDeviceInfo(), ServerClient.loadDeviceId());
        GameData.saveBytes("nj_data2", "máy-42".getBytes("UTF-8"));
        assertEquals("máy-42", ServerClient.loadDeviceId());
    }
}
