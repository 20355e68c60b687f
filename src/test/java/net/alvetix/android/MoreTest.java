/*
 * Opens the More tab (tab index 4) under Robolectric and checks its rows for a free and a paid
 * account. Free accounts see the pro and restore rows and an orange request-show row, paid
 * accounts see support. The tests also cover the Go Pro and restore dialogs with the store
 * answering unpaid, and the intents that link and mail rows start. The shown and requestShowColour
 * helpers read a view's visibility and text colour from Main. The mail helper unwraps the chooser
 * intent. Paid tests set the store answer before starting and reset it in finally.
 */
package net.alvetix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More tab's menu, its tier rows and the rows that leave the app. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Returns a View visibility constant; a missing id gives null from findViewById and fails
	 * here.
	 */
	private static int shown(Main main, int id) {
		return main.findViewById(id).getVisibility();
	}

	/**
	 * The request-show row's text colour is orange on a free account and the show title colour on
	 * a paid one.
	 */
	private static int requestShowColour(Main main) {
		return ((TextView) main.findViewById(R.id.showRequestParent).findViewById(R.id.text1)).getCurrentTextColor();
	}

	@Test
	public void freeMenuOffersProAndRestoreAndMarksRequestShow() {
		Main main = Replacement.startOn(4);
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
		// Set before startOn, so the very first start already sees the paid answer.
		Replacement.setPaid(true);
		try {
			Main main = Replacement.startOn(4);
			assertEquals(View.VISIBLE, shown(main, R.id.supportParent));
			assertEquals(View.GONE, shown(main, R.id.proParent));
			assertEquals(View.GONE, shown(main, R.id.restoreParent));
			assertEquals(ContextCompat.getColor(main, R.color.showTitleTextcolor), requestShowColour(main));

			supportView support = Replacement.open(R.id.supportLayout, supportView.class);
			assertTrue(((TextView) support.getView().findViewById(R.id.supportViewText)).getText().toString().startsWith("You're a Patron"));
			// Back returns to the More menu before the next row is opened.
			main.onBackPressed();
			timespent spent = Replacement.open(R.id.timespentLayout, timespent.class);
			TextView text = spent.getView().findViewById(R.id.timespentText);
			// The time-spent text fills in after a load, so the test waits until it is shown; a
			// new account counts zero everywhere.
			Replacement.waitUntil(() -> text.isShown());
			assertEquals("0 shows, 0 episodes, 0 days 0 hours 0 minutes", text.getText().toString());
			main.onBackPressed();
			// On a paid account, request-show sends mail instead of offering Pro.
			Replacement.tap(R.id.requestShow);
			assertEquals("New Show Request", mail(main).getStringExtra(Intent.EXTRA_SUBJECT));
		} finally {
			Replacement.setPaid(false);
		}
	}

	@Test
	public void goProAndRestoreAskTheStoreWhichAnswersUnpaid() {
		Main main = Replacement.startOn(4);
		Replacement.tap(R.id.proTeaser);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go Pro", shadowOf(offer).getTitle().toString());
		// Idling lets the store's unpaid answer arrive as a toast.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nothing was bought.", ShadowToast.getTextOfLatestToast());

		// Restore answers at once with its own toast and leaves the account free with the pro row
		// shown.
		Replacement.tap(R.id.restoreLayout);
		assertEquals("No purchase was found to restore.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Main.tier);
		assertEquals(View.VISIBLE, shown(main, R.id.proParent));
	}

	@Test
	public void linkRowsSendTheirIntentsAndRequestShowOffersProToAFreeAccount() {
		Main main = Replacement.startOn(4);
		// Parallel with rows: entry i is the URL that tapping rows[i] must open.
		String[] links = {"market://details?id=" + main.getPackageName(), "http://tvtracker.example",
				"https://www.facebook.com/tvtrackerapp"};
		int[] rows = {R.id.rateApp, R.id.nextEpisodeLink, R.id.facebookLink};
		for (int i = 0; i < rows.length; i++) {
			Replacement.tap(rows[i]);
			// getNextStartedActivity consumes the intent, so each tap is matched to its own
			// ACTION_VIEW.
			Intent sent = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, sent.getAction());
			assertEquals(links[i], sent.getDataString());
		}
		Replacement.tap(R.id.feedback);
		assertTrue(mail(main).getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" Feedback"));

		// On a free account request-show starts nothing and opens the Go Pro dialog instead.
		Replacement.tap(R.id.requestShow);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Go Pro", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** The mail in the chooser Main was asked to start. */
	private static Intent mail(Main main) {
		// This consumes the next started intent, so call it once per mail row tapped; the mail
		// itself is the SEND intent inside the chooser's EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"contact@tvtracker.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		return mail;
	}
}
