package com.telmeno.naosdk.api.external;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.telmeno.helpers.ui.NotificationChannelHelper;

/**
 * Base class for the callbacks fired by the on-site wake-up.
 */
public abstract class NAOWakeUpNotifier {

    /**
     * This stays null until setContext is called, and wakeUpNotification needs it set.
     */
    private Context context;

    /**
     * Called when the beacon area is entered.
     */
    public abstract void onEnterBeaconArea();

    /**
     * Called when the beacon area is left.
     */
    public void onExitBeaconArea() {}

    /**
     * Called when the GPS area is entered.
     */
    public void onEnterGPSArea() {}

    /**
     * Called when the GPS area is left.
     */
    public void onExitGPSArea() {}

    /**
     * Called when the coverage is left.
     */
    public void onExitCoverage() {}

    public void setContext(Context mContext) {
        context = mContext;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The notification shown at wake-up; by default an empty notification
     * on the "my_service" channel.
     *
     * @return the notification
     */
    public Notification wakeUpNotification() {
        // The channel is created before building because from API 26 on a notification is only
        // shown on an existing channel.
        String channelId = "my_service";
        NotificationChannelHelper.createChannel(getContext(), channelId, "My Background Service");
        return new NotificationCompat.Builder(getContext(), channelId).build();
    }

}
