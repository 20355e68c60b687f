/*
 * Turns each push message received through Google Cloud Messaging into a status-bar notification.
 * The bundle's message text becomes the notification body and ticker, while its tab and show_id
 * values are parsed as integers and put as extras on an intent that opens Main when the
 * notification is tapped. The notification always uses id 1, so each new message replaces the one
 * already shown.
 */
package net.alvetix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMIntentService extends GcmListenerService {


    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");
        String tab = data.getString("tab");
        String showId = data.getString("show_id");

        Intent intent = new Intent(this, Main.class);
        // Integer.valueOf throws NumberFormatException when tab or show_id is absent or not a
        // decimal integer, so no notification is posted in that case.
        intent.putExtra("tab", Integer.valueOf(tab));
        intent.putExtra("show_id", Integer.valueOf(showId));
        // Using the current time as the request code gives each pending intent its own identity,
        // so a later message does not reuse an earlier one's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);


        Log.i("izhoda e:", message);

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel chan = new NotificationChannel("gosho1",
                    "channel1",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(chan);
        }

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);



        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)

                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("Next Episode")
                .setTicker(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setChannelId("gosho1")
                .setSmallIcon(R.drawable.small_icon2)
                .setLargeIcon(icon)
                .setContentText(message)
                .setContentIntent(contentIntent);

        notificationBuilder.setChannelId("gosho1");


        // fire the notification
        notificationManager.notify(1, notificationBuilder.build());
    }

}
