package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import net.alvetix.android.util.ListAware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startsWithFiveTabsEachShowingItsList() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		ActionBar bar = main.getActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		String[] names = {"Recent", "Next", "My Shows", "Episodes", "More"};
		Class<?>[] containers = {Recent.class, Next.class, MyShows.class, StuffToWatch.class, More.class};
		Class<?>[] lists = {RecentList.class, NextList.class, MyShowsList.class, StuffToWatchList.class, MoreList.class};
		assertEquals(5, bar.getTabCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], bar.getTabAt(i).getText().toString());
			bar.selectTab(bar.getTabAt(i));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, bar.getSelectedNavigationIndex());
			assertSame(containers[i], Main.currentFragment.getClass());
			assertTrue(Main.currentFragment.isVisible());
			Fragment list = (Fragment) ((ListAware) Main.currentFragment).getList();
			assertSame(lists[i], list.getClass());
			assertNotNull(list.getView());
			assertTrue(list.isVisible());
		}
	}
}
