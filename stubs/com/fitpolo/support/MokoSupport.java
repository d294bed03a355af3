// Stand-in for the fitpolo band SDK's entry point: one plain band whose daily step log and battery
// level a run sets; it answers orders from that state, on the main thread, as the SDK's callbacks come.
package com.fitpolo.support;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fitpolo.support.callback.MokoConnStateCallback;
import com.fitpolo.support.callback.MokoOrderTaskCallback;
import com.fitpolo.support.entity.DailyStep;
import com.fitpolo.support.entity.OrderTaskResponse;
import com.fitpolo.support.task.BatteryDailyStepsCountTask;
import com.fitpolo.support.task.LastestStepsTask;
import com.fitpolo.support.task.OrderTask;
import com.fitpolo.support.task.ShakeBandTask;
import com.fitpolo.support.task.SystemTimeTask;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MokoSupport {
    private static final MokoSupport INSTANCE = new MokoSupport();

    /** There is no GATT link to a band here, so this stays null. */
    public BluetoothGatt mBluetoothGatt;

    private String connectedAddress;
    private MokoConnStateCallback connStateCallback;
    private final ArrayDeque<OrderTask> orders = new ArrayDeque<>();
    private final Set<MokoOrderTaskCallback> unfinished = new LinkedHashSet<>();

    // What the band holds
    private final List<DailyStep> stepLog = new ArrayList<>();
    private int battery;
    private Date timeSetAt;
    private int shakes;

    // What the last orders read from it
    private ArrayList<DailyStep> dailySteps;
    private int batteryQuantity;

    public static MokoSupport getInstance() {
        return INSTANCE;
    }

    /** The plain band needs no Bluetooth set-up. */
    public void init(Context context) {
    }

    /** The plain band's link never drops, so there is nothing to reconnect. */
    public void setOpenReConnect(boolean openReConnect) {
    }

    public void connDevice(Context context, final String address, final MokoConnStateCallback callback) {
        connStateCallback = callback;
        post(new Runnable() {
            @Override
            public void run() {
                connectedAddress = address;
                callback.onConnectSuccess();
            }
        });
    }

    public boolean isConnDevice(Context context, String address) {
        return address != null && address.equals(connectedAddress);
    }

    public void disConnectBle() {
        if (connectedAddress == null) return;
        connectedAddress = null;
        final MokoConnStateCallback callback = connStateCallback;
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onDisConnected();
                }
            });
        }
    }

    /** Queues the orders; each is answered in turn, and onOrderFinish follows once the queue is empty. */
    public void sendOrder(OrderTask... tasks) {
        for (OrderTask task : tasks) {
            orders.add(task);
            post(new Runnable() {
                @Override
                public void run() {
                    answerNext();
                }
            });
        }
    }

    public ArrayList<DailyStep> getDailySteps() {
        return dailySteps;
    }

    public int getBatteryQuantity() {
        return batteryQuantity;
    }

    // For a run: the band's state

    /** The band's daily totals, each dated yyyy-MM-dd. */
    public void setStepLog(List<DailyStep> log) {
        stepLog.clear();
        stepLog.addAll(log);
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    /** When the band's clock was last set, or null. */
    public Date getTimeSetAt() {
        return timeSetAt;
    }

    public int getShakeCount() {
        return shakes;
    }

    /** Back to a new, empty, unconnected band. */
    public void reset() {
        connectedAddress = null;
        connStateCallback = null;
        orders.clear();
        unfinished.clear();
        stepLog.clear();
        battery = 0;
        timeSetAt = null;
        shakes = 0;
        dailySteps = null;
        batteryQuantity = 0;
    }

    private void answerNext() {
        OrderTask task = orders.poll();
        if (task == null) return;
        MokoOrderTaskCallback callback = task.getCallback();
        if (connectedAddress == null) {
            callback.onOrderTimeout(new OrderTaskResponse());
        } else {
            answer(task);
            unfinished.add(callback);
            callback.onOrderResult(new OrderTaskResponse());
        }
        if (orders.isEmpty()) {
            List<MokoOrderTaskCallback> finished = new ArrayList<>(unfinished);
            unfinished.clear();
            for (MokoOrderTaskCallback each : finished) {
                each.onOrderFinish();
            }
        }
    }

    private void answer(OrderTask task) {
        if (task instanceof LastestStepsTask) {
            // yyyy-MM-dd sorts as the days do
            String since = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(((LastestStepsTask) task).getSince().getTime());
            dailySteps = new ArrayList<>();
            for (DailyStep day : stepLog) {
                if (day.date.compareTo(since) >= 0) dailySteps.add(day);
            }
        } else if (task instanceof BatteryDailyStepsCountTask) {
            batteryQuantity = battery;
        } else if (task instanceof SystemTimeTask) {
            timeSetAt = new Date();
        } else if (task instanceof ShakeBandTask) {
            shakes++;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
