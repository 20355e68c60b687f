/*
 * Logs in from the Settings screen opened from tab 4 and checks what a login stores and shows.
 * logIn fills the two fields, taps the button through Replacement.tap (which idles the main looper
 * once), and returns the status label for the caller to wait on. A good login must move user_id
 * and hash_key into Main's statics and preferences and let My Shows load the account's shows. An
 * empty password must be refused with a toast and no status. A wrong password must show an error
 * and leave the device's account unchanged.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings' login to an account of the replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static TextView logIn(String username, String password) {
		Settings settings = Replacement.waitFor(Settings.class);
		((EditText) settings.getView().findViewById(R.id.settingsUsername)).setText(username);
		((EditText) settings.getView().findViewById(R.id.settingsPassword)).setText(password);
		Replacement.tap(R.id.settingsLoginButton);
		return settings.getView().findViewById(R.id.settingsLoginStatus);
	}

	@Test
	public void loginTakesTheAccountAndTheTabsListItsShows() {
		Main main = Replacement.startOn(4);
		Replacement.open(R.id.settings, Settings.class);
		TextView status = logIn("demo", "demo123");
		Replacement.waitUntil(() -> status.isShown());
		assertEquals("You are logged in as demo.", status.getText().toString());
		assertEquals("4242", Main.user_id);
		assertEquals("4242", Main.preferences.getString("user_id", null));
		assertEquals("d3m0a4c0ffee5eed0000000000004242", Main.hash_key);
		// isPremium is read with true as its default, so the assert fails both when the flag is
		// true and when it was never written.
		assertFalse(Main.preferences.getBoolean("isPremium", true));

		ActionBar bar = main.getActionBar();
		bar.selectTab(bar.getTabAt(2));
		MyShowsList shows = (MyShowsList) ((MyShows) Main.currentFragment).getList();
		Replacement.waitUntil(() -> Replacement.holdsShow(shows.getListAdapter(), 1) && Replacement.holdsShow(shows.getListAdapter(), 6));
	}

	@Test
	public void loginRefusesAnEmptyFieldBeforeAnyCallAndShowsAWrongPasswordsError() {
		Replacement.startOn(4);
		// The device's user id is taken before any login, to show that the failed login leaves it
		// unchanged.
		String device = Main.user_id;
		Replacement.open(R.id.settings, Settings.class);
		TextView status = logIn("demo", "");
		assertEquals("Please enter your username and password.", ShadowToast.getTextOfLatestToast());
		// The button stays enabled after a refused entry, so a second try is possible at once.
		assertTrue(Replacement.waitFor(Settings.class).getView().findViewById(R.id.settingsLoginButton).isEnabled());
		assertEquals(View.GONE, status.getVisibility());

		logIn("demo", "demo12");
		Replacement.waitUntil(() -> status.isShown());
		assertEquals("Wrong username or password", status.getText().toString());
		assertEquals(device, Main.user_id);
		assertEquals(device, Main.preferences.getString("user_id", null));
	}
}
