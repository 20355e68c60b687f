/*
 * Drives the Next tab of a started Main through Robolectric with the Replacement helpers. Each
 * test starts Main on the demo account with tab 1 selected, waits on the main looper until the
 * tab's NextList adapter holds the expected rows, and then acts as a user would. The first test
 * checks the two coming episodes and that tapping a row pushes a DetailedView, which Back pops
 * again. The second opens the schedule, reads its day sections and one row's hour, and then uses
 * filter to switch the popup filter and check which shows each choice loads.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.alvetix.android.dto.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The Next tab on the replacement's demo account (shows 1 and 3 tracked, 6 paused). */
@RunWith(RobolectricTestRunner.class)
public class NextTest {

	@Test
	public void nextListsTheComingEpisodesAndARowOpensItsShow() {
		Main main = Replacement.startDemo(1);
		NextList next = (NextList) Replacement.tabList();
		// The adapter exists only once the background load has ended, so the null check keeps the
		// count call from failing while the test waits. A count of 2 matches the two rows asserted
		// below.
		Replacement.waitUntil(() -> next.getListAdapter() != null && next.getListAdapter().getCount() == 2);
		List<Episode> rows = Replacement.rows(next.getListAdapter());
		assertEquals("Fog Bell", rows.get(0).getEpisodeName());
		assertEquals("Flagship", rows.get(1).getEpisodeName());

		// Row 1 is Flagship, whose details must name Starlane Cadets. Back must leave the NextList
		// on top of the tab again.
		Replacement.tapRow(next.getListView(), 1);
		DetailedView details = Replacement.waitFor(DetailedView.class);
		assertEquals("Starlane Cadets", ((TextView) details.getView().findViewById(R.id.showLbl)).getText().toString());
		main.onBackPressed();
		assertTrue(Replacement.top() instanceof NextList);
	}

	/** Picks the schedule filter's item as a user does, and waits for the list it loads. */
	private static ListAdapter filter(NextList next, int item) {
		// The click shows a popup menu. Robolectric's shadow keeps the latest one, so its item
		// listener can be called just as a tap on that item would call it.
		next.getView().findViewById(R.id.scheduleFilters).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The count before the pick lets the wait tell the new list from the old one. A filter
		// that loads the same number of rows would make the wait fail after its twenty seconds.
		int count = next.getListAdapter().getCount();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
		Replacement.waitUntil(() -> next.getListAdapter().getCount() != count && next.getListAdapter().getCount() > 0);
		return next.getListAdapter();
	}

	@Test
	public void scheduleListsDaysAndItsFilterChangesTheShows() {
		Replacement.startDemo(1);
		NextList next = (NextList) Replacement.tabList();
		Replacement.waitUntil(() -> next.getListAdapter() != null && next.getListAdapter().getCount() > 0);
		next.getView().findViewById(R.id.schedulebutton).performClick();
		assertEquals(View.VISIBLE, next.getView().findViewById(R.id.scheduleFilters).getVisibility());
		// The schedule has loaded once the adapter holds four items. The loop below keeps only the
		// Section items, as days.
		Replacement.waitUntil(() -> next.getListAdapter().getCount() == 4);
		ListAdapter mine = next.getListAdapter();
		List<String> days = new ArrayList<String>();
		for (int i = 0; i < mine.getCount(); i++) {
			if (mine.getItem(i) instanceof SectionedAdapter.Section) {
				days.add(((SectionedAdapter.Section) mine.getItem(i)).caption.trim());
			}
		}
		assertEquals("Today", days.get(0));
		assertEquals(2, days.size());
		View row = mine.getView(1, null, next.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.episodeHour).getVisibility());
		assertEquals("9:00 PM", ((TextView) row.findViewById(R.id.episodeHour)).getText().toString());

		// Filter items are picked by menu position: 1 keeps show 2 but not show 6, 2 brings show 6
		// in, and 0 leaves show 2 out. Each pick waits for a change in count, so consecutive picks
		// must load different numbers of rows.
		ListAdapter prominent = filter(next, 1);
		assertTrue(Replacement.holdsShow(prominent, 2));
		assertFalse(Replacement.holdsShow(prominent, 6));
		assertTrue(Replacement.holdsShow(filter(next, 2), 6));
		assertFalse(Replacement.holdsShow(filter(next, 0), 2));
	}
}
