/*
 * Forwards each geofence transition intent to AndroidGeofencingJobService through JobIntentService
 * and ends at once, so the work runs as a job. From O it first enters the foreground with the
 * app's wake-up notification, or with a plain notification on its own channel.
 */
package com.telmeno.naosdk.controllers;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.telmeno.helpers.ui.NotificationChannelHelper;
import com.telmeno.naosdk.api.external.NAOWakeUpNotifier;

/**
 * Started (in the foreground from O) by the geofence transition receivers: hands the
 * transition to AndroidGeofencingJobService, job 1000, and stops.
 */
public class AndroidGeofencingService extends Service {

    public static final int JOB_ID = 1000;

    public static boolean isInsideOSGeofence(Context context) {
        return AndroidGeofencingJobService.isInsideOSGeofence(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NAOWakeUpNotifier notifier = CoverageHelper.getWakeUpNotifier(this);
            Notification notification = notifier != null ? notifier.wakeUpNotification() : null;
            // The fallback is used when no notifier exists, when it returns null, or when its
            // notification lacks a small icon, because startForeground needs one.
            if (notification == null || notification.getSmallIcon() == null) {
                NotificationChannelHelper.createChannel(this, "my_service", "My Background Service");
                notification = new NotificationCompat.Builder(this, "my_service")
                        .setSmallIcon(android.R.drawable.ic_dialog_info).build();
            }
            // Started as a foreground service from O, it must call startForeground promptly, or
            // the system raises an error.
            startForeground(JOB_ID, notification);
        }
        if (intent != null) {
            JobIntentService.enqueueWork(this, AndroidGeofencingJobService.class, JOB_ID, intent);
        }
        // stopSelf(startId) stops only if no later start has arrived. START_NOT_STICKY keeps a
        // killed instance from being recreated without a new intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
