/*
 * Drives a Bluetooth LE wristband over one vendor GATT service. Service discovery picks a write
 * characteristic and a notify characteristic, then enables notifications on the notify one. To
 * send a command, each command method calls transmit, which puts the id code in front of the
 * payload, packs it with SparkProtocol, and wraps it as header, length, data and checksum.
 * Incoming notifications go into receiveBuffer, and complete packets are cut off, decoded and
 * looked up by header. receive then hands HISTORY and BATTERY_POWER packets to handler objects,
 * which report through the StepTrackerDelegate. Until discovery has found the writer
 * characteristic, commands are only logged.
 */
package com.solrodor.devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.solrodor.helpers.ByteHelpers;
import com.solrodor.helpers.ImageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class SparkBand extends BLEDevice implements StepTracker, BatteryPowered, TimeSynchronized, Buzzable {

    private static final String TAG = SparkBand.class.getSimpleName();
    public static final int ICON = ImageHelper.getResId("blue_bracelet");

    /**
     * These are short 16-bit UUIDs written in the Bluetooth base UUID form, and they are matched
     * by equals during service discovery.
     */
    public static final UUID serviceUUID            = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID writerCharUUID        = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static final UUID notifyCharUUID        = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    @Override
    @NotNull
    public UUID getUpdateDescriptorUUID() {
        // This is the standard Client Characteristic Configuration descriptor, and writing it
        // switches notifications on for a characteristic.
        return UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    /**
     * A null name returns false. The prefix match is case-sensitive.
     */
    public static boolean isNewSparkband(String deviceName) {
        return deviceName != null && (deviceName.startsWith("FITs") || deviceName.startsWith("ATS") || deviceName.startsWith("ADA") || deviceName.startsWith("DD"));
    }

    /**
     * The first byte of every packet is one of these values. Each value has its highest bit set,
     * and onCharacteristicChanged relies on that to spot the start of a packet.
     */
    private enum HeaderEnum {

        HEART_RATE((byte) 0x80),
        PEDOMETER_REAL_TIME((byte) 0x81),
        NAP((byte) 0x82),
        ANTI_LOST((byte) 0x83),
        ALARM((byte) 0x84),
        CALL_REMINDER((byte) 0x85),
        HISTORY((byte) 0x90),
        PERSONAL_INFO((byte) 0xb0),
        CONNECTION_INFO((byte) 0xe0),
        DEVICE_INFO((byte) 0xf0),
        BATTERY_POWER((byte) 0xf1),
        FIRMWARE_UPDATE((byte) 0xf2),
        LOGGING((byte) 0xf3),
        TEST_ITEMS((byte) 0xf4);

        private final byte value;

        HeaderEnum(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public String getHexValue() {
            return ByteHelpers.stringByte(getValue());
        }

        @Override
        public String toString() {
            return super.toString() + "(" + getHexValue() + ")";
        }

        /**
         * Builds a reverse lookup from the byte on the wire to the enum. The values are distinct,
         * so no entry overwrites another.
         */
        public static Map<Byte, HeaderEnum> buildMap() {
            Map<Byte, HeaderEnum> map = new HashMap<>();
            for (HeaderEnum e: HeaderEnum.values()) {
                map.put(e.getValue(), e);
            }
            return map;
        }

    }

    /**
     * An unknown header byte looks up as null, and onCharacteristicChanged drops that packet.
     */
    private final Map<Byte, HeaderEnum> headerMap = HeaderEnum.buildMap();

    private BluetoothGattService readerService;
    private BluetoothGattCharacteristic writerChar;
    private BluetoothGattCharacteristic notifyChar;
    private StepTrackerDelegate delegate = null;
    /**
     * The history handler keeps state from one frame to the next, so every HISTORY packet must
     * reach this same instance.
     */
    private final SparkBandHistoryHandler historyHandler = new SparkBandHistoryHandler();
    private final SparkBandBatteryPowerHandler batteryPowerHandler = new SparkBandBatteryPowerHandler();

    public SparkBand(String name, BluetoothDevice btDevice, Context context) {
        super(name, btDevice, context);
    }

    // Processing send/receive gatt events in (idCode, byte[] payload) format for use in command/response methods
    private void transmit(HeaderEnum header, byte idCode, byte[] payload) {
        if (writerChar != null) {
            SparkProtocol protocol = new SparkProtocol();
            // The id code is put in front of the payload so it is encoded with it. For example,
            // buzzer(true) gives {0x01, 0x01}.
            byte[] unencodedBytes = new byte[payload.length + 1];
            unencodedBytes[0] = idCode;
            System.arraycopy(payload, 0, unencodedBytes, 1, payload.length);
            Log.i(TAG, "Transmitting header " + header + ", id " + ByteHelpers.stringByte(idCode) + ", payload " + ByteHelpers.stringBytes(unencodedBytes));
            // Packing into 7 bits per byte turns n bytes into 8n/7 + 1 bytes, rounded down. The
            // buzzer example becomes {0x01, 0x02, 0x00}.
            byte[] encodedBytes = protocol.encode(unencodedBytes);
            // The length counts the encoded bytes plus the checksum, but not the header or the
            // length byte. The receiver adds 2 to get the whole packet size: 3 encoded bytes give
            // length 4 and a 6-byte packet.
            byte length = (byte)(encodedBytes.length + 1);

            int checksumSum = 0;
            // Every encoded byte is below 0x80, so summing them as signed Java bytes gives the
            // true value.
            for (byte b : encodedBytes) checksumSum += b;
            // The checksum is the negated sum, kept to 7 bits, so header + length + data +
            // checksum is a multiple of 128. For the buzzer: (byte)0x83 = -125, -125 + 4 + 3 =
            // -118, and its negation 118 gives 0x76. The packet is {0x83, 0x04, 0x01, 0x02, 0x00,
            // 0x76}.
            byte checksum = (byte)((~(header.getValue() + length + checksumSum) + 1) & 0x7f);

            byte[] writeBytes = new byte[encodedBytes.length + 3];
            writeBytes[0] = header.getValue();
            writeBytes[1] = length;
            System.arraycopy(encodedBytes, 0, writeBytes, 2, encodedBytes.length);
            writeBytes[writeBytes.length - 1] = checksum;
            Log.i(TAG, "Writing bytes to band " + ByteHelpers.stringBytes(writeBytes));

            // If there is no GATT connection, the value is stored on the characteristic but
            // nothing is written.
            writerChar.setValue(writeBytes);
            if (getBtGatt() != null) {
                getBtGatt().writeCharacteristic(writerChar);
            }
        } else Log.i(TAG, "SparkBand writer characteristic not available");
    }

    /**
     * The payload is the decoded data after the id code. Only HISTORY and BATTERY_POWER have
     * handlers; any other header is logged and dropped.
     */
    private void receive(HeaderEnum header, byte idCode, byte[] payload) {
        Log.i(TAG, "Receiving header " + header + ", id " +  ByteHelpers.stringByte(idCode) + ", payload " + ByteHelpers.stringBytes(payload));
        SparkBandHandler responseHandler = null;

        switch (header) {
            case HISTORY:
                responseHandler = historyHandler;
                break;
            case BATTERY_POWER:
                responseHandler = batteryPowerHandler;
                break;
            default:
                Log.i(TAG, "Unhandled response with header " + header);
                break;
        }

        if (responseHandler != null) responseHandler.handle(this, idCode, payload);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On a failed discovery, nothing is assigned and notifications are not enabled.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service : gatt.getServices()) {
                Log.i(TAG, "Discovered service " + service.getUuid());
                if (service.getUuid().equals(serviceUUID)) {
                    readerService = service;
                    for (BluetoothGattCharacteristic charactertistic : service.getCharacteristics()) {
                        if (charactertistic.getUuid().equals(writerCharUUID)) {
                            writerChar = charactertistic;
                        } else if (charactertistic.getUuid().equals(notifyCharUUID)) {
                            notifyChar = charactertistic;
                        }
                    }
                }
            }
            // Notifications are enabled only when both characteristics were found. Otherwise no
            // descriptor write happens, and onDescriptorWrite never reports the connection as
            // complete.
            if ((writerChar != null) && (notifyChar != null)) {
                enableNotifications(gatt, notifyChar);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.i(TAG, "Notifications enabled " + status);
        // A successful descriptor write is the last setup step, and it tells the connection
        // handler the band is ready.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (getDeviceConnectionHandler() != null) {
                getDeviceConnectionHandler().onComplete(this);
            }
        } else Log.e(TAG, "Notifications enabling failed");

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.i(TAG, "Written bytes to band ");
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The delegate is told after every characteristic write, whatever the status.
        if (delegate != null) delegate.writeCompleted();
    }

    // Receiving gatt events and decoding into known command/response protocol

    private ArrayList<Byte> receiveBuffer = new ArrayList<>();

    /**
     * Byte 1 is the length, read as unsigned; adding 2 covers the header and length bytes. The
     * buffer must hold at least two bytes.
     */
    private int expectedPacketLength() { return (receiveBuffer.get(1) & 0xff) + 2; }

    private boolean receiveBufferContainsPacket() {
        // Returns false for a partial packet, which stays in the buffer until later notifications
        // complete it.
        return (receiveBuffer.size() > 2 && expectedPacketLength() <= receiveBuffer.size());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue();

        Log.i(TAG, "Reading bytes from band " + ByteHelpers.stringBytes(bytes));

        if (bytes != null && bytes.length > 0) {

            // If earlier bytes are waiting, the new bytes are appended to finish that packet.
            // Otherwise a new list is started from this notification.
            if (receiveBuffer.size() > 0) {
                receiveBuffer.addAll(ByteHelpers.asList(bytes));
            } else {
                receiveBuffer = new ArrayList<>(ByteHelpers.asList(bytes));
            }

            // A packet starts with a header byte that has its highest bit set;
            // otherwise the buffer is out of sync and is discarded
            if ((receiveBuffer.get(0) & 0x80) == 0) {
                Log.e(TAG, "Invalid packet received: " + ByteHelpers.stringByte(bytes[0]));
                receiveBuffer.clear();
                return;
            }

            // One notification can carry several packets. The loop takes off each complete one and
            // leaves any trailing partial packet in the buffer.
            while (receiveBufferContainsPacket()) {
                // A packet carries at least its id code and checksum
                if (expectedPacketLength() < 3) {
                    Log.e(TAG, "Invalid packet length received: " + ByteHelpers.stringByte(receiveBuffer.get(1)));
                    receiveBuffer.clear();
                    break;
                }
                SparkProtocol protocol = new SparkProtocol();
                // Decoding the buzzer example's data {0x01, 0x02, 0x00} gives {0x01, 0x01, 0x00}:
                // the id code, the payload and a zero padding byte. Payloads can therefore be
                // longer than what was sent.
                byte[] decodedData = protocol.decode(ByteHelpers.rangeFromList(receiveBuffer, 2, expectedPacketLength() - 1));
                // The header is read before the packet is removed, because removal shifts the
                // buffer.
                Byte headerCode = receiveBuffer.get(0);
                HeaderEnum header = headerMap.get(headerCode);

                // Remove received packet from buffer
                receiveBuffer.subList(0, expectedPacketLength()).clear();

                if (header != null) {
                    // decode always returns at least one byte, so index 0, the id code, exists
                    // even for a packet with no data.
                    receive(header, decodedData[0], Arrays.copyOfRange(decodedData, 1, decodedData.length));
                } else {
                    Log.e(TAG, "Ignoring packet with unrecognized header: " + ByteHelpers.stringByte(headerCode));
                }
            }
        } else Log.e(TAG, "Empty packet received");

        // The base class is called for every notification, including invalid or empty ones.
        super.onCharacteristicChanged(gatt, characteristic);
    }


/* Sending actual commands */

    @Override
    public void synchronizeTime() {
        byte[] timeData = ByteHelpers.encodeDateTimeNow();
        Log.v(TAG, "Synchronizing date and time " + ByteHelpers.stringBytes(timeData) + ", " + ByteHelpers.stringBytesDecimal(timeData));
        // This uses the ALARM header with id 0x01, and the payload is the current date and time.
        transmit(HeaderEnum.ALARM, (byte)0x01, timeData);
    }

    @Override
    public void reset() {
        Log.v(TAG, "Reset band");
        // The payload is empty, but the id code byte is still encoded and sent.
        transmit(HeaderEnum.PERSONAL_INFO, (byte)0x04, new byte[0]);
    }

    @Override
    public void buzzer(boolean onOrOff) {
        Log.v(TAG, "Setting buzzer to " + onOrOff);
        // The single flag byte is 0x01 for on and 0x00 for off.
        transmit(HeaderEnum.ANTI_LOST, (byte)0x01, new byte[]{onOrOff ? (byte) 0x01 : 0x00});
    }

    public void requestDeviceInfo() {
        transmit(HeaderEnum.DEVICE_INFO, (byte)0x02, new byte[0]);
    }

    @Override
    public void stopReadPedometer() {
        // A zero flag turns off real-time pedometer readings.
        transmit(HeaderEnum.PEDOMETER_REAL_TIME, (byte)0x01, new byte[]{0x00});
    }

    @Override
    public void startReadBatteryStatus() {
        Log.v(TAG, "Start read battery status");
        // The reply comes back with the BATTERY_POWER header and id 0x81, and batteryPowerHandler
        // handles it.
        transmit(HeaderEnum.BATTERY_POWER, (byte)0x02, new byte[0]);
    }

    @Override
    public void startReadPedometerHistory(Date startDate) {
        Log.v(TAG, "Start read pedometer history");
        // startDate is not sent to the band. The history frames that follow come back with ids
        // 0x80 to 0x84.
        transmit(HeaderEnum.HISTORY, (byte)0x01, new byte[0]);
    }

    public void commitReadPedometerHistory() {
        Log.v(TAG, "Commit read pedometer history");
        // Commit and rollback differ only in the flag, 0x01 here and 0x00 for rollback.
        // SparkBandHistoryHandler sends one of them after the delegate accepts or rejects the
        // history.
        transmit(HeaderEnum.HISTORY, (byte)0x02, new byte[]{0x01});
    }

    public void rollbackReadPedometerHistory() {
        Log.v(TAG, "Rollback read pedometer history");
        transmit(HeaderEnum.HISTORY, (byte)0x02, new byte[]{0x00});
    }

    @Override
    public boolean providesIntradaySteps() {
        return true;
    }

    @Override
    public void setDelegate(StepTrackerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public StepTrackerDelegate getDelegate() { return delegate; }

}
