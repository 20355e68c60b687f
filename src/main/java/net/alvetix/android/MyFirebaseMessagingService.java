/*
 * Turns each incoming Firebase message into a notification. It reads message, tab and show_id from
 * the data map, puts tab and show_id as Integer extras on an intent that opens Main, and shows the
 * message text. On Android O and later the notification channel is created before notify, under
 * the same id that the builder uses.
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
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;


public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{

		Log.i("skto!", "onMessageReceived");

		super.onMessageReceived(remoteMessage);

		// Only the data map is read; the notification part is passed on but not used.
		sendNotification(remoteMessage.getNotification(),remoteMessage.getData());
	}

	private void sendNotification(RemoteMessage.Notification content,  Map<String, String> data)
	{
		Log.i("skto!", "sendNotification");

		Log.i("skto! content",String.valueOf(data.get("message")));

		String message = data.get("message");
		String tab = data.get("tab");
		String showId = data.get("show_id");

			Intent intent = new Intent(this, Main.class);

			// tab and show_id must be integer strings, because Integer.valueOf throws
			// NumberFormatException for null or non-numeric input.
			intent.putExtra("tab",Integer.valueOf(tab));
			intent.putExtra("show_id",Integer.valueOf(showId));

			// Taking the request code from the clock makes each PendingIntent distinct, so every
			// notification carries its own extras instead of reusing an earlier intent's.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			Notification notification = new NotificationCompat.Builder(this, "gosho1")
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis())
					.setContentTitle("Next Episode")
					.setTicker(message)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(message))
					.setChannelId("gosho1")
					.setSmallIcon(R.drawable.small_icon2)
					.setLargeIcon(icon)
					.setContentText(message).setContentIntent(pendingIntent).build();

			NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Log.i("skto!", "0");

		// Channels exist only from Android O onward. Creating a channel whose id already exists is
		// allowed, so this runs on every message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Log.i("skto!", "1");

			String NOTIFICATION_CHANNEL_ID = "gosho1";
			CharSequence name = "Next Episode";
			String description = "TV Shows related notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			mChannel.setDescription(description);
			mChannel.setShowBadge(true);
			mChannel.canShowBadge();
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.RED);
			mChannel.enableVibration(true);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
			notificationManager.createNotificationChannel(mChannel);
		}

		Date date =new Date();
		// The id is day, hour, minute and second as a number: the 15th at 09:30:45 gives 15093045,
		// at most 31235959, which fits an int. Two messages in the same second share an id, and
		// the later one replaces the earlier.
		int timestampInt = Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(date));
		notificationManager.notify(timestampInt, notification);
	}

}
