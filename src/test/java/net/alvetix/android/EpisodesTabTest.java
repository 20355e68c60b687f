/*
 * Drives Main's Episodes tab under Robolectric, using accounts set up through Replacement. It
 * checks the unwatched rows, the title filter, marking watched at show, season and episode level,
 * offline Retry, Manage Watched, the kept sort order, and how StuffToWatchXmlHandler picks a row
 * kind. open launches Main on tab 3 and returns its list. loaded waits for the header progress to
 * leave, and shown renders each row as "title kind". row returns a row's on-screen view, and retry
 * reconnects and taps Retry on the dialog that attention finds.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.StuffToWatchXmlHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The Episodes tab: the unwatched list, marking watched, drilling down, Manage Watched. */
@RunWith(RobolectricTestRunner.class)
public class EpisodesTabTest {

	/**
	 * Positions of the items in the filter popup menu, passed by choose to getItem.
	 */
	private static final int BY_NAME = 0, BY_RECENCY = 1, BY_RECENTLY_WATCHED = 2, MANAGE = 3;

	@Test
	public void listsTrackedShowsOneRowEachAndFiltersByTitle() {
		// Two seasons left of Harbor Lights, one of Starlane Cadets, one episode of The Copper Orchard.
		Replacement.call(Replacement.newAccount(1, 2, 3), "removeSTW&showid=2&season=1");
		StuffToWatchList list = open();
		// The digit after each title is the row kind shown by
		// rowKindComesFromEpisodeNameThenSeasonsLeft: 3 a show, 2 a season, 1 an episode.
		assertEquals("[Harbor Lights 3, Starlane Cadets 2, The Copper Orchard 1]", loaded(list));
		// The query is not submitted, yet the rows narrow, and "copper" matches "The Copper
		// Orchard" despite the case.
		list.searchView.setQuery("copper", false);
		assertEquals("[The Copper Orchard 1]", shown(list));
		list.cancelButton.performClick();
		assertEquals("[Harbor Lights 3, Starlane Cadets 2, The Copper Orchard 1]", shown(list));
	}

	@Test
	public void watchedRowsGoAndShowsOpenTheirSeasonsEpisodesAndSummaries() {
		Replacement.newAccount(1, 3, 8);
		StuffToWatchList list = open();
		loaded(list);
		View mark = list.getView().findViewById(R.id.MarkWatchedBtn);
		// The first press makes every row's hide_layout, which holds its Watched button, visible;
		// the press again below hides it.
		mark.performClick();
		ListView rows = list.getListView();
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, row(rows, i).findViewById(R.id.hide_layout).getVisibility());
		}
		row(rows, 1).findViewById(R.id.Watched).performClick();
		// The row goes only once the mark's answer arrives, so the check polls instead of
		// asserting at once.
		Replacement.waitUntil(() -> shown(list).equals("[Harbor Lights 3, Starlane Cadets 2]"));
		mark.performClick();
		Main main = (Main) list.getActivity();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
		// Leaving the tab and coming back starts a fresh load, which the visible headerProgress
		// right after the switch shows.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.headerProgress).getVisibility());
		assertEquals("[Harbor Lights 3, Starlane Cadets 2]", loaded(list));

		// A show opens its seasons, a season its episodes, an episode its summary.
		FragmentManager tab = Main.currentFragment.getChildFragmentManager();
		// Row 1 is now Starlane Cadets, a season row (kind 2), so it opens its episodes directly
		// rather than a seasons list.
		row(rows, 1).performClick();
		Replacement.waitUntil(() -> Replacement.shown(tab) instanceof EpisodeListView);
		assertEquals(9, ((EpisodeListView) Replacement.shown(tab)).getListView().getAdapter().getCount());
		main.onBackPressed();
		loaded(list);
		// Harbor Lights is a show row (kind 3), so it opens SeasonsListView with its two seasons.
		row(rows, 0).performClick();
		ListView seasons = Replacement.waitFor(SeasonsListView.class).getListView();
		assertEquals(2, seasons.getAdapter().getCount());
		// A long click shows the Watched controls on that row only, as the second row's GONE
		// layout confirms.
		row(seasons, 0).performLongClick();
		assertEquals(View.VISIBLE, row(seasons, 0).findViewById(R.id.hide_layout).getVisibility());
		assertEquals(View.GONE, row(seasons, 1).findViewById(R.id.hide_layout).getVisibility());
		row(seasons, 0).findViewById(R.id.Watched).performClick();
		Replacement.waitUntil(() -> seasons.getAdapter().getCount() == 1);
		row(seasons, 0).performClick();
		ListView episodes = Replacement.waitFor(EpisodeListView.class).getListView();
		assertEquals(4, episodes.getAdapter().getCount());
		row(episodes, 2).performClick();
		Replacement.waitUntil(() -> Replacement.shown(tab) instanceof EpisodeSummaryView);
		assertEquals("Fog Bell", ((EpisodeSummaryView) Replacement.shown(tab)).epName);
		main.onBackPressed();
		row(episodes, 0).performLongClick();
		row(episodes, 0).findViewById(R.id.Watched).performClick();
		Replacement.waitUntil(() -> episodes.getAdapter().getCount() == 3);
		main.onBackPressed();
		main.onBackPressed();
		// With one episode marked, Harbor Lights has a single season left, so its row turns from
		// kind 3 into kind 2.
		Replacement.waitUntil(() -> shown(list).equals("[Harbor Lights 2, Starlane Cadets 2]"));
	}

	/** Offline, a show's seasons and Watched offer Retry; the row stays until the mark is sent. */
	@Test
	public void offlineSeasonsAndWatchedOfferRetryAndKeepTheRow() {
		Replacement.newAccount(1);
		StuffToWatchList list = open();
		assertEquals("[Harbor Lights 3]", loaded(list));
		// Going offline before opening the show makes the seasons load fail and offer Retry.
		Replacement.network(false);
		row(list.getListView(), 0).performClick();
		retry();
		ListView seasons = Replacement.waitFor(SeasonsListView.class).getListView();
		assertEquals(2, seasons.getAdapter().getCount());
		markOfflineAndRetry(seasons);
		row(seasons, 0).performClick();
		ListView episodes = Replacement.waitFor(EpisodeListView.class).getListView();
		assertEquals(4, episodes.getAdapter().getCount());
		markOfflineAndRetry(episodes);
	}

	@Test
	public void manageWatchedBringsAShowBack() {
		String user = Replacement.newAccount(3, 8);
		// Removing show 8 whole moves it out of the list and into Manage Watched. The "Maple &
		// Finch 2" row it returns as shows that it is that show.
		Replacement.call(user, "removeSTW&showid=8");
		StuffToWatchList list = open();
		assertEquals("[Starlane Cadets 2]", loaded(list));
		choose(list, MANAGE);
		FragmentManager tab = Main.currentFragment.getChildFragmentManager();
		// Both the fragment and its adapter are waited for, since the adapter exists only after
		// its load.
		Replacement.waitUntil(() -> Replacement.shown(tab) instanceof ManageWatched
				&& ((ManageWatched) Replacement.shown(tab)).getListAdapter() != null);
		ManageWatched manage = (ManageWatched) Replacement.shown(tab);
		ListView rows = manage.getListView();
		assertEquals(1, rows.getAdapter().getCount());
		manage.getView().findViewById(R.id.MarkWatchedBtn).performClick();
		Button notWatched = row(rows, 0).findViewById(R.id.Watched);
		assertEquals("Not Watched", notWatched.getText().toString());
		notWatched.performClick();
		Replacement.waitUntil(() -> rows.getAdapter().getCount() == 0);
		manage.getView().findViewById(R.id.MarkWatchedBtn).performClick();
		// The button goes back to the list, which loads again with the restored show.
		manage.getView().findViewById(R.id.StuffToWatchBtn).performClick();
		Replacement.waitUntil(() -> shown(list).equals("[Maple & Finch 2, Starlane Cadets 2]"));
	}

	@Test
	public void sortOrdersFromTheMenuAreKeptAcrossStarts() {
		String user = Replacement.newAccount(2, 3, 8);
		Replacement.call(user, "removeSTW&showid=2&season=1&episode=1");
		Replacement.call(user, "removeSTW&showid=8&season=1&episode=1");
		StuffToWatchList list = open();
		assertEquals("[Maple & Finch, Starlane Cadets, The Copper Orchard]", titles(list));
		choose(list, BY_RECENCY);
		assertEquals("[Starlane Cadets, The Copper Orchard, Maple & Finch]", titles(list));
		choose(list, BY_RECENTLY_WATCHED);
		assertEquals("[Maple & Finch, The Copper Orchard, Starlane Cadets]", titles(list));
		// A fresh launch of Main keeps the recently-watched order, so the choice outlives the
		// activity.
		list = open();
		assertEquals("[Maple & Finch, The Copper Orchard, Starlane Cadets]", titles(list));
		choose(list, BY_NAME);
		assertEquals("[Maple & Finch, Starlane Cadets, The Copper Orchard]", titles(list));
	}

	@Test
	public void aNewAccountGetsTheNoResultsRow() {
		// An account created without show ids has nothing to watch.
		Replacement.newAccount();
		StuffToWatchList list = open();
		assertEquals("[]", loaded(list));
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.noResults).getVisibility());
		// With no rows, the search bar is removed rather than shown empty.
		assertEquals(View.GONE, list.getView().findViewById(R.id.searchLayout).getVisibility());
	}

	/** An episode name makes an episode row (1), else seasonsLeft 0 a season row (2), else a show row (3). */
	@Test
	public void rowKindComesFromEpisodeNameThenSeasonsLeft() throws Exception {
		// Result A has an episode name, so it is kind 1 even though seasonsLeft is 2. B has no
		// name and seasonsLeft 0, giving 2, and C has seasonsLeft 3, giving 3.
		String xml = "<results ispremium=\"0\">"
				+ "<result><showid>1</showid><title>A</title><episodename>E</episodename><seasonsLeft>2</seasonsLeft></result>"
				+ "<result><showid>2</showid><title>B</title><episodesLeft>4</episodesLeft><seasonsLeft>0</seasonsLeft></result>"
				+ "<result><showid>3</showid><title>C</title><episodesLeft>9</episodesLeft><seasonsLeft>3</seasonsLeft></result>"
				+ "</results>";
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		StuffToWatchXmlHandler handler = new StuffToWatchXmlHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		List<Integer> kinds = new ArrayList<Integer>();
		for (Episode row : handler.getEpisodes()) {
			kinds.add(row.getEpisodeVariant());
		}
		assertEquals("[1, 2, 3]", kinds.toString());
	}

	/** Starts Main on the Episodes tab. */
	private static StuffToWatchList open() {
		Replacement.ensureRunning();
		// The "tab" extra 3 opens the Episodes tab, and setup() takes the activity through
		// creation to resume.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("tab", 3);
		Robolectric.buildActivity(Main.class, launch).setup();
		// Main.currentFragment holds the shown tab's fragment, which here is StuffToWatch.
		return (StuffToWatchList) ((StuffToWatch) Main.currentFragment).getList();
	}

	/** Waits for the network error dialog, connects again and taps its Retry. */
	private static void retry() {
		Replacement.waitUntil(() -> attention() != null);
		Replacement.network(true);
		attention().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Offline, Watched on the first row offers Retry; the row stays until the retry sends it. */
	private static void markOfflineAndRetry(ListView list) {
		// The count is taken first, because it must still hold right after Retry and drop by one
		// only when the mark has been sent.
		int rows = list.getAdapter().getCount();
		Replacement.network(false);
		row(list, 0).performLongClick();
		row(list, 0).findViewById(R.id.Watched).performClick();
		retry();
		assertEquals(rows, list.getAdapter().getCount());
		Replacement.waitUntil(() -> list.getAdapter().getCount() == rows - 1);
	}

	/** Picks an item of the list's filter menu. */
	private static void choose(StuffToWatchList list, int item) {
		list.getView().findViewById(R.id.stwFilters).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The menu is not tapped on screen; its click listener is called directly with the item at
		// the given position.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(item));
	}

	/** The rows once the list's load is done. */
	private static String loaded(StuffToWatchList list) {
		Replacement.waitUntil(() -> list.getView().findViewById(R.id.headerProgress).getVisibility() != View.VISIBLE);
		return shown(list);
	}

	private static String titles(StuffToWatchList list) {
		// Removes a space and one digit, so the row kinds drop out and only the title order is
		// compared.
		return loaded(list).replaceAll(" \\d", "");
	}

	/** Title and row kind of each row the list shows. */
	private static String shown(StuffToWatchList list) {
		// Idling the main looper runs posted work first, so the adapter reflects finished updates.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> rows = new ArrayList<String>();
		for (Episode row : Replacement.rows(list.getListAdapter())) {
			rows.add(row.getTitle() + " " + row.getEpisodeVariant());
		}
		return rows.toString();
	}

	/** The view of row i of a list on screen. */
	private static View row(ListView list, int i) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible row, and a row scrolled off screen gives null.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/**
	 * A row goes only once its Watched reached the server: offline it stays and Retry, back
	 * online, sends it; two rows tapped before the first answer comes both go.
	 */
	@Test
	public void watchedRowsGoOnceTheServerHasThem() {
		String user = Replacement.newAccount(1, 2, 3, 8);
		StuffToWatchList list = open();
		String all = loaded(list);
		Replacement.network(false);
		View mark = list.getView().findViewById(R.id.MarkWatchedBtn);
		mark.performClick();
		ListView rows = list.getListView();
		row(rows, 1).findViewById(R.id.Watched).performClick();
		Replacement.waitUntil(() -> attention() != null);
		// Offline, the tapped row stays and the dialog appears instead.
		assertEquals(all, shown(list));
		retry();
		Replacement.waitUntil(() -> rows.getAdapter().getCount() == 3);
		// After Retry the server's own list no longer has Maple & Finch, so that show was the row
		// tapped.
		assertFalse(Replacement.call(user, "stw").contains("Maple"));
		View first = row(rows, 0).findViewById(R.id.Watched), second = row(rows, 1).findViewById(R.id.Watched);
		first.performClick();
		second.performClick();
		// Two taps made before the first answer arrives both remove their rows, leaving one.
		Replacement.waitUntil(() -> rows.getAdapter().getCount() == 1);
		mark.performClick();
		assertEquals("[The Copper Orchard 3]", shown(list));
	}

	/** The shown "Attention" dialog, if any. */
	private static AlertDialog attention() {
		// getShownDialogs may still hold dialogs already closed, so only one still showing counts.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && "Attention".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}
}
