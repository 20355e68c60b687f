/*
 * Exercises the Recent tab (tab 0) on the demo account: its period-sectioned list and opening a
 * row, the month calendar and its paging, and its behaviour with the network dropped. Settings are
 * written straight into the NextEpisode preferences before Main starts, so the first load reads
 * them. calendarLoaded waits for the header spinner to hide, which is how each calendar reload
 * signals it is done. dots records which grid cells show the icon of a day with episodes. The
 * offline tests switch every NetworkInfo through Replacement.network and count the dialogs
 * Robolectric recorded.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.alvetix.android.calendar.CalendarAdapter;
import net.alvetix.android.dto.Episode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Recent tab on the replacement's demo account (shows 1 and 3 tracked, 6 paused). */
@RunWith(RobolectricTestRunner.class)
public class RecentTest {

	/**
	 * commit writes synchronously, so the value is already stored when Main starts right after.
	 */
	private static void setting(String key, int value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("NextEpisode", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	private static ListView list() {
		return Replacement.tabList().getView().findViewById(R.id.list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void recentEpisodesStandInPeriodsAndARowOpensItsShow() {
		// With showhour at 0 the rows hide their hour, which is checked as episodeHour being GONE
		// below.
		setting("showhour", 0);
		Main main = Replacement.startDemo(0);
		ListView list = list();
		Replacement.waitUntil(() -> !Replacement.rows(list.getAdapter()).isEmpty());
		// Position 1 holds the Today section header. The caption's two trailing spaces are part of
		// the expected text.
		assertEquals("Today  ", ((SectionedAdapter.Section) list.getAdapter().getItem(1)).caption);
		// Show 6 is paused on the demo account, and Recent leaves it out.
		assertFalse(Replacement.holdsShow(list.getAdapter(), 6));
		Episode first = (Episode) list.getAdapter().getItem(2);
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("Fog Bell", text(row, R.id.episodeName));
		assertEquals("Harbor Lights", text(row, R.id.seriesTitle));
		assertEquals("2x3", text(row, R.id.seasonNumber));
		assertEquals("Northwind TV", text(row, R.id.episodeChannel));
		assertEquals(View.GONE, row.findViewById(R.id.episodeHour).getVisibility());

		Replacement.tapRow(list, 2);
		DetailedView details = Replacement.waitFor(DetailedView.class);
		assertEquals("Harbor Lights", text(details.getView(), R.id.showLbl));
		main.onBackPressed();
		assertTrue(Replacement.top() instanceof RecentList);
	}

	@Test
	public void calendarShowsTheMonthFromTheAccountsWeekStartAndADayItsEpisodes() {
		// With calendarSunday at 1, weeks start on Sunday. The first header then reads Sun, and
		// the first grid day is ISO day of week 7.
		setting("calendarSunday", 1);
		Replacement.startDemo(0);
		View recent = Replacement.tabList().getView();
		GridView grid = recent.findViewById(R.id.gridview);
		// After this click the grid and the month title are checked. The spinner in headerProgress
		// hides once the month has loaded.
		recent.findViewById(R.id.ToggleButtonAll).performClick();
		Replacement.waitUntil(() -> recent.findViewById(R.id.headerProgress).getVisibility() == View.GONE);
		LocalDate today = LocalDate.now();
		// Locale.UK fixes English month names, so the compared title does not depend on the JVM's
		// default locale.
		DateTimeFormatter title = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK);
		assertEquals(today.format(title), text(recent, R.id.title));
		assertEquals("Sun", text(recent, R.id.header_day1));
		// CalendarAdapter.dayString is a static list of ISO dates, one per grid cell in order.
		// Cell 0 is the first day drawn, which can belong to the month before.
		assertEquals(7, LocalDate.parse(CalendarAdapter.dayString.get(0)).getDayOfWeek().getValue());

		// Today's cell must carry the dot. Tapping it fills the list with that day's episodes,
		// among them Fog Bell.
		int cell = CalendarAdapter.dayString.indexOf(today.toString());
		assertEquals(View.VISIBLE, grid.getAdapter().getView(cell, null, grid).findViewById(R.id.date_icon).getVisibility());
		Replacement.tapRow(grid, cell);
		assertTrue(Replacement.rows(list().getAdapter()).stream().anyMatch(e -> e.getEpisodeName().equals("Fog Bell")));

		recent.findViewById(R.id.next).performClick();
		Replacement.waitUntil(() -> recent.findViewById(R.id.headerProgress).getVisibility() == View.GONE);
		assertEquals(today.plusMonths(1).format(title), text(recent, R.id.title));
		// The following month's list holds no episodes.
		assertTrue(Replacement.rows(list().getAdapter()).isEmpty());
		// A grey day of the month before (or, when the month starts on Sunday, after) changes month.
		boolean before = !CalendarAdapter.dayString.get(0).endsWith("-01");
		Replacement.tapRow(grid, before ? 0 : CalendarAdapter.dayString.size() - 1);
		Replacement.waitUntil(() -> recent.findViewById(R.id.headerProgress).getVisibility() == View.GONE);
		assertEquals(today.plusMonths(before ? 0 : 2).format(title), text(recent, R.id.title));
		recent.findViewById(R.id.previous).performClick();
		Replacement.waitUntil(() -> recent.findViewById(R.id.headerProgress).getVisibility() == View.GONE);
		assertEquals(today.plusMonths(before ? -1 : 1).format(title), text(recent, R.id.title));
	}

	@Test
	public void withoutTheServiceOneAttentionDialogAndRetryLoadsTheList() throws InterruptedException {
		// Every network reports disconnected before Main starts, so each tab's first load fails.
		Replacement.network(false);
		Replacement.startDemo(0);
		Replacement.waitUntil(() -> ShadowDialog.getShownDialogs().size() > 0);
		// Every tab list loads at the start and fails; the others show no dialog of their own.
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of idling and 50 ms sleeps give the other tabs about a second to fail
			// and post any dialog before the dialogs are counted.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Attention", shadowOf(alert).getTitle().toString());

		Replacement.network(true);
		// The network is back before the positive button is pressed, so the load it starts can
		// fill the Recent list with show 1.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Replacement.waitUntil(() -> Replacement.holdsShow(list().getAdapter(), 1));
	}

	private static View calendarLoaded() {
		View recent = Replacement.tabList().getView();
		Replacement.waitUntil(() -> recent.findViewById(R.id.headerProgress).getVisibility() == View.GONE);
		return recent;
	}

	/** The grid cells that show the dot of a day with episodes. */
	private static List<Integer> dots(GridView grid) {
		// Each cell view is built through the adapter rather than read from the laid-out grid, so
		// every position is checked. The result lists the positions whose date_icon is visible.
		List<Integer> dots = new ArrayList<Integer>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getView(i, null, grid).findViewById(R.id.date_icon).getVisibility() == View.VISIBLE) {
				dots.add(i);
			}
		}
		return dots;
	}

	@Test
	public void aPagedCalendarReloadsTheMonthItShowsWhenTheTabComesBack() {
		Main main = Replacement.startDemo(0);
		Replacement.tabList().getView().findViewById(R.id.ToggleButtonAll).performClick();
		calendarLoaded().findViewById(R.id.next).performClick();
		View recent = calendarLoaded();
		GridView grid = recent.findViewById(R.id.gridview);
		List<Integer> dots = dots(grid);
		// Switching to tab 1 and back makes Recent load again. The asserts below require that the
		// paged month is reloaded with the same dot cells, not today's month.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		calendarLoaded();
		assertEquals(LocalDate.now().plusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)), text(recent, R.id.title));
		assertEquals(dots, dots(grid));
	}

	@Test
	public void retryInTheCalendarWhileStillOfflineWarnsAgain() {
		Replacement.startDemo(0);
		Replacement.tabList().getView().findViewById(R.id.ToggleButtonAll).performClick();
		View recent = calendarLoaded();
		Replacement.network(false);
		// The number of dialogs before paging lets each later wait look for exactly one more.
		int shown = ShadowDialog.getShownDialogs().size();
		recent.findViewById(R.id.next).performClick();
		// Paging while offline posts an alert. Its positive button tries again while still offline
		// and posts a second alert, which the negative button then closes.
		Replacement.waitUntil(() -> ShadowDialog.getShownDialogs().size() == shown + 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Replacement.waitUntil(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	}
}
