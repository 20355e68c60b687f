package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.alvetix.android.util.ListAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The dialogs that the flags and messages of the replacement's list answers open. */
@RunWith(RobolectricTestRunner.class)
public class ServerDialogsTest {

	private static final String EMAIL = "E-mail notifications";

	@Test
	public void firstStartShowsEachServerDialogOnceAndALaterStartOnlyTheUpgradeOffer() {
		Main.emailWindowShown = false;
		// Five shows reach the free limit, so every list answer asks for the upgrade offer too.
		Replacement.newAccount(1, 2, 3, 4, 5);
		assertEquals("[" + EMAIL + ", Welcome! Tap and hold a row in the Episodes tab to mark what you have "
				+ "already watched., Go Pro, What's new]", startAndListDialogs());
		assertEquals("[Go Pro]", startAndListDialogs());
	}

	@Test
	public void anEmptyAddressKeepsAskingAndASentOneStops() {
		String user = Replacement.newAccount();
		for (String address : new String[] {" ", "me@example.com"}) {
			Main.emailWindowShown = false;
			assertTrue(startAndListDialogs().startsWith("[" + EMAIL));
			AlertDialog ask = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
			((EditText) shadowOf(ask).getView()).setText(address);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Replacement.waitUntil(() -> Replacement.call(user, "mstw").contains("<emailnotification>0<"));
		Main.emailWindowShown = false;
		assertEquals("[]", startAndListDialogs());
	}

	/** The lists' answers ask for it one after another; a shown offer is not stacked with another. */
	@Test
	public void theUpgradeOfferShowsOneAtATime() {
		Main main = Replacement.startMain();
		ShadowDialog.reset();
		Main.showProTeaser(main);
		Main.showProTeaser(main);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Starts Main, waits until its four tab lists have loaded and lists the dialogs it showed, by
	 * title, or by message where there is none.
	 */
	private static String startAndListDialogs() {
		ShadowDialog.reset();
		ActionBar bar = Replacement.startMain().getActionBar();
		Replacement.waitUntil(() -> {
			for (int i = 0; i < 4; i++) {
				Fragment list = (Fragment) ((ListAware) bar.getTabAt(i).getTag()).getList();
				if (list.getView().findViewById(R.id.headerProgress).getVisibility() == View.VISIBLE) {
					return false;
				}
			}
			return true;
		});
		List<CharSequence> shown = new ArrayList<CharSequence>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			CharSequence title = shadowOf((AlertDialog) d).getTitle();
			shown.add(title == null || title.length() == 0 ? shadowOf((AlertDialog) d).getMessage() : title);
		}
		return shown.toString();
	}
}
