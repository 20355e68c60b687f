/*
 * Checks a round trip through the replacement service. Main starts on the device's account and tab
 * 2's My Shows list loads without show 2. DetailsLoader then opens show 2's details and the star
 * is pressed. After Back, the list must reload holding show 2 and be visible.
 */
package net.alvetix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplacementServiceTest {

	@Test
	public void showAddedFromItsDetailsIsInMyShows() {
		Main main = Replacement.startMain();
		ActionBar bar = main.getActionBar();
		bar.selectTab(bar.getTabAt(2));
		MyShowsList list = (MyShowsList) ((MyShows) Main.currentFragment).getList();
		// An account without shows gets no adapter; instead its noResults view is shown.
		Replacement.waitUntil(() -> list.getListAdapter() != null || list.getView().findViewById(R.id.noResults).isShown());
		assertFalse(Replacement.holdsShow(list.getListAdapter(), 2));

		new DetailsLoader(list, null).execute(2);
		FragmentManager tab = Main.currentFragment.getChildFragmentManager();
		Replacement.waitUntil(() -> Replacement.shown(tab) instanceof DetailedView);
		DetailedView details = (DetailedView) Replacement.shown(tab);
		details.getView().findViewById(R.id.starButton).performClick();
		// The add runs on the AsyncTask queue that the list's reload after Back waits behind.
		main.onBackPressed();
		Replacement.waitUntil(() -> Replacement.holdsShow(list.getListAdapter(), 2));
		assertTrue(list.isVisible());
	}
}
