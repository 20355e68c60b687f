package net.alvetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.alvetix.android.dto.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.Store;

/** The More tab's menu, its tier rows and the rows that leave the app. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/** Starts Main, on a device where the replacement's demo account was logged in before if asked, and selects More. */
	static Main startOnMore(boolean demo) {
		if (demo) {
			RuntimeEnvironment.getApplication().getSharedPreferences("NextEpisode", Context.MODE_PRIVATE).edit()
					.putString("user_id", "4242").putString("hash_key", "d3m0a4c0ffee5eed0000000000004242").commit();
		}
		Main main = Replacement.startMain();
		ActionBar bar = main.getActionBar();
		bar.selectTab(bar.getTabAt(4));
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Taps the view with this id on the screen on top of the shown tab. */
	static void tap(int id) {
		Replacement.shown(Main.currentFragment.getChildFragmentManager()).getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view with this id and waits for a screen of this class on top of the tab. */
	static <T extends Fragment> T open(int id, Class<T> screen) {
		tap(id);
		return onTop(screen);
	}

	static <T extends Fragment> T onTop(Class<T> screen) {
		FragmentManager tab = Main.currentFragment.getChildFragmentManager();
		Replacement.waitUntil(() -> screen.isInstance(Replacement.shown(tab)));
		return screen.cast(Replacement.shown(tab));
	}

	/** The ids of the shows or movies a list shows. */
	static List<Integer> ids(Adapter adapter) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Episode row : Replacement.rows(adapter)) {
			ids.add(row.getShowId());
		}
		return ids;
	}

	static void setPaid(boolean paid) throws Exception {
		// Only a test may make the store stand-in answer paid.
		Field field = Store.class.getDeclaredField("paid");
		field.setAccessible(true);
		field.set(null, paid);
	}

	private static int shown(Main main, int id) {
		return main.findViewById(id).getVisibility();
	}

	private static int requestShowColour(Main main) {
		return ((TextView) main.findViewById(R.id.showRequestParent).findViewById(R.id.text1)).getCurrentTextColor();
	}

	@Test
	public void freeMenuOffersProAndRestoreAndMarksRequestShow() {
		Main main = startOnMore(false);
		assertEquals(View.VISIBLE, shown(main, R.id.proParent));
		assertEquals(View.VISIBLE, shown(main, R.id.restoreParent));
		assertEquals(View.VISIBLE, shown(main, R.id.probutton));
		assertEquals(View.GONE, shown(main, R.id.supportParent));
		assertEquals(Color.parseColor("#FE8335"), requestShowColour(main));
	}

	@Test
	public void paidStoreShowsSupportFromTheFirstStartAndItsScreensOpen() throws Exception {
		// A fresh process starts free.
		Main.tier = 1;
		setPaid(true);
		try {
			Main main = startOnMore(false);
			assertEquals(View.VISIBLE, shown(main, R.id.supportParent));
			assertEquals(View.GONE, shown(main, R.id.proParent));
			assertEquals(View.GONE, shown(main, R.id.restoreParent));
			assertEquals(ContextCompat.getColor(main, R.color.showTitleTextcolor), requestShowColour(main));

			supportView support = open(R.id.supportLayout, supportView.class);
			assertTrue(((TextView) support.getView().findViewById(R.id.supportViewText)).getText().toString().startsWith("You're a Patron"));
			main.onBackPressed();
			timespent spent = open(R.id.timespentLayout, timespent.class);
			TextView text = spent.getView().findViewById(R.id.timespentText);
			Replacement.waitUntil(() -> text.isShown());
			assertEquals("0 shows, 0 episodes, 0 days 0 hours 0 minutes", text.getText().toString());
			main.onBackPressed();
			tap(R.id.requestShow);
			assertEquals("New Show Request", mail(main).getStringExtra(Intent.EXTRA_SUBJECT));
		} finally {
			setPaid(false);
		}
	}

	@Test
	public void goProAndRestoreAskTheStoreWhichAnswersUnpaid() {
		Main main = startOnMore(false);
		tap(R.id.proTeaser);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go Pro", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nothing was bought.", ShadowToast.getTextOfLatestToast());

		tap(R.id.restoreLayout);
		assertEquals("No purchase was found to restore.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Main.tier);
		assertEquals(View.VISIBLE, shown(main, R.id.proParent));
	}

	@Test
	public void linkRowsSendTheirIntentsAndRequestShowOffersProToAFreeAccount() {
		Main main = startOnMore(false);
		String[] links = {"market://details?id=" + main.getPackageName(), "http://tvtracker.example",
				"https://www.facebook.com/tvtrackerapp"};
		int[] rows = {R.id.rateApp, R.id.nextEpisodeLink, R.id.facebookLink};
		for (int i = 0; i < rows.length; i++) {
			tap(rows[i]);
			Intent sent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals(links[i], sent.getDataString());
		}
		tap(R.id.feedback);
		assertTrue(mail(main).getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Feedback"));

		tap(R.id.requestShow);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Go Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** The mail in the chooser Main was asked to start. */
	private static Intent mail(Main main) {
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"contact@tvtracker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		return mail;
	}
}
