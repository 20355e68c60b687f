/*
 * Shows episodes in two modes: a recent list grouped into dated sections, or a month calendar grid
 * with a list of the selected day's episodes below it. Every load goes through LoadDataTask. Its
 * onPreExecute clears and attaches the mode's adapter, doInBackground downloads XML and parses it
 * with RecentsXmlHandler into Periods, and onPostExecute fills the adapters; in calendar mode it
 * also caches episodes by day in daysEpisodes. Before each new load, the handlers cancel any load
 * that has not finished and replace loadDataTask. Each of them also calls resetTimer, and refresh
 * and onResume reload once the idle time exceeds Main.timeIdleBeforeRefresh seconds.
 */
package net.alvetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.calendar.CalendarAdapter;
import net.alvetix.android.dto.DatePeriod;
import net.alvetix.android.dto.Episode;
import net.alvetix.android.dto.Periods;
import net.alvetix.android.parser.RecentsXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * refresh() is the Refreshable entry point; it reruns the click handler of whichever mode is
 * active, so a reload goes through the same steps as a user tap.
 */
public class RecentList extends Fragment implements Refreshable {

	private Button callendarButton;
	private Button recentButton;
	/**
	 * True while calendar mode is shown; it chooses which LoadDataTask constructor, and so which
	 * request, a reload uses.
	 */
	private boolean isCalendar;
	/**
	 * Static, so it is shared by every instance; when it is set, refresh() ends with a recent-mode
	 * click and clears it.
	 */
	public static boolean needsRefresh;
	/**
	 * Set by setNextMonth and setPreviousMonth, cleared by the next calendar onPostExecute; while
	 * it is set, the list for a newly loaded month stays empty instead of showing a day.
	 */
	private boolean previousnextaction = false;
	/**
	 * The day whose episodes the calendar list shows; its month and year also decide which month a
	 * calendar reload fetches.
	 */
	private Calendar currentSelectedDay;
	/**
	 * Epoch seconds at the last reload start, written only by resetTimer; onActivityCreated sets
	 * it before any idle check reads it.
	 */
	private Long timeSinceReload;
	private RelativeLayout calendar;
	private ListView listView;
	private View mheaderView;
	private GridView gridview;
	private LinearLayout progressBar;
	private List<String> items;
	/**
	 * month is the month shown in the grid and is changed in place by the month navigation
	 * methods; the same object is handed to CalendarAdapter.
	 */
	private GregorianCalendar month, itemmonth;
	private SectionedAdapter calendarVideoAdapter;
	private SectionedAdapter recentVideoAdapter;
	/**
	 * Episodes of the loaded calendar month keyed by day of month; it stays null until the first
	 * calendar load completes.
	 */
	private SparseArray<List<Episode>> daysEpisodes;
	/**
	 * The latest load. Cancelling an AsyncTask with cancel(true) stops its onPostExecute from
	 * running, so an older result cannot overwrite a newer one.
	 */
	private LoadDataTask loadDataTask;
	private CalendarAdapter datesAdapter;
	private Integer currentItem;
	private View currentView;
	private String localTimezone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recent_list_view, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LayoutInflater mInflater = getActivity().getLayoutInflater();
		listView = (ListView) getView().findViewById(R.id.list);
		recentVideoAdapter = new SectionedAdapter(mInflater, true);
		calendarVideoAdapter = new SectionedAdapter(mInflater, false);
		mheaderView = mInflater.inflate(R.layout.headercalendar, null);
		listView.setTag(9000);
		mheaderView.setLayoutParams(new AbsListView.LayoutParams(1, 1));
		// Passing false for isSelectable keeps the calendar spacer from being clickable; the 1x1
		// size set above keeps it out of sight in recent mode.
		listView.addHeaderView(mheaderView, null, false);

		calendar = (RelativeLayout) getView().findViewById(R.id.calendarLayout);

		currentSelectedDay = Calendar.getInstance();

		// This changes the default locale of the whole process, not just this fragment.
		Locale.setDefault(Locale.UK);

		month = (GregorianCalendar) GregorianCalendar.getInstance();
		itemmonth = (GregorianCalendar) month.clone();

		items = new ArrayList<String>();
		datesAdapter = new CalendarAdapter(getActivity(), month);

		gridview = (GridView) getView().findViewById(R.id.gridview);
		gridview.setClickable(false);
		gridview.setAdapter(datesAdapter);

		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);

		// The first load is in recent mode, matching recentButton being disabled below as the
		// active mode.
		loadDataTask = new LoadDataTask(false);
		loadDataTask.execute();
		this.resetTimer();

		RelativeLayout previous = (RelativeLayout) getView().findViewById(R.id.previous);

		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousMonth();
				// The selected day moves to the shown month, so a later refresh loads that month.
				currentSelectedDay.setTime(month.getTime());
				if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					loadDataTask.cancel(true);
				}
				// The constructor copies month, year and day out of month at once, so later
				// navigation does not change this request.
				loadDataTask = new LoadDataTask(month, true);
				loadDataTask.execute();
				resetTimer();
			}
		});

		RelativeLayout next = (RelativeLayout) getView().findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setNextMonth();
				currentSelectedDay.setTime(month.getTime());
				if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					loadDataTask.cancel(true);
				}
				loadDataTask = new LoadDataTask(month, true);
				loadDataTask.execute();
				resetTimer();
			}
		});

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
				((CalendarAdapter) parent.getAdapter()).setSelected(v);
				// dayString is a static list indexed by grid position, so position maps straight
				// to that cell's date string.
				String selectedGridDate = CalendarAdapter.dayString.get(position);
				// dayString entries are split on "-" with the year at index 0, the month at index 1
				// and the day at index 2.
				String[] separatedTime = selectedGridDate.split("-");
				// Leading zeros are stripped before parsing, e.g. "07" becomes "7".
				String dayText = separatedTime[2].replaceFirst("^0*", "");
				String monthText = separatedTime[1].replaceFirst("^0*", "");
				int gridvalue = Integer.parseInt(dayText);
				int gridvaluemonth = Integer.parseInt(monthText);
				currentSelectedDay.set(Calendar.YEAR, Integer.parseInt(separatedTime[0]));
				// Calendar.MONTH is zero-based, so the 1-based month text is lowered by one.
				currentSelectedDay.set(GregorianCalendar.MONTH, gridvaluemonth - 1);
				currentSelectedDay.set(Calendar.DAY_OF_MONTH, gridvalue);

				Main.trackScreen(
						"Recent Tab | Calendar | " + currentSelectedDay.get(Calendar.DAY_OF_MONTH) + "." + (currentSelectedDay.get(Calendar.MONTH) + 1),
						getActivity());

				// A tapped day that belongs to the adjacent month switches the calendar to that month
				if (gridvalue > 10 && position < 8) {
					setPreviousMonth();
					if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						loadDataTask.cancel(true);
					}
					loadDataTask = new LoadDataTask(month, true);
					loadDataTask.execute();
					resetTimer();
				} else if (gridvalue < 7 && position > 28) {
					setNextMonth();
					if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						loadDataTask.cancel(true);
					}
					loadDataTask = new LoadDataTask(month, true);
					loadDataTask.execute();
					resetTimer();
				} else {
					// A day in the shown month is served from the cached daysEpisodes without a
					// network call.
					calendarVideoAdapter.removeAll();

					LayoutInflater mInflater = getActivity().getLayoutInflater();
					Context context = getActivity().getApplicationContext();

					RowAdapter adapter = new RowAdapter(context, mInflater);
					try {
						Log.i("she se bugva azaz", " eto:" + gridvalue);
						// Keys are day numbers only, so this reads the month that was loaded last.
						if (daysEpisodes.get(gridvalue) != null)
							adapter.addAll(daysEpisodes.get(gridvalue));

					} catch (IllegalStateException e) {
					} catch (NullPointerException ex) {
					}

					calendarVideoAdapter.addSection("", adapter);

					listView.setAdapter(calendarVideoAdapter);
				}
				((CalendarAdapter) parent.getAdapter()).setSelected(v);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View clicked = view.findViewById(R.id.item);
				clicked.setSelected(true);
				currentItem = R.id.item;
				currentView = view;
				// With a header added, ListView wraps the section adapter, so parent.getAdapter()
				// counts the header row in position and getItem resolves against the same
				// numbering.
				Episode e = (Episode) parent.getAdapter().getItem(position);
				// The show id of the tapped episode is passed on, and the idle clock restarts.
				new DetailsLoader(RecentList.this, clicked).execute(e.getShowId());
				resetTimer();
			}
		});

		Button proButton = (Button) getView().findViewById(R.id.probutton);

		proButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Main.showProTeaser(v.getContext());
			}

		});

		// The pro button is hidden for tier 3 or a stored premium flag.
		this.checkProButton();

		setHeaderDays();

		callendarButton = (Button) getView().findViewById(R.id.ToggleButtonAll);
		recentButton = (Button) getView().findViewById(R.id.ToggleButtonRecent);
		recentButton.setEnabled(false);
		callendarButton.setEnabled(true);

		// The enabled state doubles as the mode flag: the disabled button is the active mode, so
		// tapping it does nothing. refresh() re-enables it to force a reload.
		recentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recentButton.isEnabled()) {
					try {
						calendar.setVisibility(View.GONE);
						callendarButton.setEnabled(true);
						recentButton.setEnabled(false);
						callendarButton.refreshDrawableState();
						isCalendar = false;
						Main.trackScreen("Recent Tab | Recent", getActivity().getApplicationContext());
						// Shrinks the spacer header back so the recent list starts at the top.
						mheaderView.setLayoutParams(new AbsListView.LayoutParams(1, 1));
					} catch (NullPointerException e) {
					}

					if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						loadDataTask.cancel(true);
					}

					// isCalendar was just set to false, so this starts a recent-mode load.
					loadDataTask = new LoadDataTask(isCalendar);
					loadDataTask.execute();
					resetTimer();
				}
			}
		});
		callendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callendarButton.isEnabled()) {
					LinearLayout noResultsLayout = (LinearLayout) getView().findViewById(R.id.noResults);
					if (noResultsLayout != null) {
						noResultsLayout.setVisibility(View.GONE);
					}

					Main.trackScreen("Recent Tab | Calendar", getActivity().getApplicationContext());
					calendar.setVisibility(View.VISIBLE);
					callendarButton.setEnabled(false);
					recentButton.setEnabled(true);

					setHeaderDays();

					// Reserves 300dp above the list for the calendar; refreshCalendarData resizes
					// this once the grid's cell count is known.
					mheaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics())));
					recentButton.refreshDrawableState();
					isCalendar = true;
					if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						loadDataTask.cancel(true);
					}
					// Loads the month of currentSelectedDay, and onPostExecute then lists that
					// day's episodes.
					loadDataTask = new LoadDataTask(currentSelectedDay, isCalendar);
					loadDataTask.execute();
					resetTimer();
				}
			}
		});

	}

	/**
	 * Labels the seven column headers: Sunday first when Main.calendarSunday is 1, and Monday
	 * first for any other value.
	 */
	private void setHeaderDays() {
		TextView header1 = (TextView) getView().findViewById(R.id.header_day1);
		TextView header2 = (TextView) getView().findViewById(R.id.header_day2);
		TextView header3 = (TextView) getView().findViewById(R.id.header_day3);
		TextView header4 = (TextView) getView().findViewById(R.id.header_day4);
		TextView header5 = (TextView) getView().findViewById(R.id.header_day5);
		TextView header6 = (TextView) getView().findViewById(R.id.header_day6);
		TextView header7 = (TextView) getView().findViewById(R.id.header_day7);

		if (Main.calendarSunday == 1) {
			header1.setText("Sun");
			header2.setText("Mon");
			header3.setText("Tue");
			header4.setText("Wed");
			header5.setText("Thu");
			header6.setText("Fri");
			header7.setText("Sat");
		} else {
			header1.setText("Mon");
			header2.setText("Tue");
			header3.setText("Wed");
			header4.setText("Thu");
			header5.setText("Fri");
			header6.setText("Sat");
			header7.setText("Sun");
		}
	}

	@Override
	public void refresh() {
		Log.i("recent refresh", "refreshing 1");
		if (getActivity() == null)
			return;
		Log.i("recent refresh", "refreshing 2");
		checkProButton();
		// If this starts a load, the performClick below cancels it and starts another for the same
		// mode.
		checkTimerForReload();
		if (isCalendar) {
			// Re-enabling the active button lets its click handler pass the isEnabled check, so
			// the current mode reloads.
			callendarButton.setEnabled(true);
			callendarButton.setSelected(true);
			callendarButton.performClick();
		} else {
			recentButton.setEnabled(true);
			recentButton.setSelected(true);
			recentButton.performClick();
		}

		// In calendar mode this switches to recent mode, since recentButton is enabled there. In
		// recent mode the click above has just disabled recentButton, so its handler does nothing.
		if (needsRefresh) {
			recentButton.performClick();
			needsRefresh = false;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		Log.i("setUserVisibleHint", "recent");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// currentItem starts at 0 before any list item is tapped.
		currentItem = 0;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		this.checkProButton();
		Log.i("Vajno", "onResume recent list" + Integer.toString(Main.LaunchWithId) + "maintobe = " + Main.tabtobe);
		super.onResume();
		if (getActivity() != null) {
			Main.tierCheck(getActivity());
		}
		checkTimerForReload();
		// A pending launch id is acted on only when the target tab is 0; it is cleared afterwards
		// so it runs once. getChildAt(0) is the first visible row, which can be the header.
		if (Main.LaunchWithId != 0 && Main.tabtobe == 0) {
			Log.i("recentlist launching id", "z");
			Log.i("Main.LaunchWithId", Integer.toString(Main.LaunchWithId));
			new DetailsLoader(this, listView.getChildAt(0)).execute(Main.LaunchWithId);
			Main.LaunchWithId = 0;
		}
	}

	/**
	 * Stores the current time in whole seconds since the epoch.
	 */
	private void resetTimer() {
		Calendar c = Calendar.getInstance();
		long seconds = c.getTimeInMillis() / 1000;
		timeSinceReload = seconds;
	}

	/**
	 * Starts a reload in the current mode when more than Main.timeIdleBeforeRefresh seconds have
	 * passed since resetTimer.
	 */
	private void checkTimerForReload() {
		Calendar c = Calendar.getInstance();
		long seconds = c.getTimeInMillis() / 1000;
		// resetTimer stores the time in seconds, so this is the time idle since then: 35 seconds
		// against a threshold of 30 reloads.
		if ((seconds - timeSinceReload) > Main.timeIdleBeforeRefresh) {
			if (isCalendar) {
				// needsRefresh is set and then cleared around starting the task, so callers see it
				// false afterwards.
				needsRefresh = true;
				if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					loadDataTask.cancel(true);
				}
				// The calendar reload fetches the month of currentSelectedDay rather than the
				// month shown in the grid.
				loadDataTask = new LoadDataTask(currentSelectedDay, isCalendar);
				loadDataTask.execute();
				needsRefresh = false;
				resetTimer();
			} else {
				needsRefresh = true;
				if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					loadDataTask.cancel(true);
				}
				loadDataTask = new LoadDataTask(isCalendar);
				loadDataTask.execute();
				needsRefresh = false;
				resetTimer();
			}
		}
	}

	/**
	 * After the highest month it wraps to the first month of the next year, on day 1; for example
	 * MONTH 11 becomes year+1, MONTH 0. Otherwise only MONTH goes up by one.
	 */
	private void setNextMonth() {
		previousnextaction = true;
		if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) + 1);
		}

	}

	/**
	 * Mirror of setNextMonth: from the lowest month it wraps to the highest month of the previous
	 * year, on day 1.
	 */
	private void setPreviousMonth() {
		previousnextaction = true;
		if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
			month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
		} else {
			month.set(GregorianCalendar.MONTH, month.get(GregorianCalendar.MONTH) - 1);
		}

	}

	/**
	 * Shows the month name and year from month, has the adapter rebuild its days, and empties
	 * items so refreshCalendarData can rebuild the list of marked days.
	 */
	public void refreshCalendar() {
		TextView title = (TextView) getView().findViewById(R.id.title);

		title.setText(DateFormat.format("MMMM yyyy", month));
		datesAdapter.refreshDays();
		items.clear();

	}

	/**
	 * Each key in daysEpisodes goes into items as text, e.g. keys 3 and 17 give "3" and "17". The
	 * header height then follows the adapter count: exactly 28 gives 224dp, 35 to 41 give 268dp
	 * through integer division by 7, and other counts give 312dp.
	 */
	private void refreshCalendarData() {
		for (int i = 0; i < daysEpisodes.size(); i++) {
			itemmonth.add(GregorianCalendar.DATE, 1);
			items.add(String.valueOf(daysEpisodes.keyAt(i)));
		}
		datesAdapter.setItems(items);
		datesAdapter.notifyDataSetChanged();
		Log.i("COUNTA V CALENDARA E:", " - " + gridview.getCount());
		if (gridview.getCount() == 28) {
			Log.v("zavoto", "a");
			mheaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					224, getResources().getDisplayMetrics())));
		} else if (Math.ceil(gridview.getCount() / 7) == 5) {
			Log.v("zavoto", "b");
			mheaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					268, getResources().getDisplayMetrics())));
		} else {
			Log.v("zavoto", "c");
			mheaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					312, getResources().getDisplayMetrics())));
		}
	}

	/**
	 * Each instance runs once. In calendar mode it needs the date constructor, whose copied fields
	 * build the request; inside this class, month means the int field, not the outer calendar.
	 */
	private class LoadDataTask extends AsyncTask<String, String, Periods> {
		private Calendar date;
		private int month;
		private int year;
		private int day;
		private boolean isCalendar;

		/**
		 * Every use of this constructor passes false, so date stays null and month, year and day
		 * stay 0.
		 */
		public LoadDataTask(boolean isCalendar) {
			this.isCalendar = isCalendar;
		}

		public LoadDataTask(Calendar date, boolean isCalendar) {
			this.date = date;
			// The month is stored 1-based for the request; day picks which day's episodes
			// onPostExecute lists.
			this.month = date.get(GregorianCalendar.MONTH) + 1;
			this.year = date.get(Calendar.YEAR);
			this.day = date.get(Calendar.DAY_OF_MONTH);

			this.isCalendar = isCalendar;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
			if (isCalendar) {
				calendarVideoAdapter.removeAll();
				calendar.setVisibility(View.VISIBLE);
				gridview.setClickable(false);
				listView.setAdapter(calendarVideoAdapter);
				refreshCalendar();

			} else {
				recentVideoAdapter.removeAll();
				listView.setAdapter(recentVideoAdapter);
			}
		}

		@Override
		protected void onPostExecute(Periods periods) {
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

			if (periods == null) {
				showNetworkError(getActivity());
				return;
			}
			if (getActivity() == null)
				return;
			if (getView() == null)
				return;
			// With no periods the no-results view is shown, and the adapters stay as onPreExecute
			// emptied them.
			if (periods.getDatePeriods().isEmpty()) {

				LinearLayout noResultsLayout = (LinearLayout) getView().findViewById(R.id.noResults);
				if (noResultsLayout != null) {
					noResultsLayout.setVisibility(View.VISIBLE);
				}
				return;
			}
			LinearLayout noResultsLayout = (LinearLayout) getView().findViewById(R.id.noResults);
			if (noResultsLayout != null) {
				noResultsLayout.setVisibility(View.GONE);
			}
			LayoutInflater mInflater = getActivity().getLayoutInflater();
			Context context = getActivity().getApplicationContext();
			if (isCalendar) {
				calendarVideoAdapter.setWithHeader(false);
				// Rebuilt on each calendar load. get with a default returns a new list for an
				// unseen day, so two episodes on day 5 end up in one list under key 5.
				daysEpisodes = new SparseArray<List<Episode>>();

				for (DatePeriod datePeriod : periods.getDatePeriods()) {
					for (Episode episode : datePeriod.getEpisodes()) {
						List<Episode> episodeList = daysEpisodes.get(episode.getDay(), new ArrayList<Episode>());
						episodeList.add(episode);
						daysEpisodes.put(episode.getDay(), episodeList);
					}

				}
				RowAdapter adapter = new RowAdapter(context, mInflater);
				// The selected day's episodes are shown only when this load did not come from
				// month navigation.
				if (daysEpisodes.get(day) != null && !previousnextaction) {
					adapter.addAll(daysEpisodes.get(day));
				}
				previousnextaction = false;

				calendarVideoAdapter.addSection("", adapter);

				listView.setAdapter(calendarVideoAdapter);

				// Runs after daysEpisodes is filled, so the grid can mark every day that has
				// episodes.
				refreshCalendarData();
				gridview.setClickable(false);

			} else {
				// Recent mode gets one section per DatePeriod, titled with its date name.
				for (DatePeriod datePeriod : periods.getDatePeriods()) {

					RowAdapter adapter = new RowAdapter(context, mInflater);
					for (Episode e : datePeriod.getEpisodes()) {
						adapter.addItem(e);
					}

					recentVideoAdapter.addSection(datePeriod.getDateName(), adapter);
				}
				listView.setAdapter(recentVideoAdapter);
			}

			// The flag is set in loadData from the parsed response and cleared here, so the teaser
			// appears once per flag.
			if (Main.shouldShowTeaser) {
				Main.shouldShowTeaser = false;
				Main.showProTeaser(getActivity());
				Main.trackEvent("Forced Pro Upgrade Window", "From Recents Tab", "", getActivity());

			}

			if (getActivity() != null) {
				// showWhatsNew runs only when the action bar's selected tab is index 0.
				if (getActivity().getActionBar().getSelectedNavigationIndex() == 0) {
					Main.showWhatsNew(getActivity());
				}
			}

		}

		@Override
		protected Periods doInBackground(String... params) {
			try {
				return loadData(isCalendar);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		private Periods loadData(boolean calendar) throws ParserConfigurationException, SAXException, IOException {
			// Read once: this runs on the worker thread, where the fragment may detach meanwhile.
			final Activity activity = getActivity();
			if (isOnline() && activity != null) {
				TimeZone tz = Calendar.getInstance().getTimeZone();
				// The offset in seconds is raw plus DST savings, e.g. 3600000 ms and 3600000 ms
				// give "7200".
				localTimezone = String.valueOf(((tz.getRawOffset() / 1000) + (tz.getDSTSavings() / 1000)));
				URL url;
				if (calendar) {
					// The request carries the 1-based month, the year, user and tier values from
					// Main, the selected tab, and hourformat: 0 for a 24-hour clock, 1 otherwise.
					url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=calendarmonth&month=" + month + "&year=" + year
							+ "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&currentTab=" + activity.getActionBar().getSelectedNavigationIndex()
							+ "&tier=" + Main.tier + "&hourformat=" + (DateFormat.is24HourFormat(activity) ? 0 : 1));
				} else {
					// The recent request carries the same parameters except month and year.
					url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=recent&user_id=" + Main.user_id + "&hash_key="
							+ Main.hash_key + "&currentTab=" + activity.getActionBar().getSelectedNavigationIndex() + "&tier=" + Main.tier + "&hourformat="
							+ (DateFormat.is24HourFormat(activity) ? 0 : 1));
				}

				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Never resolve external entities from the downloaded document
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				RecentsXmlHandler handler = new RecentsXmlHandler();

				xr.setContentHandler(handler);

				// Lines are joined without separators into one string, and that string is parsed.
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String line;
				String allofit = "";
				while ((line = in.readLine()) != null) {
					allofit += line;
				}
				in.close();
				InputSource is = new InputSource();

				is.setCharacterStream(new StringReader(allofit));

				xr.parse(is);

				Periods periods = handler.getPeriods();

				// Only sets the flag; onPostExecute shows the teaser on the UI thread.
				if (handler.getUpgradeNotification())
					Main.shouldShowTeaser = true;

				if (handler.getEmailNotification()) {
					// Dialogs must be created on the UI thread, so they are posted there;
					// getActivity() is read again when the Runnable runs.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Main.showEmailWindow(getActivity());
						}

					});
				}

				if (handler.hasHostMessage()) {
					final String message = handler.getHostMessage();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Main.showHostMessage(getActivity(), message);
						}

					});

				}

				// Every successful load overwrites the premium state with what the response
				// reports.
				Main.setIsPremium(handler.isPremium());

				return periods;
			}
			return null;
		}

		/**
		 * Returns true as soon as any network reports CONNECTED. Without an activity it also
		 * returns true, but loadData then still returns null.
		 */
		public boolean isOnline() {
			Activity activity = getActivity();
			if (activity == null) {
				return true;
			}
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo ni : netInfo) {
					if (ni.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Retry starts a new task in the same mode, for the same date in calendar mode, and
		 * restarts the idle clock. Both buttons clear Main.globalNetworkAlert.
		 */
		public void showNetworkError(Context context) {
			if (context == null)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention").setMessage(R.string.alert).setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (isCalendar) {
						new LoadDataTask(date, isCalendar).execute();
						Main.globalNetworkAlert = false;
						resetTimer();
					} else {
						new LoadDataTask(isCalendar).execute();
						Main.globalNetworkAlert = false;
						resetTimer();
					}

				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Main.globalNetworkAlert = false;
				}
			});

			AlertDialog alert = builder.create();

			alert.setTitle("Attention");

			// Only one network alert is shown at a time; Cancel or Retry clears the global flag so a
			// later failure can show it again.
			if (!Main.globalNetworkAlert) {
				alert.show();
				Main.globalNetworkAlert = true;
			}
		}
	}

	/**
	 * Only hides the button; nothing here makes it visible again.
	 */
	public void checkProButton() {
		if ((Main.tier == 3 || Main.preferences.getBoolean("isPremium", false)) && getView() != null) {
			Button proButton = (Button) getView().findViewById(R.id.probutton);
			proButton.setVisibility(View.GONE);
		}

	}
}
