/*
 * Robolectric tests of the custom tracker screen, which scans for nearby bands, lists them and
 * pairs the one tapped. Each test registers a user, switches the shadow adapter on and queues scan
 * results on the shadow LE scanner before building the activity, then advances the main looper so
 * the list fills. The before and after hooks share static state: AsyncTask's default executor is
 * swapped for an inline one and must be put back, or later tests would inherit it. Helpers build
 * scan results from raw advertisement bytes, give a band a GATT service that connects and accepts
 * notifications, and read the names the list shows in order.
 */
package com.solrodor.walkingchallenge.app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.SparkBand;
import com.solrodor.services.device.DeviceService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.walkingchallenge.app.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class CustomTrackerTest extends AppTestCase {

    /**
     * Expected first byte of the last command the app writes to the band after pairing.
     */
    private static final byte PERSONAL_INFO = (byte) 0xb0;
    /**
     * Raw advertisement records are written as ints so values above 0x7F need no cast; advert
     * narrows each one to a byte.
     */
    private static final int[] SPARKBAND = {3, 3, 0xF0, 0xFF};
    /** A FitPolo band names itself from its manufacturer data: "FP 0A-1B". */
    private static final int[] FITPOLO = {3, 3, 0xC0, 0xFF, 7, 0xFF, 1, 0, 0, 0, 0x0A, 0x1B};

    /**
     * Shared by the helpers and tests, which switch it on or off through its shadow.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void scanOnTheCallingThread() {
        // The scan and its results run here rather than on AsyncTask's threads, in the order they come
        AsyncTask.setDefaultExecutor(Runnable::run);
        // Granting these before each test lets the screen reach the Bluetooth check without a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void restoreExecutor() {
        // The default executor is static, so without this the inline one would leak into every
        // later test.
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Builds a scan result for the device at the address, with the given cached name (null for
     * none) and signal strength. Each record int is cast to a byte, so 0xF0 becomes -16, then
     * parsed as an advertisement with a zero timestamp.
     */
    private static ScanResult advert(String address, String name, int rssi, int... record) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The shadow name is what getName returns; a null leaves the band unnamed.
        shadowOf(device).setName(name);
        byte[] bytes = new byte[record.length];
        for (int i = 0; i < record.length; i++) {
            bytes[i] = (byte) record[i];
        }
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0);
    }

    /** The band's GATT service: commands are written to FFF1, answers notified on FFF2. */
    private static void answers(BluetoothDevice device) {
        // Uses SparkBand.serviceUUID so the app finds the service it looks for.
        BluetoothGattService service = new BluetoothGattService(SparkBand.serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard client characteristic configuration descriptor, which must exist
        // for the app to turn notifications on.
        notifier.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        // Runs when the app opens a GATT link. Posting the connection to the main looper delivers
        // it on the next idle, outside the connect call itself.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifier);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
    }

    private ShadowBluetoothLeScanner scanner() {
        // Results added here are delivered to scans the screen starts afterwards.
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** Bluetooth is on and two bands are near. */
    private CustomTrackerActivity openNearTwoBands() {
        shadowOf(adapter).setEnabled(true);
        // The SparkBand at -60 is weaker than the FitPolo at -50, so it lists second, at position
        // 1.
        scanner().addScanResult(advert("C0:FF:EE:00:00:08", "FITs-0001", -60, SPARKBAND));
        scanner().addScanResult(advert("F0:0F:00:00:00:08", "FP", -50, FITPOLO));
        // setup drives create, start and resume, which starts the scan on the calling thread.
        return Robolectric.buildActivity(CustomTrackerActivity.class).setup().get();
    }

    /**
     * Returns the list entries' names in display order, as the devices name themselves rather than
     * their raw cached names.
     */
    private static List<String> listed(Activity screen) {
        ListView list = screen.findViewById(R.id.deviceList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ConnectedDevice) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running delayed tasks posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void withBluetoothOffTheAppAsksThenListsNearbyBandsAndPairsTheTappedOne() {
        register("bea@i8.example", "Bea");
        shadowOf(adapter).setEnabled(false);
        CustomTrackerActivity screen = Robolectric.buildActivity(CustomTrackerActivity.class).setup().get();
        // With Bluetooth off, the screen's first action is a request to enable it.
        ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        // The user turns Bluetooth on, near two bands
        shadowOf(adapter).setEnabled(true);
        ScanResult sparkBand = advert("C0:FF:EE:00:00:01", "FITs-0001", -60, SPARKBAND);
        scanner().addScanResult(sparkBand);
        scanner().addScanResult(advert("F0:0F:00:00:00:01", "FP", -50, FITPOLO));
        // The results are queued before the OK arrives, so the scan it starts receives them.
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(1, scanner().getActiveScans().size());
        idleFor(5);
        // Strongest first: -50 for the FitPolo before -60 for the SparkBand.
        assertEquals(Arrays.asList("FP 0A-1B", "FITs-0001"), listed(screen));

        // Must be set before the tap, since the tap opens the GATT link.
        answers(sparkBand.getDevice());
        ListView list = screen.findViewById(R.id.deviceList);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Paired, then told to reset, the band is connected again once it has restarted
        assertEquals("C0:FF:EE:00:00:01", new DeviceService(app()).getPairedDevice().getAddress());
        List<BluetoothGatt> links = shadowOf(sparkBand.getDevice()).getBluetoothGatts();
        // The band is reconnected after its reset, so the newest link holds the latest write.
        assertEquals(PERSONAL_INFO, shadowOf(links.get(links.size() - 1)).getLatestWrittenBytes()[0]);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("RESET_PROGRESS"));
        assertFalse(screen.isFinishing());
        // Ten seconds lets the band restart and reconnect.
        idleFor(10);
        ChooseTrackerTest.assertPaired(screen, "bea@i8.example", "FITs-0001");
    }

    @Test
    public void aBandThatDoesNotConnectIsDroppedAndTheScanResumes() {
        register("rex@i8.example", "Rex");
        CustomTrackerActivity screen = openNearTwoBands();
        idleFor(5);

        // The SparkBand never answers
        ListView list = screen.findViewById(R.id.deviceList);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The scan stops while the screen tries to connect.
        assertTrue(scanner().getActiveScans().isEmpty());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("PAIR_PROGRESS"));

        // Twenty seconds is enough for the screen to give up on the silent band, close the
        // progress dialog and scan again.
        idleFor(20);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("PAIR_PROGRESS"));
        assertEquals(1, scanner().getActiveScans().size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theListKeepsBandsNearbyAndSeenInTheLastTwoMinutesStrongestFirst() throws Exception {
        register("lis@i8.example", "Lis");
        CustomTrackerActivity screen = openNearTwoBands();
        // One band too far away, one that passes by once
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            // Sent straight to the live scan callbacks. The -80 band is left out as too far, while
            // the -55 band ranks between the two already queued.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("C0:FF:EE:00:00:09", "FITs-0009", -80, SPARKBAND));
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert("C0:FF:EE:00:00:02", "FITs-0002", -55, SPARKBAND));
        }
        idleFor(5);
        // Order by strength: -50, -55, -60.
        assertEquals(Arrays.asList("FP 0A-1B", "FITs-0002", "FITs-0001"), listed(screen));

        // Three minutes on, the passer-by hasn't been seen again
        ListView list = screen.findViewById(R.id.deviceList);
        ConnectedDevice passerBy = (ConnectedDevice) list.getItemAtPosition(1);
        // Rewinds the Date the list entry returns by 180,000 ms, three minutes, past the
        // two-minute window (120,000 ms).
        passerBy.getTimeLastSeen().setTime(passerBy.getTimeLastSeen().getTime() - 3 * 60 * 1000);
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeContainer);
        // The refresh listener is private, so reflection calls onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(Arrays.asList("FP 0A-1B", "FITs-0001"), listed(screen));
        // A refresh leaves one scan running, not a second one.
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void bandsWithoutACachedNameOrWithoutManufacturerDataAreListedByWhatTheyDoAdvertise() {
        register("nia@t19.example", "Nia");
        shadowOf(adapter).setEnabled(true);
        // A nameless FitPolo is still listed under the name built from its manufacturer data.
        scanner().addScanResult(advert("F0:0F:00:00:00:0A", null, -50, FITPOLO));
        // A record without manufacturer data, so this band is listed under its cached name.
        scanner().addScanResult(advert("F0:0F:00:00:00:0B", "FP 0A-2C", -55, 3, 3, 0xC0, 0xFF));
        // A SparkBand is known by its name, so one not yet named is left out
        scanner().addScanResult(advert("C0:FF:EE:00:00:0C", null, -60, SPARKBAND));
        CustomTrackerActivity screen = Robolectric.buildActivity(CustomTrackerActivity.class).setup().get();
        idleFor(5);
        // -50 before -55, and the nameless SparkBand is missing.
        assertEquals(Arrays.asList("FP 0A-1B", "FP 0A-2C"), listed(screen));
    }

    @Test
    public void leavingTheScreenBeforeItsScanIsSetUpLeavesNoScanRunning() {
        register("lea@t19.example", "Lea");
        List<Runnable> background = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the screen can be left before its scan
        // setup runs.
        AsyncTask.setDefaultExecutor(background::add);
        shadowOf(adapter).setEnabled(true);
        ActivityController<CustomTrackerActivity> screen = Robolectric.buildActivity(CustomTrackerActivity.class).setup();
        screen.pause().stop();
        // The queued setup runs only after pause and stop, and still must not leave a scan active.
        background.forEach(Runnable::run);
        assertTrue(scanner().getActiveScans().isEmpty());
    }

    @Test
    public void twoBandsOfTheSameNameAreBothListed() {
        register("twin@i8.example", "Twin");
        shadowOf(adapter).setEnabled(true);
        scanner().addScanResult(advert("C0:FF:EE:00:00:0A", "FITs-0001", -60, SPARKBAND));
        scanner().addScanResult(advert("C0:FF:EE:00:00:0B", "FITs-0001", -65, SPARKBAND));
        CustomTrackerActivity screen = Robolectric.buildActivity(CustomTrackerActivity.class).setup().get();
        idleFor(5);
        // Entries are kept apart by device, not merged by name, and are ordered -60 before -65.
        assertEquals(Arrays.asList("FITs-0001", "FITs-0001"), listed(screen));
    }
}
