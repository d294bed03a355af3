package com.solrodor.testsupport;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceManager;
import com.solrodor.model.Device;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.sparkband.StepTrackerService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Base of the tracker tests: a screen drives the trackers as the dashboard does, connecting through
 * DeviceManager and syncing through StepTrackerService.
 */
public abstract class TrackerTestCase extends AppTestCase {

    protected static final long MINUTE = 60 * 1000;
    protected static final long HOUR = 60 * MINUTE;

    protected BluetoothActivity activity;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
    }

    /**
     * Pairs the current user with the tracker as the choose-tracker screen does, last synced at
     * lastSync (null: never).
     */
    protected static void pair(String name, String address, Date lastSync) throws SQLException {
        Device device = new DeviceService(app()).newPairedDevice(name, address);
        device.setLastSync(lastSync);
        ModelManager.getInstance(app()).getModel().getDeviceDao().update(device);
    }

    protected static Device paired() {
        return new DeviceService(app()).getPairedDevice();
    }

    /**
     * Starts connecting the paired tracker (or the one the pairing screen made active).
     */
    protected Connection startConnect() {
        Connection connection = new Connection();
        DeviceManager.Companion.getInstance(activity).connectIfNeeded(connection);
        return connection;
    }

    protected ConnectedDevice connect() {
        Connection connection = startConnect();
        waitFor(() -> connection.device != null || connection.failure != null);
        assertNull(connection.failure);
        return connection.device;
    }

    /**
     * Reads the connected tracker's history into steps blocks; the progress it reports must be
     * a percentage.
     */
    protected RecordingDelegate sync() {
        StepTrackerService service = new StepTrackerService(activity);
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);
        service.extractStepHistory();
        waitFor(delegate::done);
        assertNull(delegate.failure);
        for (int percent : delegate.progress) {
            assertTrue("progress " + percent + "%", percent >= 0 && percent <= 100);
        }
        return delegate;
    }

    /** The stored steps blocks, oldest first. */
    protected static List<StepsBlock> blocks() throws SQLException {
        return ModelManager.getInstance(app()).getModel().getStepsBlockDao().queryBuilder()
                .orderBy("start", true).query();
    }

    protected static long storedSteps() {
        return new StepsBlockService(app()).countSteps(false);
    }

    public static class Connection implements DeviceManager.ConnectCallback {
        public ConnectedDevice device;
        public String failure;

        @Override
        public void connectProgress(ConnectedDevice device, String message) {
        }

        @Override
        public void connectSuccess(ConnectedDevice device) {
            this.device = device;
        }

        @Override
        public void connectFail(boolean notPaired, String message) {
            failure = message;
        }
    }
}
