/*
 * Schedules and cancels a repeating broadcast to WidgetProvider carrying its alarm action.
 * startAlarm sets the first firing one interval from now and marks the intent with isauto.
 * stopAlarm rebuilds a matching PendingIntent with the same request code, component and action so
 * the alarm manager can find and cancel it.
 */
package net.alvetix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AppWidgetAlarm {

    private final int ALARM_ID = 0;
    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours and fits easily in an int.
     */
    private final int INTERVAL_MILLIS = (1000 * 60 * 60 * 3);

    private Context mContext;

    public AppWidgetAlarm(Context context) {
        mContext = context;
    }

    public void startAlarm() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);
        Intent intent = new Intent(mContext, WidgetProvider.class);
        intent.putExtra("isauto", 1);
        intent.setAction(WidgetProvider.ACTION_ALARM_RECEIVER);
        // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so repeated calls keep one
        // alarm carrying the latest extras.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system batch firings, and RTC does not wake a sleeping
        // device.
        am.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pending);
        Log.v("ALARM!", "startAlarm");
    }

    public void stopAlarm() {

        Intent intent = new Intent(mContext, WidgetProvider.class);
        // must match the intent used in startAlarm for the alarm to be cancelled
        intent.setAction(WidgetProvider.ACTION_ALARM_RECEIVER);
        // Extras are not part of intent matching, so leaving out isauto still matches the started
        // alarm.
        PendingIntent pending = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        AlarmManager am = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
        Log.v("ALARM!", "stopAlarm");
    }
}
