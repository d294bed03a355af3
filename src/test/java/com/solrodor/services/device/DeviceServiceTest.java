/*
 * Verifies that the device service mirrors the paired device to the server through creation,
 * update and unpairing, and that the server-assigned id is saved locally. Each server check logs
 * in afresh through serverUser and reads the paired device the server returns; waitFor polls
 * because every sync call answers asynchronously.
 */
package com.solrodor.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.testsupport.AppTestCase;

import java.util.Date;

import org.junit.Test;

public class DeviceServiceTest extends AppTestCase {

    /**
     * Logs in with the given email and the shared test password and returns the user as the server
     * sees it, so assertions check server state rather than the local database.
     */
    private static User serverUser(String email) {
        User credentials = new User();
        credentials.setEmail(email);
        credentials.setPassword(PASSWORD);
        Answer<LoginResponse> answer = call(cb -> ModelManager.getInstance(app()).getRest().getRestSession().login(new LoginRequest(credentials), cb));
        return answer.body.getUser();
    }

    @Test
    public void pairedDeviceIsCreatedUpdatedAndDeletedOnTheServer() {
        register("hal@walk.example", "Hal");
        DeviceService service = new DeviceService(app());

        Device device = service.newPairedDevice("FitPolo", "AA:BB:CC:DD:EE:FF");
        service.syncPairedDeviceWithServer();
        // syncPairedDeviceWithServer returns before the server has the device, so the test polls
        // until a login shows it.
        waitFor(() -> serverUser("hal@walk.example").getPairedDevice() != null);
        assertEquals("AA:BB:CC:DD:EE:FF", serverUser("hal@walk.example").getPairedDevice().getAddress());

        device.setBatteryPercent(64);
        device.setLastSync(new Date());
        service.updateDeviceOnServer(device);
        // The local row is written when the server's answer arrives.
        waitFor(() -> service.getPairedDevice().getBatteryPercent() == 64);
        assertEquals(64, serverUser("hal@walk.example").getPairedDevice().getBatteryPercent());

        // Unpairing removes the device both on the server and locally.
        service.unpairDevice();
        waitFor(() -> serverUser("hal@walk.example").getPairedDevice() == null);
        assertNull(service.getPairedDevice());
    }

    @Test
    public void theServerIdOfANewlySyncedDeviceIsSaved() {
        register("hil@i20.example", "Hil");
        DeviceService service = new DeviceService(app());
        service.newPairedDevice("FitPolo", "AA:BB:CC:DD:EE:01");

        service.syncPairedDeviceWithServer();

        // The local row has id 0 until the server's answer gives it the server's id.
        waitFor(() -> service.getPairedDevice().getId() != 0);
        assertEquals(serverUser("hil@i20.example").getPairedDevice().getId(), service.getPairedDevice().getId());
    }
}
