/*
 * Checks the show charts opened from rows of the More tab (tab 4). chart opens a chart screen and
 * waits until it has rows. choose taps one of its buttons and waits until the listed show ids
 * equal the expected order. The first test walks five charts on the demo account and opens a
 * recommended row's details. The second hides the first hot show with a long press and checks that
 * it stays out until the restore button in Settings brings it back.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.List;

import net.alvetix.android.dto.Details;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The show charts from the More tab: their buttons, a show's details, and hiding a show. */
@RunWith(RobolectricTestRunner.class)
public class ShowChartsTest {

	private static List<Integer> ids(TopList chart) {
		return Replacement.ids(chart.getListAdapter());
	}

	/** Opens the chart of this More row and waits for its rows. */
	private static TopList chart(int row) {
		TopList chart = Replacement.open(row, TopList.class);
		Replacement.waitUntil(() -> !ids(chart).isEmpty());
		return chart;
	}

	/** Taps a button of the chart and waits for these shows. */
	private static void choose(TopList chart, int button, Integer... shows) {
		Replacement.tap(button);
		// The comparison uses List.equals, so order matters, and the wait holds until the chart
		// has exactly these ids in this order.
		Replacement.waitUntil(() -> ids(chart).equals(List.of(shows)));
	}

	private static int shown(TopList chart, int id) {
		return chart.getView().findViewById(id).getVisibility();
	}

	@Test
	public void chartsListTheirShowsByTheirButtonsAndARowOpensItsDetails() {
		// The demo account follows shows 1, 3 and 6, which the charts leave out.
		Main main = Replacement.startDemo(4);
		TopList hot = chart(R.id.hotShows);
		assertEquals(List.of(2, 4), ids(hot));
		choose(hot, R.id.BtnDrama, 2);
		main.onBackPressed();
		choose(chart(R.id.trendingShows), R.id.Btn6Months, 2, 8, 4, 5);
		main.onBackPressed();
		TopList upcoming = chart(R.id.upcomingShows);
		assertEquals(List.of(7), ids(upcoming));
		choose(upcoming, R.id.BtnAYear, 8);
		main.onBackPressed();
		TopList creators = chart(R.id.creatorsShows);
		assertEquals(List.of(7, 5), ids(creators));
		// The creators chart shows neither the period selector nor the RelativeLayout115 group.
		assertEquals(View.GONE, shown(creators, R.id.PeriodLayout));
		assertEquals(View.GONE, shown(creators, R.id.RelativeLayout115));
		main.onBackPressed();
		TopList recommended = chart(R.id.recommendedShows);
		assertEquals(List.of(2, 7, 4, 5), ids(recommended));
		assertEquals(View.GONE, shown(recommended, R.id.PeriodLayout));

		ListView list = recommended.getListView();
		// Position 1 of the recommended list (2, 7, 4, 5) is show 7, the id its details must
		// carry.
		list.performItemClick(list.getChildAt(1), 1, 1);
		DetailedView details = Replacement.waitFor(DetailedView.class);
		assertEquals(Integer.valueOf(7), ((Details) details.getArguments().getSerializable("details")).getShowId());
	}

	@Test
	public void aHiddenShowStaysOutOfTheChartsUntilSettingsRestoresIt() {
		Main main = Replacement.startOn(4);
		TopList hot = chart(R.id.hotShows);
		int first = ids(hot).get(0);
		ListView list = hot.getListView();
		View row = list.getChildAt(0);
		// Calling the long-click listener directly plays a long press on row 0, which must reveal
		// that row's hide controls.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		assertTrue(row.findViewById(R.id.hide_layout).isShown());
		row.findViewById(R.id.hide_button).performClick();
		// The hidden show must be gone from this chart at once, and from a newly opened hot chart
		// after Back.
		assertFalse(ids(hot).contains(first));
		main.onBackPressed();
		assertFalse(ids(chart(R.id.hotShows)).contains(first));
		main.onBackPressed();

		Replacement.open(R.id.settings, Settings.class);
		Replacement.tap(R.id.settingsRestoreButton);
		// The restore is confirmed only by its toast, which counts one restored show.
		Replacement.waitUntil(() -> "1 show restored".equals(ShadowToast.getTextOfLatestToast()));
		main.onBackPressed();
		assertTrue(ids(chart(R.id.hotShows)).contains(first));
	}
}
