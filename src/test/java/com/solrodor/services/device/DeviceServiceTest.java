package com.solrodor.services.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.model.rest.LoginRequest;
import com.solrodor.model.rest.LoginResponse;
import com.solrodor.testsupport.AppTestCase;

import org.junit.Test;

public class DeviceServiceTest extends AppTestCase {

    private static final String EMAIL = "dev@walk.example";

    /** The device the server has for the user, as a login answers it. */
    private static Device onServer() {
        User credentials = new User();
        credentials.setEmail(EMAIL);
        credentials.setPassword(PASSWORD);
        Answer<LoginResponse> answer = call(cb -> ModelManager.getInstance(app()).getRest().getRestSession()
                .login(new LoginRequest(credentials), cb));
        return answer.body.getUser().getPairedDevice();
    }

    @Test
    public void thePairedDeviceIsCreatedUpdatedAndDeletedOnTheServer() {
        register(EMAIL, "Dev");
        DeviceService devices = new DeviceService(app());
        devices.newPairedDevice("FP 0A-1B", "F0:0F:00:00:00:03");
        devices.syncPairedDeviceWithServer();
        waitFor(() -> devices.getPairedDevice().getId() != 0);
        assertEquals("F0:0F:00:00:00:03", onServer().getAddress());

        Device paired = devices.getPairedDevice();
        paired.setBatteryPercent(55);
        devices.updateDeviceOnServer(paired);
        waitFor(() -> onServer().getBatteryPercent() == 55);

        devices.unpairDevice();
        waitFor(() -> onServer() == null);
        assertNull(devices.getPairedDevice());
    }
}
