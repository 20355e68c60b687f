package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My Movies, the movie charts, movie search and a movie's details, from the More tab. */
@RunWith(RobolectricTestRunner.class)
public class MoviesTest {

	private static AbsListView grid(MyMoviesList mine) {
		return mine.getView().findViewById(R.id.mymoviesgridview);
	}

	/** Waits for a list's load to end (it shows the list again), then for these movies in it. */
	private static void waitFor(AbsListView list, Integer... movies) {
		Replacement.waitUntil(() -> list.getVisibility() == View.VISIBLE && Replacement.ids(list.getAdapter()).equals(List.of(movies)));
	}

	/** Lets the main thread and the app's background work run that long. */
	private static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		Replacement.waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Taps the list's first row (or poster) that holds a movie. */
	private static void tapMovie(AbsListView list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof ImageView || list.getChildAt(i).findViewById(R.id.seriesTitle) != null) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no movie shown");
	}

	/**
	 * Opens a movie chart from its More row and waits for its first load, which a user sees before
	 * choosing a filter.
	 */
	private static MoviesChartsListView chart(int row) {
		MoviesChartsListView chart = Replacement.open(row, MoviesChartsListView.class);
		Replacement.waitUntil(() -> chart.getListView().getVisibility() == View.VISIBLE);
		return chart;
	}

	/** Opens the screen's filter dialog, checks these choices and taps OK. */
	private static void filter(int... choices) {
		Replacement.tap(R.id.stwFilters);
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int choice : choices) {
			dialog.findViewById(choice).performClick();
		}
		dialog.findViewById(R.id.ManageWatchedBtn).performClick();
	}

	/** Opens a movie's details from My Movies by the app's own loader and taps its star (and Watched). */
	private static MovieDetailView star(MyMoviesList mine, int movie, boolean watched) {
		new MovieDetailsLoader(mine).execute(movie);
		MovieDetailView details = Replacement.waitFor(MovieDetailView.class);
		Replacement.tap(R.id.starButton);
		if (watched) {
			Replacement.tap(R.id.button_watched);
		}
		return details;
	}

	/** A new account's My Movies after adding 102, 104 (watched) and 101, in that order. */
	private static MyMoviesList threeMovies() {
		Main main = Replacement.startOn(4);
		MyMoviesList mine = Replacement.open(R.id.mymovies, MyMoviesList.class);
		for (int movie : new int[] {102, 104, 101}) {
			star(mine, movie, movie == 104);
			main.onBackPressed();
		}
		waitFor(grid(mine), 101, 104, 102);
		return mine;
	}

	private static String text(Fragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void myMoviesGridFiltersByTitleAndByItsDialogAndPlusOpensSearch() {
		// The demo account has 101 (watched) and then 103 in My Movies; the newest added comes first.
		Main main = Replacement.startDemo(4);
		// Typed while the first load runs (the screen is shown, its answer not yet taken), the
		// query takes no movie out of it.
		Replacement.top().getView().findViewById(R.id.mymovies).performClick();
		for (int i = 0; i < 100 && !(Replacement.top() instanceof MyMoviesList && Replacement.top().getView() != null); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		MyMoviesList mine = (MyMoviesList) Replacement.top();
		mine.searchView.setQuery("s", false);
		waitFor(grid(mine), 103, 101);
		mine.searchView.setQuery("GLASS", false);
		assertEquals(List.of(101), Replacement.ids(grid(mine).getAdapter()));
		Replacement.tap(R.id.btnCancel);
		assertEquals(List.of(103, 101), Replacement.ids(grid(mine).getAdapter()));

		filter(R.id.radio2);
		waitFor(grid(mine), 101);
		// The choice is kept: My Movies opened again loads with it and its dialog shows it.
		main.onBackPressed();
		waitFor(grid(Replacement.open(R.id.mymovies, MyMoviesList.class)), 101);
		Replacement.tap(R.id.stwFilters);
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio2)).isChecked());

		Replacement.tap(R.id.addMovie);
		Replacement.waitFor(SearchMoviesListView.class);
	}

	@Test
	public void myMoviesDialogShowsAndSortsAsItsChoicesSay() {
		MyMoviesList mine = threeMovies();
		filter(R.id.radio2);
		waitFor(grid(mine), 104);
		filter(R.id.radio1, R.id.radio11, R.id.radio12);
		waitFor(grid(mine), 102, 101);
		filter(R.id.radio0, R.id.radio21, R.id.radio02);
		waitFor(grid(mine), 104, 101, 102);
		filter(R.id.radio31, R.id.radio12);
		waitFor(grid(mine), 104, 102, 101);
	}

	@Test
	public void atTheFreeNumberOfMoviesTheStarOpensTheUpgradeOffer() {
		MyMoviesList mine = threeMovies();
		star(mine, 103, false);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("You reached the free limit."));
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Opened again, My Movies still holds only the three.
		Main main = (Main) mine.getActivity();
		main.onBackPressed();
		main.onBackPressed();
		waitFor(grid(Replacement.open(R.id.mymovies, MyMoviesList.class)), 101, 104, 102);
	}

	@Test
	public void movieChartsListTheirMoviesAndOneOpensItsDetails() {
		Main main = Replacement.startDemo(4);
		int[] rows = {R.id.upcomingmovies, R.id.trendingmovies, R.id.hotmovies};
		Integer[][] movies = {{103, 108}, {107, 109}, {107, 104, 109}};
		MoviesChartsListView chart = null;
		for (int i = 0; i < rows.length; i++) {
			if (chart != null) {
				main.onBackPressed();
			}
			chart = Replacement.open(rows[i], MoviesChartsListView.class);
			waitFor(chart.getListView(), movies[i]);
		}
		assertEquals("Hot Movies", text(chart, R.id.sectionTitle));
		// All time, in My Movies.
		filter(R.id.radio4, R.id.radio21);
		waitFor(chart.getListView(), 101);
		tapMovie(chart.getListView());
		assertEquals("The Glass Cartographer", text(Replacement.waitFor(MovieDetailView.class), R.id.movie_title));
	}

	@Test
	public void movieChartDialogsFilterAndSortAsTheirChoicesSay() {
		Main main = Replacement.startDemo(4);
		MoviesChartsListView hot = chart(R.id.hotmovies);
		// This year, not in My Movies, by release date.
		filter(R.id.radio2, R.id.radio11, R.id.radio12);
		waitFor(hot.getListView(), 107, 109, 104);
		main.onBackPressed();
		MoviesChartsListView upcoming = chart(R.id.upcomingmovies);
		// Any time, by release date.
		filter(R.id.radio4, R.id.radio12);
		waitFor(upcoming.getListView(), 108, 103, 105);
		main.onBackPressed();
		MoviesChartsListView trending = chart(R.id.trendingmovies);
		// This week, then all time, by popularity gain.
		filter(R.id.radio1);
		waitFor(trending.getListView(), 107, 104, 109);
		filter(R.id.radio4);
		waitFor(trending.getListView(), 107, 104, 109, 101, 102, 106);

		// Scrolled a row at a time, the row that showed 101 (in My Movies) shows 106 plain again.
		AbsListView list = trending.getListView();
		int[] colours = new int[6];
		for (int i = 0; i < colours.length; i++) {
			list.setSelection(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1);
			colours[i] = ((TextView) list.getChildAt(0).findViewById(R.id.seriesTitle)).getCurrentTextColor();
		}
		assertEquals(ContextCompat.getColor(main, R.color.highlightColor2), colours[3]);
		assertEquals(colours[0], colours[5]);
	}

	@Test
	public void searchListsMatchingMoviesOpensOneAndCancelReturns() {
		Main main = Replacement.startOn(4);
		Replacement.open(R.id.mymovies, MyMoviesList.class);
		SearchMoviesListView search = Replacement.open(R.id.addMovie, SearchMoviesListView.class);
		search.searchView.setQuery("zzz", true);
		waitFor(search.getListView());
		search.searchView.setQuery("the", true);
		waitFor(search.getListView(), 101, 108);
		// A search submitted while one loads shows its own movies alone.
		search.searchView.setQuery("glass", true);
		search.searchView.setQuery("the", true);
		waitFor(search.getListView(), 101, 108);
		idle(1000);
		assertEquals(List.of(101, 108), Replacement.ids(search.getListView().getAdapter()));
		tapMovie(search.getListView());
		assertEquals("The Glass Cartographer", text(Replacement.waitFor(MovieDetailView.class), R.id.movie_title));
		main.onBackPressed();
		Replacement.waitFor(SearchMoviesListView.class);
		Replacement.tap(R.id.btnCancel);
		Replacement.waitFor(MyMoviesList.class);
	}

	@Test
	public void detailsShowTheMovieAndItsButtonsAddWatchPlayLinkAndRemove() {
		Main main = Replacement.startOn(4);
		MyMoviesList mine = Replacement.open(R.id.mymovies, MyMoviesList.class);
		SearchMoviesListView search = Replacement.open(R.id.addMovie, SearchMoviesListView.class);
		search.searchView.setQuery("night", true);
		waitFor(search.getListView(), 102);
		tapMovie(search.getListView());
		MovieDetailView details = Replacement.waitFor(MovieDetailView.class);
		Replacement.tap(R.id.starButton);
		assertEquals("Night Ferry", text(details, R.id.movie_title));
		assertEquals(LocalDate.now().minusDays(400).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)), text(details, R.id.release_date));
		assertEquals("Strangers on the last ferry of the year share one secret each.", text(details, R.id.movie_description));
		Replacement.waitUntil(() -> ((ImageView) details.getView().findViewById(R.id.movie_image)).getDrawable() != null);
		main.onBackPressed();
		main.onBackPressed();
		waitFor(grid(mine), 102);

		tapMovie(grid(mine));
		MovieDetailView added = Replacement.waitFor(MovieDetailView.class);
		assertEquals("Not Watched", text(added, R.id.btn_text));
		Replacement.tap(R.id.button_watched);
		assertEquals("Watched", text(added, R.id.btn_text));
		Replacement.tap(R.id.button_trailer);
		Intent trailer = shadowOf(main).getNextStartedActivity();
		assertEquals(YouTubeActivity.class.getName(), trailer.getComponent().getClassName());
		assertEquals("nGhtF3rry02", trailer.getStringExtra("VIDEO_ID"));
		Replacement.tap(R.id.button_external);
		assertEquals("https://www.imdb.com/title/tt9100102/", shadowOf(main).getNextStartedActivity().getDataString());
		Replacement.tap(R.id.starButton);
		main.onBackPressed();
		waitFor(grid(mine));
	}
}
