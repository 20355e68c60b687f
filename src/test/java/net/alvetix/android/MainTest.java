/*
 * Builds the Main activity under Robolectric from launcher or notification intents and checks what
 * the user gets. It covers the five action bar tabs and their lists, a show opened on its tab with
 * back returning to the list, and the device account kept across launches. It also checks that the
 * tier moves from 1 to 3 only once the store answers paid. Each test reads Main's static fields
 * (currentFragment, user_id, hash_key, tier) after the activity has run, and two of them write
 * those fields, so the tests share that state.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.alvetix.android.dto.Details;
import net.alvetix.android.util.ListAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startsWithFiveTabsEachShowingItsList() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so the tabs and their first
		// fragment exist before the action bar is read.
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		ActionBar bar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		// The three arrays are parallel: entry i of each describes the tab at position i.
		String[] names = {"Recent", "Next", "My Shows", "Episodes", "More"};
		Class<?>[] containers = {Recent.class, Next.class, MyShows.class, StuffToWatch.class, More.class};
		Class<?>[] lists = {RecentList.class, NextList.class, MyShowsList.class, StuffToWatchList.class, MoreList.class};
		assertEquals(5, bar.getTabCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText().toString());
			bar.selectTab(bar.getTabAt(i));
			// Running the tasks queued on the main looper lets the tab change's fragment work
			// finish before Main.currentFragment is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, bar.getSelectedNavigationIndex());
			assertSame(containers[i], Main.currentFragment.getClass());
			assertTrue(Main.currentFragment.isVisible());
			// Each tab's container is ListAware; the list it reports is checked for its class, a
			// created view and visibility.
			Fragment list = (Fragment) ((ListAware) Main.currentFragment).getList();
			assertSame(lists[i], list.getClass());
			assertNotNull(list.getView());
			assertTrue(list.isVisible());
		}
	}

	@Test
	public void notificationOpensItsShowOnItsTabAndBackReturnsToTheList() {
		Replacement.ensureRunning();
		// The extras ask for tab 2 with show 3, so the asserts expect navigation index 2 and
		// details whose show id is 3.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), Main.class)
				.putExtra("tab", Integer.valueOf(2)).putExtra("show_id", Integer.valueOf(3));
		Main main = Robolectric.buildActivity(Main.class, push).setup().get();
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		FragmentManager tab = Main.currentFragment.getChildFragmentManager();
		// The details arrive after the activity is set up, so the test polls the tab's child
		// fragment manager until a DetailedView is shown.
		Replacement.waitUntil(() -> Replacement.shown(tab) instanceof DetailedView);
		Details details = (Details) Replacement.shown(tab).getArguments().getSerializable("details");
		assertEquals(Integer.valueOf(3), details.getShowId());

		// Back pops only the details inside the tab, leaving MyShowsList shown and the activity
		// not finishing.
		main.onBackPressed();
		assertTrue(Replacement.shown(tab) instanceof MyShowsList);
		assertFalse(main.isFinishing());
	}

	@Test
	public void deviceAccountIsMadeOnceAndKept() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(Main.class, launch).setup();
		String userId = Main.user_id;
		String hashKey = Main.hash_key;
		assertNotNull(userId);
		assertNotNull(hashKey);

		// Clearing the statics before a second launch means that equal values afterwards were read
		// back rather than made again.
		Main.user_id = null;
		Main.hash_key = null;
		Robolectric.buildActivity(Main.class, launch).setup();
		assertEquals(userId, Main.user_id);
		assertEquals(hashKey, Main.hash_key);
		// The user id is also written to the NE_WIDGET preferences.
		SharedPreferences widget = RuntimeEnvironment.getApplication().getSharedPreferences("NE_WIDGET", Context.MODE_PRIVATE);
		assertEquals(userId, widget.getString("user_id", null));
	}

	@Test
	public void proOffersStayUntilTheStoreSaysPaid() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("tab", 2);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launch).setup();
		View pro = ((MyShowsList) ((MyShows) Main.currentFragment).getList()).getView().findViewById(R.id.probutton);
		// Before any purchase the tier is 1.
		assertEquals(1, Main.tier);
		pro.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling delivers the store's answer, which here is unpaid: a toast, tier still 1 and the
		// pro button still shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nothing was bought.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Main.tier);
		assertEquals(View.VISIBLE, pro.getVisibility());

		// Only a test may make the store stand-in answer paid.
		Replacement.setPaid(true);
		try {
			// Pausing and resuming makes Main ask the store again, so the paid answer sets tier 3,
			// hides the button and writes tier 3 to NE_WIDGET, whose default of 1 would fail the
			// check.
			controller.pause().resume();
			assertEquals(3, Main.tier);
			assertEquals(View.GONE, pro.getVisibility());
			SharedPreferences widget = RuntimeEnvironment.getApplication().getSharedPreferences("NE_WIDGET", Context.MODE_PRIVATE);
			assertEquals(3, widget.getInt("tier", 1));
		} finally {
			// Resetting in finally keeps later tests unpaid even if an assert above fails.
			Replacement.setPaid(false);
		}
	}
}
