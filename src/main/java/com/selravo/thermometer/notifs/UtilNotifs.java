package com.selravo.thermometer.notifs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The daily alarm whose broadcast reaches NotifReceiver, which posts the notification.
 */
public class UtilNotifs {

    public static void scheduleNotif(Context context) {
        // The same PendingIntent at each start replaces the alarm set before, so there is only one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotifReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }
}
