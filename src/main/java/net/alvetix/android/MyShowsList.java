/*
 * Shows the user's watchlist grouped into dated sections, and swaps it for search results while a
 * query is active. Loading and searching run as AsyncTasks that fetch XML over HTTP, parse it with
 * SAX handlers and pass the result to onPostExecute, which rebuilds one SectionedAdapter out of
 * MyShowsRowAdapter sections. The last watchlist result is kept in tempPeriods, so the
 * tracked/not-tracked filter can rebuild the list locally through reparseData without a new
 * request. The cancel button's visibility doubles as the mode flag: INVISIBLE after a watchlist
 * load, VISIBLE during a search. A seconds-based reload mark lets refresh and onResume reload the
 * watchlist once the idle limit has passed, but only in watchlist mode.
 */
package net.alvetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.DatePeriod;
import net.alvetix.android.dto.Episode;
import net.alvetix.android.dto.Periods;
import net.alvetix.android.parser.AddShowXmlHandler;
import net.alvetix.android.parser.MyShowsXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Acts as its own query-text and close listener for the SearchView; refresh() is the Refreshable
 * hook that re-checks the idle timer and the pro button.
 */
public class MyShowsList extends ListFragment implements Refreshable, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private ListView listView;

    /**
     * One adapter serves both the watchlist and search results; every rebuild calls removeAll
     * before adding sections, so content from the other mode never lingers.
     */
    private SectionedAdapter myShowsVideoAdapter;

    /**
     * The most recent watchlist load; the cancel button checks its status and cancels it if
     * unfinished before starting a new one.
     */
    private LoadDataTask loadDataTask;

    private LinearLayout progressBar;

    /**
     * The most recent search. An AsyncTask instance runs only once, so every query creates a new
     * instance and cancels this one unless it is already FINISHED.
     */
    private SearchDataTask searchDataTask;

    public static final String tag = "MyShows";

    /**
     * Written on the search worker thread together with currentSeriesListSize, and read later by
     * the delayed tracking runnable on the main thread.
     */
    private String currentQuery;

    private Integer currentSeriesListSize;

    /**
     * Main-thread handler used to debounce search tracking: each completed search removes the
     * pending runnable and posts it again, so only the last search in a burst is reported.
     */
    private Handler handler;

    private Runnable runnable;

    /**
     * Last watchlist result, null after a failed load; the filter buttons re-render from it
     * without going to the network.
     */
    private Periods tempPeriods;

    /**
     * Seconds since the epoch of the last reload mark. It is set by resetTimer in
     * onActivityCreated, which the fragment lifecycle runs before the first onResume reads it.
     */
    private Long timeSinceReload;
    /**
     * True for submitted queries, which hide the list behind the progress bar; false for
     * type-ahead searches, so the list stays visible while the user types.
     */
    private boolean searchingfrombutton = false;

    /**
     * Static flag that refresh() acts on when it is set; checkTimerForReload raises it only around
     * its own performClick and clears it straight afterwards.
     */
    public static boolean needsRefresh;

    public Button cancelButton;

    public SearchView searchView;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_shows_list_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a fresh instance GLOBALshouldshowfilter is false, so the filter bar starts hidden
        // until a load finds an untracked episode; it also needs tier 3 or the saved premium flag.
        if (GLOBALshouldshowfilter && (Main.tier == 3 ||
                Main.preferences.getBoolean("isPremium", false)) ) {
            ((SegmentedGroup) getView().findViewById(R.id.segmented)).setVisibility(View.VISIBLE);

        } else {
            ((SegmentedGroup) getView().findViewById(R.id.segmented)).setVisibility(View.GONE);

        }

        hideNoResultsRow();
        hideNoSearchResultsRow();
        cancelButton = (Button) getView().findViewById(R.id.btnCancel);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        myShowsVideoAdapter = new SectionedAdapter(inflater, true);
        listView = getListView();
        // progressBar and listView must be assigned before the load starts, because execute() runs
        // onPreExecute at once on this thread.
        progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);

        listView.setTextFilterEnabled(true);

        // Created but not run, so the status checks in the query listeners and the cancel button
        // always have a task to test.
        MyShowsList.this.searchDataTask = new SearchDataTask();
        loadDataTask = new LoadDataTask();
        // onPostExecute is posted to the main thread and cannot run until this method returns, so
        // the buttons and searchView it touches are set up by then.
        loadDataTask.execute();

        resetTimer();

        //filter


        currentFilter = Main.preferences.getInt("currentFilter", 0);

        SegmentedGroup group = (SegmentedGroup) getView().findViewById(R.id.segmented);
        Button allButton = (Button) getView().findViewById(R.id.all);
        Button trackedButton = (Button) getView().findViewById(R.id.tracked);
        Button notTrackedButton = (Button) getView().findViewById(R.id.nottracked);

        if (currentFilter == 0) {
            group.check(R.id.all);
        } else if(currentFilter == 1) {
            group.check(R.id.tracked);
        }
        if(currentFilter == 2) {
            group.check(R.id.nottracked);
        }

        // Each filter button stores its value, rebuilds the list from the cached tempPeriods,
        // saves the choice and reports a screen view; with a null tempPeriods the list is just
        // cleared.
        allButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                currentFilter = 0;

                reparseData(tempPeriods);

                SharedPreferences.Editor editor = Main.preferences.edit();
                editor.putInt("currentFilter", currentFilter);
                editor.apply();


                Main.trackScreen("My Shows Tab | All Shows", getActivity());

            }
        });
        trackedButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                currentFilter = 1;
                reparseData(tempPeriods);

                SharedPreferences.Editor editor = Main.preferences.edit();
                editor.putInt("currentFilter", currentFilter);
                editor.apply();
                Main.trackScreen("My Shows Tab | Tracked Shows", getActivity());

            }
        });
        notTrackedButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                currentFilter = 2;
                reparseData(tempPeriods);

                SharedPreferences.Editor editor = Main.preferences.edit();
                editor.putInt("currentFilter", currentFilter);
                editor.apply();
                Main.trackScreen("My Shows Tab | Not Tracked Shows", getActivity());

            }
        });

        searchView = (SearchView) getView().findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);



//tooltips
        final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.activity_main_tooltipRelativeLayout);
        // calendarDays (default 99) goes into both the watchlist and the search request URLs.
        Main.calendarDays = Main.preferences.getInt("calendarDays", 99);
        Main.tip1 = Main.preferences.getInt("tip1", 0);
        // The first-run tooltip appears only while the saved "tip1" value is 0.
        if(Main.tip1 == 0) {
            toolTipRelativeLayout.showToolTipForView(
                    new ToolTip()
                            .withText("Start by searching for the shows you watch, or go to more/settings to use your existing next-episode.net account\n\nTap on these tooltips to make them go away.")
                            .withColor(ContextCompat.getColor(getContext(), R.color.highlightColor2))
                            .withId(1)
                            .withShadow(false)
                            .withAnimationType(102), getView().findViewById(R.id.RelativeLayout01)
            );
        }


        //search text
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate!=null) {
            searchPlate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background2));
        }
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(searchTextId);
        searchText.setPadding(0, 0, 0, 0);
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        // Gaining focus reveals the cancel button so the user can leave search mode; losing focus
        // does not hide it.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View search, boolean focused) {
                if(focused) {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        });


        // Returns to the watchlist: clears the query, cancels an unfinished load or search so its
        // result cannot replace the new one, and starts a fresh load. refresh() and the idle
        // timer reuse this path through performClick().
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        cancelButton.setVisibility(View.GONE);
                        searchView.setQuery("", false);

                        if(!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                            loadDataTask.cancel(true);
                        if(!searchDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                            searchDataTask.cancel(true);

                        searchView.clearFocus();
                        loadDataTask = new LoadDataTask();
                        loadDataTask.execute();
                        resetTimer();

                        // When the fragment is detached there is no activity to ask for the input
                        // method service, so hiding the keyboard is skipped.
                        if(getActivity()!=null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        }

                    }
                }
        );

        Button probutton = (Button) getView().findViewById(R.id.probutton);
        probutton.setOnClickListener(new Button.OnClickListener() {

                                         public void onClick(View v) {
                                             Main.showProTeaser(v.getContext());
                                         }
                                     }
        );

        checkProButton();

        // Created on the main thread, so the handler posts back to it; the runnable reports the
        // last query and its result count.
        this.handler = new Handler();
        this.runnable = new Runnable() {
            @Override
            public void run() {
                Main.trackSearch(currentQuery, "quick search", currentSeriesListSize, getActivity());
            }
        };

    }

    /**
     * A submitted query always starts a new search, whatever its length, with the progress bar
     * shown. Returning false lets the SearchView also take its default submit action.
     */
    public boolean onQueryTextSubmit(String query) {
        if(!searchDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
            searchDataTask.cancel(true);
        searchingfrombutton=true;
        searchDataTask = new SearchDataTask();
        searchDataTask.execute(query);
        resetTimer();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return false;
    }

    /**
     * Only queries of three or more characters search: "ab" does nothing, "abc" cancels any
     * running search and starts a new one. Shorter text, including the empty string set by
     * setQuery("") during rebuilds, leaves the current list as it is.
     */
    public boolean onQueryTextChange(String query) {

        if(query.length()>2) {
            if(!searchDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                searchDataTask.cancel(true);
            searchingfrombutton=false;
            searchDataTask = new SearchDataTask();
            searchDataTask.execute(query);
            resetTimer();

        }


        return false;
    }

    /**
     * Closing the search view empties the list and reloads the watchlist, restarting the idle
     * mark. Returning false keeps the SearchView's default close behaviour.
     */
    public boolean onClose() {



        myShowsVideoAdapter.removeAll();
        new LoadDataTask().execute();
        resetTimer();

        return false;
    }

    /**
     * checkTimerForReload may reload on its own and clears needsRefresh afterwards, so the second
     * branch only runs when another caller has set needsRefresh and the watchlist is showing.
     */
    @Override
    public void refresh() {
        checkTimerForReload();
        checkProButton();
        if(needsRefresh && cancelButton.getVisibility()==View.INVISIBLE) {
            cancelButton.performClick();
            needsRefresh = false;
        }
    }




    /**
     * Shows the empty-watchlist row when the layout contains it.
     */
    public void showNoResultsRow() {
        LinearLayout row = (LinearLayout) getView().findViewById(R.id.noResults);
        if (row != null) {
            row.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks for a view first, so it can run before the view exists or after it is gone.
     */
    private void hideNoResultsRow() {
        if(getView()!=null) {
            LinearLayout row = (LinearLayout) getView().findViewById(R.id.noResults);
            if (row != null) {
                row.setVisibility(View.GONE);
            }
        }
    }

    private void showNoSearchResultsRow() {
        LinearLayout row = (LinearLayout) getView().findViewById(R.id.noSearchResults);
        if (row != null) {
            row.setVisibility(View.VISIBLE);
        }
    }

    private void hideNoSearchResultsRow() {
        if(getView()!=null) {
            LinearLayout row = (LinearLayout) getView().findViewById(R.id.noSearchResults);
            if (row != null) {
                row.setVisibility(View.GONE);
            }
        }
    }


    private boolean GLOBALshouldshowfilter = false;
    private int currentFilter = 0;

    /**
     * Rebuilds the watchlist from cached periods using the current filter, without a request. The
     * UI is reset before the null checks, so a null periods, a detached fragment or a missing view
     * leaves an empty list.
     */
    protected void reparseData(Periods periods) {
        this.tempPeriods = periods;
        searchView.setQuery("", false);
        // INVISIBLE marks watchlist mode, which both checkTimerForReload and refresh test before
        // reloading.
        cancelButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        myShowsVideoAdapter.removeAll();
        myShowsVideoAdapter.setWithHeader(true);

        if (getActivity() == null) {
            return;
        }

        if (periods == null) {
            return;
        }



        if(getView()==null)
            return;

        if (periods.getDatePeriods().isEmpty()) {
            showNoResultsRow();
            setListAdapter(myShowsVideoAdapter);
        } else {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            for (DatePeriod datePeriod : periods.getDatePeriods()) {

                MyShowsRowAdapter adapter = new MyShowsRowAdapter(inflater, this, myShowsVideoAdapter, this);

                int counting=0;

                for (Episode video : datePeriod.getEpisodes()) {

                    // Filter 1 drops episodes whose nottracking value is set, filter 2 drops those
                    // without one, and filter 0 keeps all. For example, a period of 5 episodes
                    // with 2 untracked shows "Name (3)" under filter 1 and "Name (2)" under filter
                    // 2.
                    if ((currentFilter == 1 && video.getNottracking() != null) ||
                            (currentFilter == 2 && video.getNottracking() == null))
                    {
                        counting++;
                        continue;
                    }
                    adapter.addItem(video);
                }

                // A period whose episodes are all filtered out gets no section, not an empty
                // header.
                if(datePeriod.getEpisodes().size()-counting !=0 ) {
                    myShowsVideoAdapter.addSection(datePeriod.getDateName() + " (" + (datePeriod.getEpisodes().size()-counting) + ")", adapter);
                }

            }
            setListAdapter(myShowsVideoAdapter);


            Log.i("myshows upgrade notification", "v postexecute sme");

            Log.i("myshows upgrade notification", "maintobe e" + Main.tabtobe);


            // The teaser flag is cleared after one display, so later rebuilds do not show it
            // again.
            if (Main.shouldShowTeaser) {

                Main.showProTeaser(getActivity());
                Main.shouldShowTeaser=false;
                Main.trackEvent("Forced Pro Upgrade Window", "From My Shows Tab", "", getActivity());

            }

            if (getActivity()!=null) {
                // The what's-new dialog appears only when action-bar navigation index 2 is
                // selected.
                if (getActivity().getActionBar().getSelectedNavigationIndex() == 2) {

                    Main.showWhatsNew(getActivity());
                }
            }


        }



    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Checks the tier and the idle reload before super.onResume, then updates the pro button and
     * handles any pending teaser or launch request.
     */
    public void onResume() {

        if (getActivity()!=null)
        {
            Main.tierCheck(getActivity());


        }
        checkTimerForReload();
        super.onResume();
        checkProButton();

        // The flag is cleared before the teaser is queued, so the teaser is queued once, not on
        // every resume.
        if (Main.shouldshowproteaser) {
            Main.shouldshowproteaser= false;

            Log.i("ot tuka idva bugavoto! tuka puk e proverkata", "");

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.i("ot tuka idva bugavoto! myshowslist", "");
                    Main.showProTeaser(getActivity());
                }
            });

        }

       // Opens details for a pending show id only when the target tab is 2, then zeroes the id so
       // it opens once. The first visible row is passed along and may be null when the list is
       // empty.
       if (Main.LaunchWithId !=0) {
           if (Main.tabtobe == 2) {
               Log.i("Main.LaunchWithId", Integer.toString(Main.LaunchWithId));

               DetailsLoader loadDetailsTask = new DetailsLoader(this, listView.getChildAt(0));
               loadDetailsTask.execute(Main.LaunchWithId);
               Main.LaunchWithId = 0;
           }
        }

    }

    /**
     * Runs one search. It keeps the query so the error dialog's Retry can repeat it.
     */
    private class SearchDataTask extends AsyncTask<String, String, ArrayList<Episode>> {

        private String query;

        /**
         * Runs on the main thread as soon as execute() is called: it switches the UI to search
         * mode by hiding the filter bar, showing cancel and emptying the list.
         */
        protected void onPreExecute() {
            if(searchingfrombutton) {
                progressBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }
            getView().findViewById(R.id.segmented).setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            myShowsVideoAdapter.removeAll();
            hideNoResultsRow();
            hideNoSearchResultsRow();
        }

        @Override
        protected void onPostExecute(ArrayList<Episode> series) {
            if (getActivity() == null) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            if (series == null) {
                showNetworkError(getActivity());
            } else if (series.size() == 0) {
                showNoSearchResultsRow();
                myShowsVideoAdapter.notifyDataSetChanged();
            } else {
                hideNoSearchResultsRow();
                myShowsVideoAdapter.setWithHeader(false);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                MyShowsRowAdapter adapter = new MyShowsRowAdapter(inflater, MyShowsList.this, myShowsVideoAdapter, MyShowsList.this);

                for (Episode video : series) {
                    adapter.addItem(video);
                }

                // The section title is empty because setWithHeader(false) was applied above.
                myShowsVideoAdapter.addSection("", adapter);
                setListAdapter(myShowsVideoAdapter);
            }
        }

        @Override
        protected ArrayList<Episode> doInBackground(String... arguments) {
            this.query = arguments[0];

            try {
                return loadData(query);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Builds the search URL from user and settings values in Main plus the URL-encoded query,
         * reads the whole response into one string and parses it with AddShowXmlHandler.
         */
        private ArrayList<Episode> loadData(String q) throws ParserConfigurationException, SAXException, IOException {
            if (!isOnline()) {

                return null;
            }
            String encodeQuery = URLEncoder.encode(q);

            URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=search&user_id="+Main.user_id+"&hash_key="+Main.hash_key+"&time=7200&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays="+Main.calendarDays+"&query=" + encodeQuery);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            AddShowXmlHandler addShowXmlHandler = new AddShowXmlHandler();
            xr.setContentHandler(addShowXmlHandler);


            String doc = "";
            // Lines are joined without separators, and the full body is held in memory before
            // parsing starts.
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            while ((line = in.readLine()) != null) {
                doc = doc + line;

            }
            in.close();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(doc));
            is.setEncoding("iso-8859-1");
            xr.parse(is);
            ArrayList<Episode> series_list = addShowXmlHandler.getEpisodes();
            currentSeriesListSize = series_list.size();
            currentQuery = q;
            // Debounce example: searches that complete at 0 s and 1.0 s leave one pending report,
            // which fires at 2.5 s with the second query.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1500);
            return series_list;


        }

        /**
         * Unlike the watchlist's error dialog, this one has no global guard, so each failed search
         * shows its own dialog.
         */
        public void showNetworkError(final Context context) {
            if (context == null) {
                return;
            }




            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attention")
                    .setMessage(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Retry starts a new task with the saved query and restarts
                                    // the idle mark.
                                    new SearchDataTask()
                                            .execute(query);
                                    resetTimer();
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });

            final AlertDialog alertdialog = builder.create();

            alertdialog.setTitle("Attention");

                alertdialog.show();



        }
    }

    private class LoadDataTask extends AsyncTask<String, String, Periods> {



        /**
         * Hides the list behind the progress bar and clears both empty-result rows until the load
         * finishes.
         */
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);

            hideNoResultsRow();
            hideNoSearchResultsRow();

        }

        @Override
        protected void onPostExecute(Periods periods) {
            // Stored even when null, so the filter buttons show an empty list after a failed load
            // instead of stale data.
            MyShowsList.this.tempPeriods = periods;

            searchView.setQuery("", false);
            cancelButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            myShowsVideoAdapter.removeAll();
            myShowsVideoAdapter.setWithHeader(true);

            if (getActivity() == null) {
                return;
            }


            // Null means offline, a detached activity or an exception in loadData.
            if (periods == null) {


                showNetworkError(getActivity());

            } else {

if(getView()==null)
                return;


                if (periods.getDatePeriods().isEmpty()) {



                    showNoResultsRow();
                    setListAdapter(myShowsVideoAdapter);

                } else {
                    // Reset before the scan so a reload without untracked episodes hides the
                    // filter bar again.
                    GLOBALshouldshowfilter=false;
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    // set when any period holds an untracked episode
                    boolean showfilter=false;
                    // This first pass covers all periods, so the branch below takes the same path
                    // for every period.
                    for (DatePeriod datePeriod : periods.getDatePeriods()) {
                        for (Episode video : datePeriod.getEpisodes()) {
                            showfilter = showfilter || video.getNottracking()!=null;
                        }
                    }
                    for (DatePeriod datePeriod : periods.getDatePeriods()) {
                        MyShowsRowAdapter adapter = new MyShowsRowAdapter(inflater, MyShowsList.this, myShowsVideoAdapter, MyShowsList.this);
                        // checkadapter collects every episode regardless of the filter; it is used
                        // when the filter bar is hidden.
                        MyShowsRowAdapter checkadapter = new MyShowsRowAdapter(inflater, MyShowsList.this, myShowsVideoAdapter, MyShowsList.this);

                        int counting=0;

                        for (Episode video : datePeriod.getEpisodes()) {
Log.v("zavozavo", "4");
                            if (video.getNottracking()!=null) {
                                GLOBALshouldshowfilter=true;
                                Log.v("zavozavo", "5");
                            }

                            checkadapter.addItem(video);

                            // Same filter rule as in reparseData; counting tracks the dropped
                            // episodes for the section title.
                            if ((currentFilter == 1 && video.getNottracking() != null) ||
                                    (currentFilter == 2 && video.getNottracking() == null))
                            {
                                counting++;
                                continue;
                            }
                            adapter.addItem(video);
                        }

                        // With no not-tracked episode in any period the filter bar is hidden, so
                        // the else branch forces the filter to "all", saves it and adds every
                        // period in full.
                        if(showfilter) {
                            if(datePeriod.getEpisodes().size()-counting !=0 ) {

                                myShowsVideoAdapter.addSection(datePeriod.getDateName() + " (" + (datePeriod.getEpisodes().size()-counting) + ")", adapter);
                            }

                        } else {
                            //set "all" to on - and save
                            currentFilter = 0;
                            SharedPreferences.Editor editor = Main.preferences.edit();
                            editor.putInt("currentFilter", 0);
                            editor.apply();
                            editor.commit();
                            myShowsVideoAdapter.addSection(datePeriod.getDateName() + " (" + datePeriod.getEpisodes().size() + ")", checkadapter);


                            ((SegmentedGroup) getView().findViewById(R.id.segmented)).check(R.id.all);

                        }

                    }
                    setListAdapter(myShowsVideoAdapter);

                    Log.i("myshows upgrade notification", "v postexecute sme");

                    Log.i("myshows upgrade notification", "maintobe e" + Main.tabtobe);



                    // The teaser flag comes from the upgrade notice parsed in loadData on the
                    // worker thread.
                    if (Main.shouldShowTeaser) {

                        Main.showProTeaser(getActivity());
                        Main.shouldShowTeaser = false;

                    }



                    if (getActivity() != null) {
                        if (getActivity().getActionBar().getSelectedNavigationIndex() == 2) {

                            Main.showWhatsNew(getActivity());

                        }
                    }
                    Log.v("zavozavo", "1");
                    if (Main.preferences.getBoolean("isPremium", false)) {
                        Log.v("zavozavo", "6");
                    }


                    // Here the bar depends only on whether an untracked episode was found;
                    // onActivityCreated and checkProButton also require tier 3 or premium.
                    if (GLOBALshouldshowfilter) {
                        if (Main.tier != 3) {
                            if (Main.preferences.getBoolean("isPremium", false)== false) {

                            }

                        }
                        getView().findViewById(R.id.segmented).setVisibility(View.VISIBLE);
                        Log.v("zavozavo", "2");
                    } else {
                        getView().findViewById(R.id.segmented).setVisibility(View.GONE);
                        Log.v("zavozavo", "3");

                    }


                }}


        }

        @Override
        protected Periods doInBackground(String... arguments) {
            try {
                return loadData();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }




        /**
         * Fetches the watchlist for the current tab and tier, parses it with MyShowsXmlHandler and
         * applies its side flags before returning the periods.
         */
        private Periods loadData() throws ParserConfigurationException, SAXException, IOException {
            if (!isOnline()) {

                return null;
            }



            // Read once: this runs on the worker thread, where the fragment may detach meanwhile.
            final Activity activity = getActivity();
            if (activity == null) {
                return null;
            }

            URL url;

            url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=watchlist&user_id="+Main.user_id+"&hash_key="+Main.hash_key+"&time=7200&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays="+Main.calendarDays+"&currentTab="+ activity.getActionBar().getSelectedNavigationIndex() + "&tier=" + Main.tier);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            MyShowsXmlHandler myShowsXmlHandler = new MyShowsXmlHandler();
            xr.setContentHandler(myShowsXmlHandler);
            String doc = "";
            String line;
            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            while ((line = in.readLine()) != null) {
                doc = doc + line;
            }
            in.close();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(doc));
            xr.parse(is);





            final Periods periods = myShowsXmlHandler.getPeriods();
            // Only sets the flag here; the teaser is shown later in onPostExecute on the main
            // thread.
            if (myShowsXmlHandler.getUpgradeNotification()) {
                Main.shouldShowTeaser = true;

            }

            if (myShowsXmlHandler.getEmailNotification()) {

                // The dialogs must run on the main thread, so they are posted from this worker
                // thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Main.showEmailWindow(getActivity());
                    }
                });
            }
            if (myShowsXmlHandler.hasHostMessage()) {
                final String message = myShowsXmlHandler.getHostMessage();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Main.showHostMessage(getActivity(), message);
                        }
                    });
            }

            // Passes the premium value from the response on to Main on each successful load.
            Main.setIsPremium(myShowsXmlHandler.isPremium());


            return periods;
        }

        /**
         * Main.globalNetworkAlert allows only one load-error dialog at a time; both buttons clear
         * it so a later failure can show a new dialog.
         */
        public void showNetworkError(final Context context) {
            if (context == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attention")
                    .setMessage(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    new LoadDataTask()
                                            .execute();
                                    // Retry clears the guard and starts a fresh load; it does not
                                    // replace the loadDataTask field.
                                    Main.globalNetworkAlert = false;
                                    resetTimer();
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    Main.globalNetworkAlert = false;
                                    dialog.cancel();
                                }
                            });

            final AlertDialog alertdialog = builder.create();

            alertdialog.setTitle("Attention");

            if (Main.globalNetworkAlert == false) {
                alertdialog.show();
                Main.globalNetworkAlert = true;
            }


        }
    }


    /**
     * Stores the current time in seconds as the last reload mark.
     */
    private void resetTimer() {
        Calendar now = Calendar.getInstance();
        // Integer division drops the milliseconds, e.g. 12,345,678 ms becomes 12,345 s.
        timeSinceReload = now.getTimeInMillis() / 1000;
    }

    /**
     * Reloads when the gap since the last mark exceeds Main.timeIdleBeforeRefresh and the
     * watchlist is showing. Marked at 10 and checked at 50, the gap is 40 seconds.
     */
    private void checkTimerForReload() {
        Calendar now = Calendar.getInstance();
        Long timeSinceReloadTemp = now.getTimeInMillis() / 1000;
        // The test is strict: a gap exactly equal to the limit does not reload.
        if (timeSinceReloadTemp-timeSinceReload > Main.timeIdleBeforeRefresh && cancelButton.getVisibility()==View.INVISIBLE) {
            // performClick runs the cancel listener synchronously, so the flag is true only for
            // the duration of that reload.
            needsRefresh = true;
            cancelButton.performClick();
            needsRefresh = false;
            resetTimer();

        }
    }

    /**
     * For tier 3 or a saved premium flag it hides the pro button and, when untracked episodes
     * exist, shows the filter bar; otherwise it changes nothing.
     */
    public void checkProButton() {

        if(Main.tier == 3) {
            if(getView()!=null) {
                ((Button) getView().findViewById(R.id.probutton)).setVisibility(View.GONE);
                if (GLOBALshouldshowfilter) {
                    ((SegmentedGroup) getView().findViewById(R.id.segmented)).setVisibility(View.VISIBLE);
                }
            }
        } else if (Main.preferences.getBoolean("isPremium", false)) {
            if(getView()!=null) {
                ((Button) getView().findViewById(R.id.probutton)).setVisibility(View.GONE);
                if (GLOBALshouldshowfilter) {
                    ((SegmentedGroup) getView().findViewById(R.id.segmented)).setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED, e.g. Wi-Fi down but mobile data up.
     * With no activity attached it also returns true.
     */
    public boolean isOnline() {
        final Activity activity = getActivity();
        if (activity == null) {
            return true;
        }
        final ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        if (networkInfo != null) {
            for (int i = 0; i < networkInfo.length; i++) {
                if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
