/*
 * Exercises the show details screen, reached as a user reaches it: a search on My Shows (tab 2)
 * and a tap on the first result. The main field holds the started Main so that open can reuse it
 * across several opens in one test. backToMyShows goes back and cancels the search. The tests
 * cover the fields and sections of the details screen, starring and pausing and how My Shows and
 * Episodes reflect them, the free limit's upgrade offer, the intents started by share, IMDb and
 * trailer, the links to similar shows, creators and seasons, and the tooltip bubbles, placed with
 * bubbleAt and scrolled to with scrollTo.
 */
package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import net.alvetix.android.dto.Episode;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs of the show details screen, reached from My Shows as a user does (new device account). */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailsTest {

	/**
	 * Null until the first open or until a test starts Main itself. Once a test reassigns it,
	 * later opens and Back act on the new activity.
	 */
	private Main main;

	/** Starts on My Shows, searches the query and taps the first result. */
	private DetailedView open(String query) {
		// Starting Main once per test keeps the state of My Shows, such as a starred show, across
		// opens.
		if (main == null) {
			main = Replacement.startOn(2);
		}
		MyShowsList list = (MyShowsList) Replacement.tabList();
		Replacement.waitUntil(() -> list.getListAdapter() != null);
		// setQuery with submit true runs the search just as the keyboard's search key does.
		list.searchView.setQuery(query, true);
		// A watchlist load that lands after the search puts its period header at row 0; wait for the results.
		Replacement.waitUntil(() -> list.getListAdapter().getCount() > 0
				&& list.getListAdapter().getItem(0) instanceof Episode
				&& Replacement.rows(list.getListAdapter()).get(0).getTitle().startsWith(query));
		// Row 0 is now the first result, whose title starts with the query, so the tap opens that
		// show.
		Replacement.tapRow(list.getListView(), 0);
		return Replacement.waitFor(DetailedView.class);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/**
	 * Joins the text of the first child TextView of each item in the layout, each followed by '|';
	 * two items give "A|B|".
	 */
	private static String labels(View page, int layout) {
		StringBuilder all = new StringBuilder();
		ViewGroup group = page.findViewById(layout);
		for (int i = 0; i < group.getChildCount(); i++) {
			all.append(((TextView) ((ViewGroup) group.getChildAt(i)).getChildAt(0)).getText()).append('|');
		}
		return all.toString();
	}

	@Test
	public void detailsShowTheShowAndCollapseIsKept() {
		View page = open("Harbor").getView();
		assertEquals("Harbor Lights", text(page, R.id.showLbl));
		assertTrue(text(page, R.id.showDetailsLbl).startsWith("A harbor-town detective"));
		assertEquals("Northwind TV", text(page, R.id.AirsOn));
		assertEquals("60 min", text(page, R.id.Runtime));
		assertEquals("Running", text(page, R.id.showStatusText));
		assertFalse(text(page, R.id.premieredText).isEmpty());
		assertTrue(text(page, R.id.Genre).contains("Crime"));
		// Similar shows and creators are compared in the order they are displayed.
		assertEquals("The Copper Orchard|Cold Meridian|", labels(page, R.id.similarLayout));
		assertEquals("Mara Quill|Tobias Fenn|", labels(page, R.id.creatorsLayout));
		ViewGroup episodes = page.findViewById(R.id.episodesLayout);
		// Harbor Lights lists two episodes, the second labelled Special instead of with a number.
		assertEquals(2, episodes.getChildCount());
		assertEquals("Fog Bell", text(episodes.getChildAt(0), R.id.nameText));
		assertEquals("Behind the Lights", text(episodes.getChildAt(1), R.id.nameText));
		assertEquals("Special", text(episodes.getChildAt(1), R.id.Episode));

		// Collapsing the description is remembered: the next details screen, for Cold Meridian,
		// opens collapsed too, until its button expands it again.
		page.findViewById(R.id.ShowDetailsButton).performClick();
		assertEquals(View.GONE, page.findViewById(R.id.allShowDetails).getVisibility());
		main.onBackPressed();
		page = open("Cold").getView();
		assertEquals(View.GONE, page.findViewById(R.id.allShowDetails).getVisibility());
		page.findViewById(R.id.ShowDetailsButton).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.allShowDetails).getVisibility());
		ViewGroup ended = page.findViewById(R.id.episodesLayout);
		assertEquals(1, ended.getChildCount());
		// The one row of this show's episode layout has no nameText view, unlike the episode rows
		// of Harbor Lights.
		assertNull(ended.getChildAt(0).findViewById(R.id.nameText));
	}

	/** Back to My Shows from details, then Cancel, as a user does after a search; waits for the list. */
	private MyShowsList backToMyShows() {
		main.onBackPressed();
		MyShowsList list = (MyShowsList) Replacement.tabList();
		list.getView().findViewById(R.id.btnCancel).performClick();
		// The wait ends when Cancel is hidden again as INVISIBLE rather than GONE.
		Replacement.waitUntil(() -> list.getView().findViewById(R.id.btnCancel).getVisibility() == View.INVISIBLE);
		return list;
	}

	@Test
	public void starAddsTheShowToMyShowsAndRemovesIt() {
		DetailedView details = open("Starlane");
		details.getView().findViewById(R.id.starButton).performClick();
		// The pause button appears only once the show has been starred.
		assertEquals(View.VISIBLE, details.getView().findViewById(R.id.pauseButton).getVisibility());
		assertTrue(Replacement.holdsShow(backToMyShows().getListAdapter(), 3));

		// A second press of the star, on a show already followed, must remove show 3 from the list
		// again.
		open("Starlane").getView().findViewById(R.id.starButton).performClick();
		assertFalse(Replacement.holdsShow(backToMyShows().getListAdapter(), 3));
	}

	@Test
	public void atTheFreeLimitTheStarOffersTheUpgradeAndAddsNothing() throws Exception {
		// Main is started first, so Main.user_id and Main.hash_key hold the device account used in
		// the URLs below.
		main = Replacement.startOn(2);
		for (int show = 1; show <= 5; show++) {
			// The five adds go to the service host, which the tests' hosts file points at the
			// local service as for the app's own calls. Each body is read fully before the next
			// add.
			try (InputStream in = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=manageWatchlist&action=add&user_id="
					+ Main.user_id + "&hash_key=" + Main.hash_key + "&showid=" + show).openStream()) {
				in.readAllBytes();
			}
		}
		// At five followed shows, starring Kitchen (show 6) must bring the Go Pro offer and add
		// nothing: show 5 stays and show 6 is absent.
		open("Kitchen").getView().findViewById(R.id.starButton).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Go Pro", shadowOf(offer).getTitle().toString());
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("You reached the free limit."));
		MyShowsList list = backToMyShows();
		assertTrue(Replacement.holdsShow(list.getListAdapter(), 5));
		assertFalse(Replacement.holdsShow(list.getListAdapter(), 6));
	}

	@Test
	public void pausedShowIsMarkedFilteredAndLeftOutOfEpisodesUntilResumed() {
		DetailedView details = open("Kitchen");
		details.getView().findViewById(R.id.starButton).performClick();
		// Pausing right after the star marks show 6 paused, so My Shows then shows its pause icon
		// and the tracked/not tracked switch.
		details.getView().findViewById(R.id.pauseButton).performClick();
		MyShowsList list = backToMyShows();
		View row = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals(View.VISIBLE, row.findViewById(R.id.pause_icon).getVisibility());
		assertEquals(View.VISIBLE, list.getView().findViewById(R.id.segmented).getVisibility());
		// The tracked filter drops paused show 6, and nottracked brings it back.
		list.getView().findViewById(R.id.tracked).performClick();
		assertFalse(Replacement.holdsShow(list.getListAdapter(), 6));
		list.getView().findViewById(R.id.nottracked).performClick();
		assertTrue(Replacement.holdsShow(list.getListAdapter(), 6));
		// Tab 3 is the Episodes list. With show 6 paused it must end empty, with noResults shown.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		ListFragment episodes = (ListFragment) Replacement.tabList();
		// Selecting the tab reloads the list, its spinner shown until the answer is in.
		Replacement.waitUntil(() -> !episodes.getView().findViewById(R.id.headerProgress).isShown()
				&& episodes.getView().findViewById(R.id.noResults).isShown());

		// Back on tab 2, row 1 reopens Kitchen's details and its pause button resumes tracking, so
		// Episodes must list show 6 again.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
		Replacement.tapRow(list.getListView(), 1);
		Replacement.waitFor(DetailedView.class).getView().findViewById(R.id.pauseButton).performClick();
		main.onBackPressed();
		main.getActionBar().selectTab(main.getActionBar().getTabAt(3));
		Replacement.waitUntil(() -> Replacement.holdsShow(episodes.getListAdapter(), 6));
	}

	@Test
	public void shareImdbAndTrailerStartTheirIntents() {
		View page = open("Harbor").getView();
		page.findViewById(R.id.shareButton).performClick();
		// Each button starts one activity, taken in order from the shadow's queue of started
		// intents.
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this TV show - http"));
		page.findViewById(R.id.IMDBButton).performClick();
		assertEquals("https://www.imdb.com/title/tt9000001/", shadowOf(main).getNextStartedActivity().getDataString());
		page.findViewById(R.id.TrailerButton).performClick();
		Intent trailer = shadowOf(main).getNextStartedActivity();
		assertEquals(YouTubeActivity.class.getName(), trailer.getComponent().getClassName());
		// The trailer activity is built from the captured intent. The first child of its content
		// view is the WebView whose loaded URL is checked.
		YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, trailer).setup().get();
		WebView video = (WebView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(video).getLastLoadedUrl().startsWith("https://www.youtube.com/embed/hLx7Qw2rT0a"));
	}

	@Test
	public void similarShowOpensItsDetailsAndCreatorItsShows() {
		View page = open("Harbor").getView();
		((ViewGroup) page.findViewById(R.id.similarLayout)).getChildAt(0).findViewById(R.id.similar).performClick();
		// Waiting for a different top view keeps the old page, itself a DetailedView, from being
		// taken as the new one.
		Replacement.waitUntil(() -> Replacement.top() != null && Replacement.top().getView() != page);
		assertEquals("The Copper Orchard", text(Replacement.waitFor(DetailedView.class).getView(), R.id.showLbl));
		main.onBackPressed();
		((ViewGroup) page.findViewById(R.id.creatorsLayout)).getChildAt(0).findViewById(R.id.creator).performClick();
		TopList chart = Replacement.waitFor(TopList.class);
		assertEquals("Shows created by Mara Quill", text(chart.getView(), R.id.creatorTitleText));
		// The creator's chart loads in the background and must list exactly shows 1 and 3.
		Replacement.waitUntil(() -> Replacement.rows(chart.getListAdapter()).size() == 2);
		assertTrue(Replacement.holdsShow(chart.getListAdapter(), 1) && Replacement.holdsShow(chart.getListAdapter(), 3));
	}

	@Test
	public void episodesButtonListsSeasonsEpisodesAndASummary() {
		open("Harbor").getView().findViewById(R.id.EpisodesButton).performClick();
		SeasonsListView2 seasons = Replacement.waitFor(SeasonsListView2.class);
		// Harbor Lights has two season rows. Row 1 opens a season list of seven items, and that
		// list's row 1 opens the episode Undertow.
		Replacement.waitUntil(() -> seasons.getListAdapter() != null && seasons.getListAdapter().getCount() == 2);
		Replacement.tapRow(seasons.getListView(), 1);
		EpisodeListView2 season = Replacement.waitFor(EpisodeListView2.class);
		ListView rows = season.getListView();
		assertEquals(7, rows.getAdapter().getCount());
		Replacement.tapRow(rows, 1);
		EpisodeSummaryView summary = Replacement.waitFor(EpisodeSummaryView.class);
		assertEquals("Undertow", text(summary.getView(), R.id.episodeName));
		assertTrue(text(summary.getView(), R.id.summary).startsWith("Nell's partner"));
	}

	/** The tooltip bubble shown on that screen, or null. */
	private static TextView bubble(View screen) {
		ViewGroup layer = screen.findViewById(R.id.activity_main_tooltipRelativeLayout);
		// Children are scanned from last to first, so the most recently added visible bubble wins.
		// Null means no bubble is shown.
		for (int i = layer.getChildCount() - 1; i >= 0; i--) {
			if (layer.getChildAt(i).getVisibility() == View.VISIBLE) {
				return (TextView) layer.getChildAt(i);
			}
		}
		return null;
	}

	/** Waits until a bubble sits right below (or above) its control, inside the screen, and returns it. */
	private static TextView bubbleAt(View screen, int anchor) {
		View control = screen.findViewById(anchor);
		View layer = screen.findViewById(R.id.activity_main_tooltipRelativeLayout);
		Replacement.waitUntil(() -> {
			TextView tip = bubble(screen);
			int[] at = new int[2];
			int[] base = new int[2];
			control.getLocationInWindow(at);
			layer.getLocationInWindow(base);
			// The control's bottom edge in the layer's coordinates. For example, a control at
			// window y 300, a layer at window y 100 and a height of 48 give 248. The bubble counts
			// as placed when its top is at that edge, or its bottom is at the control's top, and
			// it lies within the layer's height.
			float below = at[1] - base[1] + control.getHeight();
			return tip != null && (tip.getY() == below || tip.getY() + tip.getHeight() == at[1] - base[1])
					&& tip.getY() >= 0 && tip.getY() + tip.getHeight() <= layer.getHeight();
		});
		return bubble(screen);
	}

	/**
	 * Scrolls as a user does. The host tells the window's scroll listeners when it draws the next
	 * frame, which Robolectric's window, having no surface, skips; so this plays that part.
	 */
	private static void scrollTo(View scroll, int y) throws Exception {
		scroll.scrollTo(0, y);
		// dispatchOnScrollChanged is not public, so it is reached through reflection.
		Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		dispatch.setAccessible(true);
		dispatch.invoke(scroll.getViewTreeObserver());
	}

	/**
	 * The w560dp-h800dp qualifier fixes the screen size that the bubble positions and the star's
	 * place below the fold depend on.
	 */
	@Test
	@Config(qualifiers = "w560dp-h800dp")
	public void tooltipsShowAtTheirControlsUntilTappedAndStayAwayAfterARestart() throws Exception {
		main = Replacement.startOn(2);
		View myShows = Replacement.tabList().getView();
		assertTrue(bubbleAt(myShows, R.id.RelativeLayout01).getText().toString().startsWith("Start by searching"));
		// Tapping the bubble dismisses it, after which bubble finds no visible child.
		bubble(myShows).performClick();
		assertNull(bubble(myShows));

		View page = open("Harbor").getView();
		View scroll = page.findViewById(R.id.ScrollView01);
		View star = page.findViewById(R.id.starButton);
		// On this screen the poster pushes the star below the fold; its bubble shows once scrolled to.
		scrollTo(scroll, ((View) star.getParent()).getTop() - scroll.getHeight() / 2);
		assertTrue(bubbleAt(page, R.id.starButton).getText().toString().startsWith("Tap the star"));
		// Scrolling a further 60 px checks that the bubble follows its control, since bubbleAt
		// waits again for the new position.
		scrollTo(scroll, scroll.getScrollY() + 60);
		bubbleAt(page, R.id.starButton).performClick();
		// Starring reveals the pause button, which then gets its own bubble.
		star.performClick();
		assertTrue(bubbleAt(page, R.id.pauseButton).getText().toString().startsWith("Tap to pause tracking"));
		bubble(page).performClick();
		assertNull(bubble(page));

		// A second start of Main plays a restart. Dismissed bubbles must stay away, and Harbor
		// Lights is still followed, so its pause button shows.
		main = Replacement.startOn(2);
		assertNull(bubble(Replacement.tabList().getView()));
		page = open("Harbor").getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.pauseButton).getVisibility());
		assertNull(bubble(page));
	}
}
