package net.alvetix.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.alvetix.android.dto.Episode;

import org.robolectric.Robolectric;

import server.ReplacementServer;

/**
 * The host's part for tests: the replacement web service (stubs/server) on this machine, where
 * the hosts file of the tests' argLine points the app's hosts, and Main started as a launcher
 * starts it.
 */
final class Replacement {

	private Replacement() {
	}

	/**
	 * Starts the service once per JVM (each Robolectric sandbox loads this class anew), on the
	 * port of the app's scheme.
	 */
	static synchronized void ensureRunning() {
		if (System.getProperty("replacement.running") == null) {
			try {
				ReplacementServer.start(new URL(Main.ishttps + "://localhost").getDefaultPort());
			} catch (MalformedURLException e) {
				throw new AssertionError(e);
			}
			System.setProperty("replacement.running", "1");
		}
	}

	static Main startMain() {
		ensureRunning();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Main.class, launch).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen on top of a tab: its last shown child. */
	static Fragment shown(FragmentManager tab) {
		Fragment top = null;
		for (Fragment f : tab.getFragments()) {
			if (f.isVisible()) {
				top = f;
			}
		}
		return top;
	}

	/** The episodes (or shows) a list adapter shows, section headers left out. */
	static List<Episode> rows(Adapter adapter) {
		List<Episode> rows = new ArrayList<Episode>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Episode) {
				rows.add((Episode) adapter.getItem(i));
			}
		}
		return rows;
	}

	static boolean holdsShow(Adapter adapter, int showId) {
		for (Episode row : rows(adapter)) {
			if (row.getShowId() == showId) {
				return true;
			}
		}
		return false;
	}

	/** Main on a device where the replacement's demo account (stubs/server/data.txt) was logged in, on that tab. */
	static Main startDemo(int tab) {
		useAccount("4242", "d3m0a4c0ffee5eed0000000000004242");
		return startOn(tab);
	}

	/** The account the device uses from the next start of Main on, as a login leaves it. */
	static void useAccount(String userId, String hashKey) {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("NextEpisode", android.content.Context.MODE_PRIVATE).edit()
				.putString("user_id", userId).putString("hash_key", hashKey).commit();
	}

	/** Only a test may make the store stand-in answer paid. */
	static void setPaid(boolean paid) throws Exception {
		java.lang.reflect.Field field = billing.Store.class.getDeclaredField("paid");
		field.setAccessible(true);
		field.set(null, paid);
	}

	/** Taps the view with this id on the screen on top of the shown tab. */
	static void tap(int id) {
		top().getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the view with this id and waits for a screen of this class on top of the tab. */
	static <T extends Fragment> T open(int id, Class<T> screen) {
		tap(id);
		return waitFor(screen);
	}

	/** The ids of the shows or movies a list shows. */
	static List<Integer> ids(Adapter adapter) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Episode row : rows(adapter)) {
			ids.add(row.getShowId());
		}
		return ids;
	}

	/** Main (on the device's account) with that tab selected as a user selects it. */
	static Main startOn(int tab) {
		Main main = startMain();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(tab));
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The shown tab's list screen. */
	static Fragment tabList() {
		return (Fragment) ((net.alvetix.android.util.ListAware) Main.currentFragment).getList();
	}

	/** The screen on top of the shown tab. */
	static Fragment top() {
		return shown(Main.currentFragment.getChildFragmentManager());
	}

	/** Waits until the shown tab shows a screen of that class, and returns it. */
	static <T extends Fragment> T waitFor(Class<T> screen) {
		waitUntil(() -> screen.isInstance(top()) && top().getView() != null);
		return screen.cast(top());
	}

	/** Lays the list out as drawn, then taps the row at that position as a user does. */
	static void tapRow(android.widget.AbsListView list, int position) {
		list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
		android.view.View item = row.findViewById(R.id.item);
		if (item != null && item.hasOnClickListeners()) {
			item.performClick();
		} else {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
	}

	/**
	 * A new account of the replacement holding these shows in My Shows; the device uses it from
	 * the next start of Main on. Returns its user_id (its hash_key is "k" + user_id).
	 */
	static String newAccount(int... shows) {
		String user = Long.toString(System.nanoTime());
		useAccount(user, "k" + user);
		for (int show : shows) {
			call(user, "manageWatchlist&action=add&showid=" + show);
		}
		return user;
	}

	/** The replacement's answer to "service=" + service for that account. */
	static String call(String user, String service) {
		ensureRunning();
		try (java.io.InputStream in = new URL(Main.ishttps + "://localhost/api/android/v45/services.php?user_id="
				+ user + "&hash_key=k" + user + "&service=" + service).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Connects or drops every network of the device. */
	static void network(boolean up) {
		android.net.ConnectivityManager connectivity = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
		for (android.net.NetworkInfo network : connectivity.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
		}
	}
}
