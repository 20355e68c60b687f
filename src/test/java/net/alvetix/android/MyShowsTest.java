/*
 * Drives the My Shows tab (tab index 2) under Robolectric. It covers an empty new account, the
 * demo account's counted sections and tracked/not-tracked filter, live and submitted search, a
 * tracked filter kept across starts, and cancel while a search runs. Loads are asynchronous, so
 * each check polls through Replacement.waitUntil until the adapter or a view reaches the expected
 * state. counted walks the sectioned adapter once, asserting each header's number against its rows
 * and returning the row total.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The My Shows tab, on a new device account and on the replacement's demo account (shows 1, 3 and 6, 6 paused). */
@RunWith(RobolectricTestRunner.class)
public class MyShowsTest {

	/** Waits until the shown My Shows list holds that show, and returns the list. */
	private static MyShowsList listHolding(int show) {
		MyShowsList list = (MyShowsList) Replacement.tabList();
		// Polls because the list fills after the tab is shown.
		Replacement.waitUntil(() -> Replacement.holdsShow(list.getListAdapter(), show));
		return list;
	}

	/** Checks that every section header counts the rows under it, and returns all rows. */
	private static int counted(ListAdapter adapter) {
		int total = 0;
		// -1 means no header seen yet, so rows before the first header are counted in the total
		// but checked against nothing.
		int expected = -1;
		int seen = 0;
		// Running to getCount inclusive adds one pass after the last item, so the last section is
		// checked too.
		for (int i = 0; i <= adapter.getCount(); i++) {
			if (i == adapter.getCount() || adapter.getItem(i) instanceof SectionedAdapter.Section) {
				// Before any header this compares -1 with -1 and passes. For captions ending "(2)
				// " and "(1)  " over 2 and then 1 rows, the check passes at the second header and
				// at the end, and the method returns 3.
				assertEquals(expected, expected < 0 ? -1 : seen);
				if (i < adapter.getCount()) {
					// The count must sit in parentheses followed by exactly two spaces at the
					// caption's end.
					Matcher count = Pattern.compile("\\((\\d+)\\)  $").matcher(((SectionedAdapter.Section) adapter.getItem(i)).caption);
					assertTrue(count.find());
					expected = Integer.parseInt(count.group(1));
					seen = 0;
				}
			} else {
				seen++;
				total++;
			}
		}
		return total;
	}

	@Test
	public void myShowsStandInCountedSectionsAndTheFilterPicksTrackedOrNot() {
		Replacement.startOn(2);
		MyShowsList empty = (MyShowsList) Replacement.tabList();
		// A new account has no shows, so the noResults view appears.
		Replacement.waitUntil(() -> empty.getView().findViewById(R.id.noResults).isShown());

		Replacement.startDemo(2);
		MyShowsList list = listHolding(6);
		assertEquals(3, counted(list.getListAdapter()));
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.segmented).getVisibility());
		// Tracked drops only show 6, the paused one, leaving 2 rows; not tracked leaves just 6;
		// all restores 3.
		list.getView().findViewById(R.id.tracked).performClick();
		assertEquals(2, counted(list.getListAdapter()));
		assertFalse(Replacement.holdsShow(list.getListAdapter(), 6));
		list.getView().findViewById(R.id.nottracked).performClick();
		assertEquals(1, counted(list.getListAdapter()));
		assertTrue(Replacement.holdsShow(list.getListAdapter(), 6));
		list.getView().findViewById(R.id.all).performClick();
		assertEquals(3, counted(list.getListAdapter()));
	}

	@Test
	public void searchFindsShowsLiveAndOnSubmitShowsNoMatchAndCancelReturns() {
		Replacement.startDemo(2);
		MyShowsList list = listHolding(6);
		// An unsubmitted query filters the watchlist live: show 3 stays and show 6 drops out.
		list.searchView.setQuery("Sta", false);
		Replacement.waitUntil(() -> Replacement.holdsShow(list.getListAdapter(), 3) && !Replacement.holdsShow(list.getListAdapter(), 6));
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.btnCancel).getVisibility());
		TextView title = list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.seriesTitle);
		assertEquals(0xFFF58239, title.getCurrentTextColor());

		// Submitted, the search finds show 2, which is not on the demo account's list.
		list.searchView.setQuery("Copper", true);
		Replacement.waitUntil(() -> Replacement.holdsShow(list.getListAdapter(), 2));
		// A submitted query with no match empties the list and shows noSearchResults.
		list.searchView.setQuery("Zebra", true);
		Replacement.waitUntil(() -> list.getView().findViewById(R.id.noSearchResults).isShown());
		assertEquals(0, list.getListView().getCount());

		// Cancel brings back the full watchlist and hides the no-match view.
		list.getView().findViewById(R.id.btnCancel).performClick();
		Replacement.waitUntil(() -> Replacement.holdsShow(list.getListAdapter(), 6));
		assertFalse(list.getView().findViewById(R.id.noSearchResults).isShown());
	}

	@Test
	public void aSavedTrackedFilterStaysWhenOnlyALaterPeriodHoldsAPausedShow() {
		// Show 1 airs today, show 3 (paused) later this week.
		String user = Replacement.newAccount(1, 3);
		Replacement.call(user, "manageTracked&action=add&showid=3");
		Replacement.startOn(2);
		MyShowsList first = listHolding(3);
		// Tapping tracked on the first start saves the filter for the next start.
		first.getView().findViewById(R.id.tracked).performClick();

		Replacement.startOn(2);
		MyShowsList list = listHolding(1);
		// On the second start the saved tracked filter still hides show 3 and leaves a single row.
		assertFalse(Replacement.holdsShow(list.getListAdapter(), 3));
		assertEquals(1, counted(list.getListAdapter()));
	}

	@Test
	public void cancelWhileASearchRunsLeavesTheWatchlistWithoutItsResult() {
		Replacement.startDemo(2);
		MyShowsList list = listHolding(6);
		list.searchView.setQuery("Zebra", false);
		// Cancel comes right after the query, before its search has answered, so its empty result
		// must not replace the watchlist or show the no-match view.
		list.getView().findViewById(R.id.btnCancel).performClick();
		Replacement.waitUntil(() -> Replacement.holdsShow(list.getListAdapter(), 6));
		assertFalse(list.getView().findViewById(R.id.noSearchResults).isShown());
	}
}
