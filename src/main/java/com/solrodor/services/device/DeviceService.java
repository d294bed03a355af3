/*
 * Keeps the current user's paired tracker in the local database and mirrors it to the server
 * through asynchronous Retrofit callbacks. The paired device is always read through the current
 * user from UserService, so unpairing is done by clearing the user's link and then syncing.
 * Syncing creates the device on the server when its id is 0, updates it otherwise, and asks the
 * server to delete it when nothing is paired. Pairing a new device first deletes every local
 * device row, then creates the new one and links it to the user inside one SQLite transaction.
 */
package com.solrodor.services.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Device;
import com.solrodor.model.HekaModel;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestDevice;
import com.solrodor.services.AbstractService;
import com.solrodor.services.user.UserService;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeviceService extends AbstractService {

    private static final String TAG = DeviceService.class.getSimpleName();

    /**
     * Used to look up the current user, who holds the link to the paired device.
     */
    private UserService userService;

    public DeviceService(Context context) {
        super(context);
        userService = new UserService(context);
    }

    /**
     * Pushes the local pairing state to the server. The calls return before the server answers,
     * and results show up only as log lines and, on create, a local id update.
     */
    public void syncPairedDeviceWithServer() {

        Log.v(TAG, "syncpairedDeviceWithServer");

        final Device paired = getPairedDevice();

        if (paired != null) {
            // Id 0 marks a device not yet created on the server, because the server-assigned id is
            // written back only in the success callback below.
            if (paired.getId() == 0) {
                getRest().getRestDevice().create(new RestDevice.Wrapper(paired), new Callback<RestDevice.Wrapper>() {
                    @Override
                    public void success(RestDevice.Wrapper wrapper, Response response) {
                        // The server id is saved, so the next sync updates this device instead of
                        // creating it again.
                        paired.setId(wrapper.device.getId());
                        try {
                            getModel().getDeviceDao().update(paired);
                            Log.d(TAG, "server sync paired device success");
                        } catch (SQLException e) {
                            Log.e(TAG, "Device not updated in local DB");
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e(TAG, "server sync of paired device failed", retrofitError);
                    }
                });
            } else {
                updateDeviceOnServer(paired);
            }

        }
        else {
            // Reached both when there is no current user and when the user has no paired device.
            deletePairedDeviceOnServer();
            Log.d(TAG, String.format("paired = %s paired id = %s", paired, paired == null ? "N/A?" : paired.getId()));
        }
    }

    /**
     * Sends the device's current fields under its id. On success it saves the same local object
     * again, so changes made to it before the call are also stored locally.
     */
    public void updateDeviceOnServer(final Device device) {

        Log.v(TAG, "updateDeviceOnServer");

        getRest().getRestDevice().update(String.valueOf(device.getId()), new RestDevice.Wrapper(device), new Callback<RestDevice.Wrapper>() {
            @Override
            public void success(RestDevice.Wrapper wrapper, Response response) {
                try {
                    getModel().getDeviceDao().update(device);
                    Log.d(TAG, "server sync paired device success");
                } catch (SQLException e) {
                    Log.e(TAG, "Device not updated in local DB");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "server sync of paired device failed", retrofitError);
            }
        });
    }

    private void deletePairedDeviceOnServer() {

        Log.v(TAG, "deleteDeviceOnServer");

        // With nothing paired there is no local id to send, so the delete uses a fixed path id.
        getRest().getRestDevice().delete("0", new Callback<RestDevice.Wrapper>() {
            @Override
            public void success(RestDevice.Wrapper wrapper, Response response) {
                Log.d(TAG, "server delete device success");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "server sync of paired device failed", retrofitError);
            }
        });
    }

    /**
     * Does nothing when there is no current user. The server sync runs only after the user row is
     * saved, so a database failure leaves the server untouched.
     */
    public void unpairDevice() {

        User user = userService.getCurrentUser();
        if (user != null) {
            user.setPairedDevice(null);

            try {
                getModel().getUserDao().update(user);
                syncPairedDeviceWithServer();
            }
            catch (SQLException e) {
                Log.wtf(TAG, "device unpair db update failed");
            }
        }
    }

    /**
     * Returns null only when clearing the old devices fails. If the create or the user update
     * fails, or there is no current user, the transaction is rolled back and the returned device
     * is not kept in the database.
     */
    public Device newPairedDevice(String name, String address) {

        Log.v(TAG, "pairing new device, name = " + name + ", address = " + address);

        HekaModel model = getModel();
        SQLiteDatabase db = model.getWritableDatabase();
        // deleteAll, the create and the user update all run in this transaction, so the old
        // pairing is removed only together with storing the new one.
        db.beginTransaction();

        boolean transSuccess = false;

        Device device = null;

        if (deleteAll()) {
            device = new Device();
            device.setName(name);
            device.setAddress(address);

            try {
                model.getDeviceDao().create(device);
                User user = userService.getCurrentUser();
                if (user != null) {
                    user.setPairedDevice(device);
                    model.getUserDao().update(user);

                    // commit all changes
                    transSuccess = true;
                } else {
                    Log.e(TAG, "No current user in the DB");
                }
            } catch (SQLException e) {
                Log.e(TAG, "Device creation error", e);
            }
        }
        if (transSuccess) {
            db.setTransactionSuccessful();
        }
        // If setTransactionSuccessful was not called, endTransaction rolls back every change made
        // since beginTransaction.
        db.endTransaction();

        return device;
    }

    public Device getPairedDevice() {

        User user = userService.getCurrentUser();
        if (user != null) {
            return user.getPairedDevice();
        }
        Log.e(TAG, "No current user in the DB");
        return null;
    }

    /**
     * Deletes every Device row, since the prepared delete has no where clause. Returns false and
     * logs on a SQL error.
     */
    public boolean deleteAll() {

        HekaModel model = getModel();
        DeleteBuilder<Device, Integer> deleteBuilder = model.getDeviceDao().deleteBuilder();
        try {
            model.getDeviceDao().delete(deleteBuilder.prepare());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Device delete all error", e);
        }
        return false;
    }
}
