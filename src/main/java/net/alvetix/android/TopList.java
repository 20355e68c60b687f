/*
 * Shows a list of TV shows fetched as XML from a web service, for one of six list kinds chosen by
 * the fragment's arguments, with optional period and genre rows of radio buttons that narrow the
 * query. Every filter click and every reload follows the same steps: cancel any unfinished
 * LoadDataTask, start a new one with currentPeriod, currentGenre and currentExcludeMyShows, then
 * reset the reload timer. LoadDataTask builds the request for the current ShowType in the
 * background, parses the response with TopXmlHandler, and on the UI thread puts the episodes into
 * a TopRowAdapter inside the shared SectionedAdapter. refresh() and onResume() reload once the
 * seconds stored by resetTimer are older than Main.timeIdleBeforeRefresh, or when the static
 * needsRefresh flag is set; both need onActivityCreated to have already created the task, adapter
 * and timer.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.TopXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TopList extends ListFragment implements Refreshable {

    /**
     * Read from the "type" argument; it picks the service queried, which filter rows stay visible
     * and what the period buttons say.
     */
    public enum ShowType {
        HOT, TRENDING, UPCOMING, CREATORS, CREATORS_LIST, RECOMMENDED
    }

    LightingColorFilter filterGreen = new LightingColorFilter(0x2E6289, 0x2E6289);
    PorterDuffColorFilter filterBlack = new PorterDuffColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);


    private ListView listView;
    /**
     * Created once and reused; each finished load replaces its single section, so it is the only
     * adapter ever set on the list.
     */
    private SectionedAdapter videoAdapter;
    private LinearLayout progressBar;
    /**
     * The hide overlay shown on the last long-pressed row, or null; kept so the next long press
     * can hide it first, leaving at most one overlay visible.
     */
    private FrameLayout hiddenLayout;
    private ShowType showType;
    private String creator_id;
    private String creator_name;
    /**
     * Row view marked selected while a details load runs; the next finished list load clears its
     * selected state.
     */
    private View selectedView;

    /**
     * Static, so one flag serves every TopList instance; refresh() reloads only while it is true
     * and sets it back to false after starting the load.
     */
    public static boolean needsRefresh = false;
    /**
     * Whole seconds since the epoch at the last load start; null until resetTimer first runs.
     */
    private Long timeSinceReload;

    /**
     * Defaults match the buttons disabled below: period 2 is aYearButton and genre 6 is allBtn. No
     * line in this class changes currentExcludeMyShows, so every request sends it as 1.
     */
    private int currentPeriod = 2;
    private int currentGenre = 6;
    private int currentExcludeMyShows = 1;

    /**
     * The latest load. An AsyncTask instance can execute only once, so each reload creates a new
     * one here after cancelling the old one.
     */
    private LoadDataTask loadDataTask;


    public TopList() {
        hiddenLayout = null;
    }

    public void setSelectedView(View view) {
        this.selectedView = view;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.top_list_view, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle params = getArguments();
        // The arguments must carry "type", or later equals() calls on showType throw. creator_id
        // and creator_name are cast to String and used only by CREATORS_LIST.
        showType = (ShowType) params.getSerializable("type");
        creator_id = (String) params.getSerializable("creator_id");
        creator_name = (String) params.getSerializable("creator_name");

        listView = getListView();
        progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);

        loadDataTask = new LoadDataTask();

        // UPCOMING relabels the period buttons as seasons and starts on value 1, the "1st Season"
        // button, and its genre row as orderings, starting on value 1, "By Anticipation".
        if (showType == ShowType.UPCOMING) {
            currentPeriod = 1;
            currentGenre = 1;
        }

        // The load starts before videoAdapter is assigned a few lines down. This works because
        // onPostExecute is posted to the main thread, which is busy running this method, so the
        // adapter exists before the result arrives.
        loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

        resetTimer();

        LayoutInflater mInflater = getActivity().getLayoutInflater();
        videoAdapter = new SectionedAdapter(mInflater, false);

        final LinearLayout periodLayout = (LinearLayout) getView().findViewById(R.id.PeriodLayout);
        final LinearLayout genresLayout = (LinearLayout) getView().findViewById(R.id.RelativeLayout115);
        final RelativeLayout creatorLayout = (RelativeLayout) getView().findViewById(R.id.creatorTitle);

        // RECOMMENDED keeps only the genre row, CREATORS and CREATORS_LIST hide both rows, and the
        // creator title bar shows only for CREATORS_LIST.
        if (showType.equals(ShowType.RECOMMENDED)) {
            periodLayout.setVisibility(View.GONE);
        }
        if (showType.equals(ShowType.CREATORS)) {
            periodLayout.setVisibility(View.GONE);
            genresLayout.setVisibility(View.GONE);
        }
        if (showType.equals(ShowType.CREATORS_LIST)) {
            periodLayout.setVisibility(View.GONE);
            genresLayout.setVisibility(View.GONE);

            TextView creatorTitleText = (TextView) getView().findViewById(R.id.creatorTitleText);
            creatorTitleText.setText("Shows created by " + creator_name);

        } else {
            creatorLayout.setVisibility(View.GONE);
        }

        if (Main.tip4 == 0) {
            ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.activity_main_tooltipRelativeLayout);
            ToolTip toolTip = new ToolTip()
                    .withText("Tap and hold on a show to hide it from those lists. You can later restore those from your settings.")
                    .withColor(ContextCompat.getColor(getContext(), R.color.highlightColor2))
                    .withId(4)
                    .withShadow(false)
                    .withAnimationType(102);
            toolTipRelativeLayout.showToolTipForView(toolTip, getView().findViewById(R.id.RelativeLayout01));
        }

        RadioButton twoYearsBtn = (RadioButton) getView().findViewById(R.id.Btn2Years);
        final RadioButton aYearButton = (RadioButton) getView().findViewById(R.id.BtnAYear);
        final RadioButton sixMonthsButton = (RadioButton) getView().findViewById(R.id.Btn6Months);
        final RadioButton threeMonthsButton = (RadioButton) getView().findViewById(R.id.Btn3Months);

        // TRENDING reuses the period buttons with its own labels and hides the fourth, so its
        // periods can only be 1, 2 or 3.
        if (showType.equals(ShowType.TRENDING)) {
            twoYearsBtn.setText("Last Week");
            aYearButton.setText("Last Month");
            sixMonthsButton.setText("All Time");
            threeMonthsButton.setVisibility(View.GONE);
        }

        getView().findViewById(R.id.Btn2Years).getBackground();
        getView().findViewById(R.id.BtnAYear).getBackground();
        getView().findViewById(R.id.Btn6Months).getBackground();
        getView().findViewById(R.id.Btn3Months).getBackground();

        // A long press reveals the row's hide_layout and returns true so the press is consumed.
        // For CREATORS_LIST it returns false, so no overlay appears there.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {

                if (!showType.equals(ShowType.CREATORS_LIST)) {
                    if (hiddenLayout != null)
                        hiddenLayout.setVisibility(View.GONE);

                    v.findViewById(R.id.hide_layout).setVisibility(View.VISIBLE);
                    hiddenLayout = (FrameLayout) v.findViewById(R.id.hide_layout);
                    return true;
                }
                return false;
            }

        });
        // A disabled button marks the current choice in each row; disabling aYearButton marks the
        // default period 2. The isEnabled() checks in the handlers ignore clicks on the button
        // that is already chosen.
        aYearButton.setEnabled(false);
        // Each period handler disables its own button, enables the others, sets currentPeriod and
        // reloads. Values: twoYearsBtn 1, aYearButton 2, sixMonthsButton 3, threeMonthsButton 4.
        // For example, a click on sixMonthsButton sends period 3 with the current genre.
        twoYearsBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (twoYearsBtn.isEnabled()) {
                    aYearButton.setEnabled(true);
                    twoYearsBtn.setEnabled(false);
                    sixMonthsButton.setEnabled(true);
                    threeMonthsButton.setEnabled(true);

                    currentPeriod = 1;

                    // The old task is cancelled with cancel(true). A cancelled AsyncTask does not
                    // run onPostExecute, so a slower earlier request cannot overwrite the list
                    // that the new filter produces.
                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });

        // Sets period 2, the same value the fragment starts with.
        aYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aYearButton.isEnabled()) {
                    threeMonthsButton.setEnabled(true);
                    twoYearsBtn.setEnabled(true);
                    aYearButton.setEnabled(false);
                    sixMonthsButton.setEnabled(true);

                    currentPeriod = 2;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });

        sixMonthsButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (sixMonthsButton.isEnabled()) {
                    twoYearsBtn.setEnabled(true);
                    sixMonthsButton.setEnabled(false);
                    aYearButton.setEnabled(true);
                    threeMonthsButton.setEnabled(true);

                    currentPeriod = 3;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });

        // Sets period 4. This button is hidden for TRENDING and UPCOMING, so only the other list
        // kinds can send that value.
        threeMonthsButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (threeMonthsButton.isEnabled()) {
                    twoYearsBtn.setEnabled(true);
                    threeMonthsButton.setEnabled(false);
                    sixMonthsButton.setEnabled(true);

                    twoYearsBtn.refreshDrawableState();
                    aYearButton.setEnabled(true);

                    currentPeriod = 4;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });


        // For UPCOMING the first button is the checked one, matching the currentPeriod of 1 set
        // before the first load. aYearButton is enabled again because the default above had
        // disabled it.
        if (showType.equals(ShowType.UPCOMING)) {
            twoYearsBtn.setText("1st Season");
            aYearButton.setText("2nd Season");
            sixMonthsButton.setText("Any Season");
            twoYearsBtn.setChecked(true);
            aYearButton.setEnabled(true);
            threeMonthsButton.setVisibility(View.GONE);
        }

        final RadioButton allBtn = (RadioButton) getView().findViewById(R.id.BtnAll);
        final RadioButton comedyBtn = (RadioButton) getView().findViewById(R.id.BtnComedy);
        final RadioButton dramaBtn = (RadioButton) getView().findViewById(R.id.BtnDrama);
        final RadioButton sciFiBtn = (RadioButton) getView().findViewById(R.id.BtnSciFi);
        final RadioButton animationBtn = (RadioButton) getView().findViewById(R.id.BtnAnimation);


        // On small devices allBtn gets weight 1 so it shares the row width with the other genre
        // buttons.
        if (Main.isSmallDevice()) {
            LinearLayout.LayoutParams allParams = (LinearLayout.LayoutParams) allBtn.getLayoutParams();
            allParams.weight = 1.0f;
            allBtn.setLayoutParams(allParams);
        }

        final RadioButton realityBtn = (RadioButton) getView().findViewById(R.id.BtnReality);

        getView().findViewById(R.id.BtnAll).getBackground();
        getView().findViewById(R.id.BtnComedy).getBackground();
        getView().findViewById(R.id.BtnDrama).getBackground();
        getView().findViewById(R.id.BtnSciFi).getBackground();
        getView().findViewById(R.id.BtnAnimation).getBackground();
        getView().findViewById(R.id.BtnReality).getBackground();


        // Disabling allBtn marks the default genre 6 as chosen. The other genre buttons are
        // enabled explicitly below.
        allBtn.setEnabled(false);

        // The genre handlers follow the same pattern as the period handlers and send: allBtn 6,
        // comedyBtn 1, dramaBtn 2, sciFiBtn 14, animationBtn 65, realityBtn 61. The period is
        // kept, so choosing dramaBtn after sixMonthsButton requests period 3 with genre 2.
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allBtn.isEnabled()) {
                    allBtn.setEnabled(false);
                    comedyBtn.setEnabled(true);
                    dramaBtn.setEnabled(true);
                    sciFiBtn.setEnabled(true);
                    animationBtn.setEnabled(true);
                    realityBtn.setEnabled(true);

                    currentGenre = 6;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });


        comedyBtn.setEnabled(true);
        comedyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comedyBtn.isEnabled()) {
                    comedyBtn.setEnabled(false);
                    allBtn.setEnabled(true);
                    dramaBtn.setEnabled(true);
                    sciFiBtn.setEnabled(true);
                    animationBtn.setEnabled(true);
                    realityBtn.setEnabled(true);

                    currentGenre = 1;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });

        dramaBtn.setEnabled(true);
        dramaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dramaBtn.isEnabled()) {
                    dramaBtn.setEnabled(false);
                    allBtn.setEnabled(true);
                    comedyBtn.setEnabled(true);
                    sciFiBtn.setEnabled(true);
                    animationBtn.setEnabled(true);
                    realityBtn.setEnabled(true);

                    currentGenre = 2;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });

        sciFiBtn.setEnabled(true);

        sciFiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sciFiBtn.isEnabled()) {
                    sciFiBtn.setEnabled(false);
                    allBtn.setEnabled(true);
                    comedyBtn.setEnabled(true);
                    dramaBtn.setEnabled(true);
                    animationBtn.setEnabled(true);
                    realityBtn.setEnabled(true);

                    currentGenre = 14;

                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });
        animationBtn.setEnabled(true);

        animationBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (animationBtn.isEnabled()) {
                    animationBtn.setEnabled(false);
                    allBtn.setEnabled(true);
                    comedyBtn.setEnabled(true);
                    dramaBtn.setEnabled(true);
                    sciFiBtn.setEnabled(true);
                    realityBtn.setEnabled(true);

                    currentGenre = 65;
                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });

        realityBtn.setEnabled(true);
        realityBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (realityBtn.isEnabled()) {
                    realityBtn.setEnabled(false);
                    allBtn.setEnabled(true);
                    comedyBtn.setEnabled(true);
                    dramaBtn.setEnabled(true);
                    sciFiBtn.setEnabled(true);
                    animationBtn.setEnabled(true);

                    currentGenre = 61;
                    if (! loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                        loadDataTask.cancel(true);

                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

                    resetTimer();
                }
            }
        });
        // UPCOMING keeps two genre-row buttons as orderings. comedyBtn is checked and disabled,
        // matching the currentGenre of 1 sent by the first load, and dramaBtn switches to value 2.
        if (showType.equals(ShowType.UPCOMING)) {
            comedyBtn.setText("By Anticipation");
            comedyBtn.setChecked(true);
            dramaBtn.setText("By Premiere Date");

            dramaBtn.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3.3f));
            comedyBtn.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3.3f));
            allBtn.setVisibility(View.GONE);
            sciFiBtn.setVisibility(View.GONE);
            animationBtn.setVisibility(View.GONE);
            realityBtn.setVisibility(View.GONE);
            comedyBtn.setEnabled(false);
            dramaBtn.setEnabled(true);
            currentPeriod = 1;
        }

    }

    /**
     * Marks the tapped row's item view selected and starts DetailsLoader with the show id of the
     * Episode that the list adapter returns for this position. DetailsLoader receives this
     * fragment and the view.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {


        View view = v.findViewById(R.id.item);
        view.setSelected(true);
        Episode episode = (Episode) getListAdapter().getItem(position);

        DetailsLoader detailsLoader = new DetailsLoader(this, view);
        detailsLoader.execute(Integer.valueOf(episode.getShowId()));
    }

    /**
     * The timer check runs first. If the idle time has passed, it reloads and clears needsRefresh,
     * so the block below is skipped. If the flag is still true, for example because other code set
     * it, the list reloads here instead.
     */
    public void refresh() {
        Log.i("refreshrefreshrefreshrefresh!", "refreshrefreshrefreshrefresh");

        checkTimerForReload();
        if (needsRefresh) {

            // Clears the shown rows at once, so stale results are not visible while the new load
            // runs.
            videoAdapter.removeAll();

            if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                loadDataTask.cancel(true);

            loadDataTask = new LoadDataTask();
            loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

            resetTimer();

            needsRefresh = false;
        }

    }

    /**
     * Runs one query: onPreExecute and onPostExecute run on the UI thread around a background
     * doInBackground. A null result means no network or a failed request or parse, and it leads to
     * the retry dialog.
     */
    private class LoadDataTask extends AsyncTask<Integer, String, ArrayList<Episode>> {

        /**
         * Copies of the query arguments, so the Retry button in showNetworkError can repeat
         * exactly the same request.
         */
        private int period;
        private int genre;
        private int excludeMyShows;

        /**
         * Hides the list behind the progress layout until onPostExecute swaps them back.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }

        /**
         * The selected row is cleared before the detach check, so it is reset even when the result
         * is dropped.
         */
        protected void onPostExecute(final ArrayList<Episode> seriesList) {

            if (selectedView != null)
                selectedView.setSelected(false);

            // If the fragment is no longer attached, there is no view to update, and getView()
            // calls below would fail.
            if (TopList.this.getActivity() == null)
                return;

            final LinearLayout noResultsDiv = (LinearLayout) getView().findViewById(R.id.noResults);
            noResultsDiv.setVisibility(View.GONE);

            progressBar.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            // Null comes from doInBackground or loadData when the device is offline or an
            // exception was caught. The progress and list visibility have already been restored
            // before the dialog appears.
            if (seriesList == null) {
                showNetworkError(getActivity());
                return;
            }

            // Only RECOMMENDED and CREATORS show the no-results panel. The other kinds just show
            // an empty list.
            if (seriesList.size() == 0 && (showType.equals(ShowType.RECOMMENDED) || showType.equals(ShowType.CREATORS))) {
                if (noResultsDiv != null)
                    noResultsDiv.setVisibility(View.VISIBLE);
            }

            LayoutInflater mInflater = TopList.this.getActivity().getLayoutInflater();
            // A fresh row adapter is built per load. It is wired to the list view and filled with
            // the whole result.
            TopRowAdapter listAdapter = new TopRowAdapter(TopList.this.getActivity().getApplicationContext(), mInflater, listView);
            listAdapter.addAll(seriesList);

            // The shared adapter is emptied and gets one unnamed section, so repeated loads never
            // stack sections.
            videoAdapter.removeAll();
            videoAdapter.addSection("", listAdapter);

            setListAdapter(videoAdapter);
        }

        /**
         * Any ParserConfigurationException, SAXException or IOException is printed and turned into
         * null, which onPostExecute reports as a network error.
         */
        protected ArrayList<Episode> doInBackground(Integer... args) {
            this.period = args[0];
            this.genre = args[1];
            this.excludeMyShows = args[2];

            try {
                return loadData(args[0], args[1], args[2]);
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
         * Builds the request from showType and the arguments, reads the whole response into a
         * string, and parses it with TopXmlHandler.
         */
        private ArrayList<Episode> loadData(Integer period, Integer genre, Integer excludeMyShows) throws ParserConfigurationException, SAXException, IOException {

            // An offline device skips the request. When the fragment is detached, isOnline returns
            // true, and the next check returns null anyway.
            if (!isOnline())
                return null;

            if (TopList.this.getActivity() == null)
                return null;

            URL url = null;

            // HOT, TRENDING and UPCOMING send period (c), genre (g), exclude flag (b),
            // Main.onlyActive (a) and the user id. CREATORS and RECOMMENDED send no period or
            // exclude flag. CREATORS_LIST sends only creator_id. Each case also reports a screen
            // name through Main.trackScreen.
            switch (showType) {

                case HOT:
                    url = new URL(Main.ishttps + "://shows-api.example/api/android/v45/services.php?service=hotshows&c=" + period + "&g="
                            + genre + "&b=" + excludeMyShows + "&a=" + Main.onlyActive + "&uid=" + Main.user_id);
                    Main.trackScreen("Top Charts | Hot Shows", TopList.this.getActivity().getBaseContext());
                    break;
                case TRENDING:
                    url = new URL(Main.ishttps + "://shows-api.example/api/android/v45/services.php?service=trending&c=" + period + "&g="
                            + genre + "&b=" + excludeMyShows + "&a=" + Main.onlyActive + "&uid=" + Main.user_id);
                    Main.trackScreen("Top Charts | Trending Shows", TopList.this.getActivity().getBaseContext());
                    break;
                case UPCOMING:
                    url = new URL(Main.ishttps + "://shows-api.example/api/android/v45/services.php?service=upcoming&c=" + period + "&g="
                            + genre + "&b=" + excludeMyShows + "&a=" + Main.onlyActive + "&uid=" + Main.user_id);
                    Main.trackScreen("Top Charts | Upcoming Shows", TopList.this.getActivity().getBaseContext());
                    break;
                case CREATORS:
                    url = new URL(Main.ishttps + "://shows-api.example/api/android/v45/services.php?service=creators&g=" + genre
                            + "&uid=" + Main.user_id + "&a=" + Main.onlyActive);
                    Main.trackScreen("Top Charts | From My Creators", TopList.this.getActivity().getBaseContext());
                    break;
                case CREATORS_LIST:
                    url = new URL(Main.ishttps + "://shows-api.example/api/android/v45/services.php?service=creatorslist&creator_id=" + creator_id);
                    Main.trackScreen("Creators List Screen | " + creator_name, TopList.this.getActivity().getBaseContext());
                    break;
                case RECOMMENDED:
                    url = new URL(Main.ishttps + "://shows-api.example/api/android/v45/services.php?service=recommended&g=" + genre
                            + "&uid=" + Main.user_id + "&a=" + Main.onlyActive);
                    Main.trackScreen("Top Charts | Recommended Shows", TopList.this.getActivity().getBaseContext());
                    break;
            }

            Log.e("URLTO E: ", "" + url);

            // A new SAX parser is built for every load; TopXmlHandler collects the episodes as
            // elements stream past.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            TopXmlHandler handler = new TopXmlHandler();
            xr.setContentHandler(handler);
            // external entities resolve to nothing
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            String content = "";
            BufferedReader input = null;

            // An unreachable host or an HTTP failure throws IOException here, which doInBackground
            // turns into null. The stream is decoded with the platform default charset.
            input = new BufferedReader(new InputStreamReader(url.openStream()));

            String data = "";
            // readLine drops line terminators, so the lines are joined with no separators; the XML
            // is parsed from this single string.
            while ((data = input.readLine()) != null) {
                content += data;
            }
            input.close();
            // The parser reads from the in-memory string rather than the network stream, which is
            // already closed at this point.
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(content));
            xr.parse(is);

            return handler.getEpisodes();
        }

        /**
         * Returns true if any network reports CONNECTED, and false if none does or the list is
         * null.
         */
        public boolean isOnline() {

            // Returning true here does not start a request, because loadData next returns null
            // when the activity is null.
            if (TopList.this.getActivity() == null)
                return true;

            ConnectivityManager cm = (ConnectivityManager) TopList.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
            return false;
        }

        /**
         * The dialog cannot be dismissed by touching outside it, so the user must choose Retry or
         * Cancel. Retry repeats the period, genre and exclude values this task ran with, even if
         * the filter buttons have changed since.
         */
        public void showNetworkError(Context activity) {
            if (activity == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Attention").setMessage(R.string.alert).setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The new task is stored in loadDataTask, so a later filter click cancels it.
                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute(period, genre, excludeMyShows);
                    resetTimer();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Cancel only closes the dialog, leaving whatever list is currently shown.
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle("Attention");
            alert.show();
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The timer check runs before super.onResume(). It relies on onActivityCreated having already
     * set timeSinceReload, loadDataTask and videoAdapter, which the fragment lifecycle does before
     * resuming.
     */
    public void onResume() {
        checkTimerForReload();
        super.onResume();
    }

    /**
     * Stores the current time in seconds. Must run once before any call to checkTimerForReload,
     * whose subtraction would throw on a null timeSinceReload.
     */
    private void resetTimer() {
        // Integer division truncates to whole seconds, so 5,999 ms is stored as 5.
        timeSinceReload = Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Reloads when more seconds than Main.timeIdleBeforeRefresh have passed since the stored
     * time. A reload here clears needsRefresh again, so the refresh() check that follows does not
     * load twice.
     */
    private void checkTimerForReload() {

        // The comparison is strict. With a stored 1000 s, a limit of 300 and a current time of
        // 1300 s, nothing happens; at 1301 s the list reloads.
        if ((Calendar.getInstance().getTimeInMillis() / 1000 - timeSinceReload) > Main.timeIdleBeforeRefresh) {
            needsRefresh = true;
            // Existing rows are removed before the new load, so the list appears empty behind the
            // progress layout until the result arrives.
            videoAdapter.removeAll();

            if (!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
                loadDataTask.cancel(true);

            loadDataTask = new LoadDataTask();
            loadDataTask.execute(currentPeriod, currentGenre, currentExcludeMyShows);

            needsRefresh = false;

            resetTimer();
        }

    }
}
