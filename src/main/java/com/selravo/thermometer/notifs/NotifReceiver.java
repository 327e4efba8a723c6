/*
 * Posts the app's notification each time its broadcast arrives: on Android O and later it first
 * registers the channel, then builds a tap action that opens MainActivity and posts the
 * notification under a fixed id.
 */
package com.selravo.thermometer.notifs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.selravo.thermometer.R;
import com.selravo.thermometer.activities.MainActivity;

/**
 * Receives UtilNotifs' alarm and posts the notification whose tap opens MainActivity.
 */
public class NotifReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "thermometer";

    private static final int NOTIF_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification on an unregistered channel is not shown, so the channel is
        // created on every receive; creating one that already exists again does not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // The fixed id makes each new post replace the previous one, and auto-cancel removes it
        // once tapped.
        manager.notify(NOTIF_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notif_msg))
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .build());
    }
}
