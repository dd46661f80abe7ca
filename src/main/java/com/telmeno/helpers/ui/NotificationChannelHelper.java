/*
 * Registers a low-importance notification channel with the system notification manager and returns
 * it, so that notifications can be posted under that channel id on Android 8 and later.
 */
package com.telmeno.helpers.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelHelper {

    public static NotificationChannel createChannel(Context context, String id, String name) {
        NotificationChannel mChannel = null;
        final NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. On older versions nothing is registered and the method
        // returns null.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(id, name, importance);

            mNotificationManager.createNotificationChannel(mChannel);
        }

        return mChannel;
    }
}
