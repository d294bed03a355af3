/*
 * Drives two band trackers end to end under Robolectric. One is a SparkBand whose GATT traffic the
 * test scripts frame by frame. The other is a FitPolo fed by the MokoSupport singleton, whose step
 * log and battery the test sets. Each test registers a user, pairs the band through
 * TrackerTestCase helpers, makes it the active device and connects. It then drives
 * StepTrackerService and checks the bytes written to the band, the delegate's progress and finish
 * calls, the stored step blocks and the paired battery level. The frame helper builds whole
 * frames, so writes are compared as complete byte arrays.
 */
package com.solrodor.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.fitpolo.support.MokoSupport;
import com.fitpolo.support.entity.DailyStep;
import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.StepsBlock;
import com.solrodor.services.sparkband.StepTrackerService;
import com.solrodor.testsupport.RecordingDelegate;
import com.solrodor.testsupport.TrackerTestCase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;

public class BandTrackersTest extends TrackerTestCase {

    /**
     * Header bytes that open each frame. Values above 0x7f turn negative when cast to byte, which
     * the checksum tolerates because only the low seven bits count.
     */
    private static final int HISTORY = 0x90, BATTERY_POWER = 0xf1, ANTI_LOST = 0x83;

    /** A SparkBand frame: header, length, the id and payload in 7-bit groups, checksum. */
    private static byte[] frame(int header, int id, int... payload) {
        // The id leads the body so it is encoded together with the payload; every int is cut to
        // its low eight bits.
        byte[] body = new byte[payload.length + 1];
        body[0] = (byte) id;
        for (int i = 0; i < payload.length; i++) {
            body[i + 1] = (byte) payload[i];
        }
        // Only the id and payload pass through SparkProtocol's encoding; the header, length and
        // checksum stay raw.
        byte[] encoded = new SparkProtocol().encode(body);
        byte[] frame = new byte[encoded.length + 3];
        frame[0] = (byte) header;
        // The length counts the encoded bytes plus the checksum, but not the header or itself. An
        // encoding of 4 bytes gives length 5 in a 7-byte frame.
        frame[1] = (byte) (encoded.length + 1);
        System.arraycopy(encoded, 0, frame, 2, encoded.length);
        // Adds header, length and encoded bytes as signed Java bytes, which is harmless since only
        // the sum modulo 128 matters.
        int sum = frame[0] + frame[1];
        for (byte b : encoded) {
            sum += b;
        }
        // Picks the checksum so all bytes together sum to a multiple of 128. For example, a sum of
        // 130 gives -130 & 0x7f = 126, and 130 + 126 = 256.
        frame[frame.length - 1] = (byte) (-sum & 0x7f);
        return frame;
    }

    private static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] bytes) {
        // The characteristic and the callback argument then hold the same bytes, whichever one the
        // band's handler reads.
        characteristic.setValue(bytes);
        // Calls the registered GATT callback directly, as a notification would, so the band's
        // handler has run by the time this returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
    }

    @Test
    public void sparkBandHistoryFramesAreStoredAndCommittedAndItsBatteryAndBuzzerWork() throws Exception {
        register("sam@walk.example", "Sam");
        BluetoothDevice device = activity.getBluetoothAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        SparkBand band = new SparkBand("FITs-0001", device, activity);
        // Pairs without a start date, where the other tests pass one.
        pair(band.getName(), band.getAddress(), null);
        // The band's GATT service: commands are written to FFF1, answers notified on FFF2
        BluetoothGattService service = new BluetoothGattService(SparkBand.serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(band.getUpdateDescriptorUUID(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writer);
        service.addCharacteristic(notifier);
        // Runs on each GATT connection. The service becomes discoverable and FFF2 may notify. The
        // connected state is posted to the main looper, so it arrives after the connect call
        // returns, as on a real device.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(notifier);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
        });
        // As the pairing screen does with the band it found
        DeviceManager.Companion.getInstance(activity).setActive(band);
        connect();
        // Read only after connect(), once the band holds its GATT connection.
        BluetoothGatt gatt = band.getBtGatt();

        StepTrackerService trackers = new StepTrackerService(activity);
        RecordingDelegate delegate = new RecordingDelegate();
        // Records each progress value and counts finish calls for the checks below.
        trackers.setServiceDelegate(delegate);
        // Asking for history writes a history frame with id 0x01 and no payload, which the
        // notifications below answer.
        trackers.extractStepHistory();
        assertArrayEquals(frame(HISTORY, 0x01), shadowOf(gatt).getLatestWrittenBytes());
        // The band's reply frames follow. The test checks only their outcome: two blocks of 120
        // and 300 steps, five minutes apart.
        notify(gatt, notifier, frame(HISTORY, 0x81, 0, 30, 25, 6, 1, 10, 0, 0, 2));
        notify(gatt, notifier, frame(HISTORY, 0x82, 0, 1, 0, 120, 0, 0, 0, 0, 0, 0));
        byte[] second = frame(HISTORY, 0x82, 0, 2, 1, 44, 0, 0, 0, 0, 0, 0);
        // The second record arrives in two notifications split after its fifth byte, so the band
        // must join partial frames before decoding them.
        notify(gatt, notifier, Arrays.copyOfRange(second, 0, 5));
        notify(gatt, notifier, Arrays.copyOfRange(second, 5, second.length));
        // A history frame with id 0x83 and no payload follows the records; the single finish is
        // counted only after it.
        notify(gatt, notifier, frame(HISTORY, 0x83));

        assertEquals(1, delegate.finished);
        // Progress is reported three times, ending at 100.
        assertEquals(Arrays.asList(0, 50, 100), delegate.progress);
        // After the last frame, the service writes a history frame with id 0x02 and payload 0x01
        // back to the band.
        assertArrayEquals("committed", frame(HISTORY, 0x02, 0x01), shadowOf(gatt).getLatestWrittenBytes());
        List<StepsBlock> blocks = blocks();
        assertEquals(2, blocks.size());
        assertEquals(120, blocks.get(0).getCount());
        assertEquals(300, blocks.get(1).getCount());
        // MINUTE is in milliseconds, as the difference of getTime values shows.
        assertEquals(5 * MINUTE, blocks.get(1).getStart().getTime() - blocks.get(0).getStart().getTime());

        trackers.extractBatteryStatus();
        assertArrayEquals(frame(BATTERY_POWER, 0x02), shadowOf(gatt).getLatestWrittenBytes());
        // The battery reply carries payload 1, 87, after which the paired device reports 87
        // percent.
        notify(gatt, notifier, frame(BATTERY_POWER, 0x81, 1, 87));
        assertEquals(87, paired().getBatteryPercent());

        band.buzzer(true);
        // Turning the buzzer on writes an anti-lost frame whose id and payload are both 0x01.
        assertArrayEquals(frame(ANTI_LOST, 0x01, 0x01), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void fitPoloDayTotalsSinceTheLastSyncThenBatteryTimeAndShake() throws Exception {
        MokoSupport moko = MokoSupport.getInstance();
        // MokoSupport is one process-wide instance, so its state is reset before this test sets
        // its step log and battery.
        moko.reset();
        register("flo@walk.example", "Flo");
        FitPolo band = new FitPolo("FP 0A-1B", activity.getBluetoothAdapter().getRemoteDevice("F0:0F:00:00:00:02"), activity);
        Date now = new Date();
        Date yesterday = DateHelpers.startOfDay(now, -1);
        // The start date is 08:00 yesterday, the last sync that the test name refers to.
        pair(band.getName(), band.getAddress(), new Date(yesterday.getTime() + 8 * HOUR));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        moko.setStepLog(Arrays.asList(new DailyStep(day.format(DateHelpers.startOfDay(now, -2)), "7000"),
                new DailyStep(day.format(yesterday), "9000"), new DailyStep(day.format(now), "2345")));
        moko.setBattery(64);
        DeviceManager.Companion.getInstance(activity).setActive(band);
        connect();

        RecordingDelegate synced = sync();
        // This sync reports its finish twice before results are checked.
        waitFor(() -> synced.finished == 2);
        // Only days from the last sync's day onward count: 9000 + 2345 = 11345. The 7000 steps
        // from two days ago are skipped, while yesterday counts in full even though the last sync
        // fell at 08:00.
        assertEquals(9000 + 2345, storedSteps());
        assertEquals(64, paired().getBatteryPercent());

        new StepTrackerService(activity).synchronizeTime();
        band.buzzer(true);
        // The main looper is idled so that queued time-setting and buzzer work runs before
        // MokoSupport is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(moko.getTimeSetAt());
        assertEquals(1, moko.getShakeCount());
    }
}
