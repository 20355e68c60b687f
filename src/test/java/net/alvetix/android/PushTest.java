/*
 * Checks that a push data message posts a notification, and that tapping it opens Main on the
 * message's tab with that show's details on top. data builds each message as a Bundle of string
 * fields. One message goes to the Firebase messaging service and one to GCMIntentService.
 * opensShowOnTab finds the posted notification by its text, replays its content intent into a new
 * Main, and waits for a DetailedView whose Details carry the show id.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.RemoteMessage;

import net.alvetix.android.dto.Details;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push data messages, as the messaging services get them, and the notifications they post. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void aPushPostsANotificationThatOpensItsShowOnItsTab() {
		// The new account holds shows 1 and 3, the two show ids the messages name.
		Replacement.newAccount(1, 3);
		Robolectric.setupService(MyFirebaseMessagingService.class)
				.onMessageReceived(new RemoteMessage(data("Fog Bell airs tonight.", 1, 1)));
		opensShowOnTab("Fog Bell airs tonight.", 1, 1);
		Robolectric.setupService(GCMIntentService.class).onMessageReceived("sender", data("Dark Side is out.", 3, 0));
		opensShowOnTab("Dark Side is out.", 3, 0);
	}

	/**
	 * Every value goes in as a string, with the show id and the tab as decimal text.
	 */
	private static Bundle data(String message, int showId, int tab) {
		Bundle data = new Bundle();
		data.putString("message", message);
		data.putString("show_id", Integer.toString(showId));
		data.putString("tab", Integer.toString(tab));
		return data;
	}

	/** Opens the notification that tells the message, as a tap on it does. */
	private static void opensShowOnTab(String message, int showId, int tab) {
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Notification posted = null;
		// The loop keeps the last notification whose text matches. With no match, posted stays
		// null and the next line fails.
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (message.equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
				posted = n;
			}
		}
		// The shadow of the content PendingIntent gives back the Intent it wraps, so building Main
		// with that intent plays the tap on the notification.
		Robolectric.buildActivity(Main.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
		// Main.currentFragment is static and is set by the Main just built, so its activity's
		// action bar tells which tab the intent selected.
		assertEquals(tab, ((Main) Main.currentFragment.getActivity()).getActionBar().getSelectedNavigationIndex());
		FragmentManager screens = Main.currentFragment.getChildFragmentManager();
		Replacement.waitUntil(() -> Replacement.shown(screens) instanceof DetailedView);
		Details details = (Details) Replacement.shown(screens).getArguments().getSerializable("details");
		assertEquals(Integer.valueOf(showId), details.getShowId());
	}
}
