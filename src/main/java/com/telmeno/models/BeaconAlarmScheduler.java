/*
 * Schedules and cancels a one-shot wake-up alarm that broadcasts to BeaconCheckLostAlarmReceiver,
 * with the delay in minutes read from its own preferences file.
 */
package com.telmeno.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The alarm that runs BeaconCheckLostAlarmReceiver's beacon-lost check; interval in minutes.
 */
public class BeaconAlarmScheduler {

    /**
     * Kept apart from the PrefHelper and region files.
     */
    private static final String FILE = "naosdk_alarm";

    private final Context context;

    public BeaconAlarmScheduler(Context context) {
        this.context = context;
    }

    public void setInterval(int minutes) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt("interval", minutes).apply();
    }

    /**
     * Same request code and target each time, so schedule and cancel address the same
     * PendingIntent.
     */
    private PendingIntent intent() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, BeaconCheckLostAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void schedule() {
        // Defaults to 15 minutes; 15 * 60000L gives 900000 ms. The long literal keeps large
        // intervals from overflowing int.
        int minutes = context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt("interval", 15);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set replaces any pending alarm for the same PendingIntent. ELAPSED_REALTIME_WAKEUP
        // counts time during sleep and wakes the device.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60000L, intent());
    }

    public void cancel() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(intent());
    }
}
