/*
 * A list fragment that shows episodes to watch. A background task fetches them as XML from a web
 * service, and each episode becomes its own one-row section in a sectioned adapter. The last
 * successful result is kept in memory, so typing in the search box only refilters rows by title
 * and never refetches. Reloads happen when the static needsRefresh flag is set (by the sort menu,
 * for example) or when more than Main.timeIdleBeforeRefresh seconds have passed since the last
 * load. onActivityCreated must run before refresh or onResume, because it creates the adapter, the
 * first load task and the reload timer that those methods use.
 */
package net.alvetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.StuffToWatchXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StuffToWatchList extends ListFragment implements Refreshable, SearchView.OnQueryTextListener, IWatched {

    /**
     * The load currently in flight or last run; each reload replaces it and first cancels it if it
     * has not finished.
     */
    private LoadDataTask loadDataTask;
    private LinearLayout progressBar;
    /**
     * Created once in onActivityCreated and then emptied with removeAll on every rebuild, so the
     * list keeps the same adapter object.
     */
    private SectionedAdapterDiffRows episodesAdapter;
    public SearchView searchView;
    public Button cancelButton;
    private ListView listView;
    /**
     * Static, so it is shared by every instance; refresh reloads only while it is true and clears
     * it afterwards.
     */
    public static boolean needsRefresh;
    private Activity tempActivity;
    private String localTimezone;
    /**
     * Updated on each query change, but the filter in repopulateAdapter reads the
     * "episodes_search_string" preference rather than this field.
     */
    public static String currentSearchString;
    /**
     * Seconds since the epoch at the last load start, set by resetTimer; checkTimerForReload
     * unboxes it, so resetTimer must have run first, as onActivityCreated ensures.
     */
    private Long timeSinceReload;
    /**
     * Holds the whole list from the last successful load; repopulateAdapter applies the search
     * filter to it each time.
     */
    public ArrayList<Episode> episodesFiltered;
    private FrameLayout hiddenLayout = null;

    /**
     * 0 sorts by name, 1 by recency and 2 by recently watched; it is saved under "sortOrder" and
     * sent to the service with each request.
     */
    private int sortOrder = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.stuff_to_watch_list_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Clears the stored search text at start so that repopulateAdapter's filter begins empty,
        // matching the empty search box.
        Editor editor = Main.preferences.edit();
        editor.putString("episodes_search_string", "");
        editor.apply();
        sortOrder = Main.preferences.getInt("sortOrder", 0);
        tempActivity = this.getActivity();
        LayoutInflater vi = getActivity().getLayoutInflater();
        episodesAdapter = new SectionedAdapterDiffRows (vi);
        listView = getListView();
        // Set up search
        searchView = (SearchView) getView().findViewById(R.id.searchbar);
        LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);


            searchLayout.setVisibility(View.VISIBLE);


        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        // Platform-internal views are looked up by resource name; the search plate is styled only
        // if it is found.
        int search_plate_id = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(search_plate_id);
        if (searchPlateView!=null) {
            searchPlateView.setBackgroundColor(ContextCompat.getColor(searchView.getContext(), R.color.background));
        }
        int searchTextId = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchView.findViewById(searchTextId);
        searchText.setPadding(0, 0, 0, 0);
        // The query text is drawn at 15 scaled pixels with no padding.
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        cancelButton = (Button) getView().findViewById(R.id.btnCancel);


        // The cancel button appears when the query field gains focus; only the button's own click
        // hides it again.
        searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus == true)
                {
                    cancelButton.setVisibility(View.VISIBLE);
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelButton.setVisibility(View.GONE);
                // Passing false does not submit the query, but the text change still reaches
                // onQueryTextChange, which stores the empty string and refills the list with every
                // episode.
                searchView.setQuery("", false);
                searchView.clearFocus();
            }
        });



        progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);

        // calendarDays defaults to 99 and is sent as a request parameter; tip3 defaults to 0.
        Main.calendarDays = Main.preferences.getInt("calendarDays", 99);
        Main.tip3 = Main.preferences.getInt("tip3", 0);
        Log.v("azaz3 tip3", " - " + Main.tip3);

        Log.v("azaz3 calendarDays", " - " + Main.calendarDays);

        // The first-use tooltip shows only while the stored tip3 is 0; nothing in this class
        // changes that value.
        if (Main.tip3 == 0) {
            final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.activity_main_tooltipRelativeLayout);
            ToolTip toolTip = new ToolTip()
                    .withText("Episodes from My Shows will appear here.\n\nMark what you already watched so you can see at a glance what new episodes are out.\n\nTap and hold on a row to mark it as watched.\n\nYou can mark single episodes, whole seasons or the entire show at once.")
                    .withColor(ContextCompat.getColor(getContext(), R.color.highlightColor2))
                    .withId(3)
                    .withShadow(false)
                    .withAnimationType(102);

            toolTipRelativeLayout.showToolTipForView(toolTip, getView().findViewById(R.id.RelativeLayout01));

        }


        // First load plus timer start; checkTimerForReload measures idle time from this point.
        loadDataTask = new LoadDataTask();
        loadDataTask.execute();
        resetTimer();




        ImageButton btn = (ImageButton) getView().findViewById(R.id.stwFilters);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                //populate menu items
                popup.getMenuInflater().inflate(R.layout.popup_menu_stw, popup.getMenu());

                // The menu item with id four has its whole title coloured red through a span
                // covering every character.
                MenuItem mi = popup.getMenu().findItem(R.id.four);
                if (mi != null)
                {
                    SpannableString s = new SpannableString(mi.getTitle().toString());
                    s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mi.setTitle(s);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Items are recognised by their title text, ignoring case, so renaming a
                        // title in popup_menu_stw silently disables its branch. Each sort branch
                        // commits the order synchronously and sets needsRefresh before calling
                        // refresh, which makes refresh reload with the new sortOrder.
                        if (item.toString().equalsIgnoreCase("Sort By Name")){
                            sortOrder = 0;
                            Editor editor = Main.preferences.edit();
                            editor.putInt("sortOrder", sortOrder);
                            editor.commit();
                            needsRefresh = true;
                            refresh();
                            Main.trackEvent("Stuff to watch", "Sort by name", "", getActivity());
                        }
                        if (item.toString().equalsIgnoreCase("Sort By Recency")){
                            sortOrder = 1;
                            Editor editor = Main.preferences.edit();
                            editor.putInt("sortOrder", sortOrder);
                            editor.commit();
                            needsRefresh = true;
                            refresh();
                            Main.trackEvent("Stuff to watch", "Sort by recency", "", getActivity());
                        }
                        if (item.toString().equalsIgnoreCase("Sort By Recently Watched")){
                            sortOrder = 2;
                            Editor editor = Main.preferences.edit();
                            editor.putInt("sortOrder", sortOrder);
                            editor.commit();
                            needsRefresh = true;
                            refresh();
                            Main.trackEvent("Stuff to watch", "Sort by recently watched", "", getActivity());
                        }


                        // Hides this list and adds a ManageWatched fragment into R.id.content
                        // through the parent's child manager; the back stack entry lets Back bring
                        // the list back.
                        if (item.toString().equalsIgnoreCase("Manage Watched"))
                        {
                            Main.trackEvent("Stuff to watch", "Manage watched", "", getActivity());
                            ManageWatched mWatchedFragment = new ManageWatched();

                            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                            transaction.hide(StuffToWatchList.this);
                            Log.i ("addtobackstack:", "31");

                            transaction.add(R.id.content, mWatchedFragment).addToBackStack(null);

                            transaction.show(mWatchedFragment);

                            transaction.commit();
                            Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
                        }

                        // Returns true for every item, so each click counts as handled even when
                        // no branch matched.
                        return true;
                    }
                });

                popup.show();


            }
        });

        final Button markWatchedBtn = (Button) getView().findViewById(R.id.MarkWatchedBtn);
        // markAllWatched is static on StuffToWatchRowAdapter, so the label reflects the mode left
        // from before; each click flips the mode and redraws every row.
        markWatchedBtn.setText(StuffToWatchRowAdapter.markAllWatched ? "Done" : "Mark");
        markWatchedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (StuffToWatchRowAdapter.markAllWatched == true){
                    markWatchedBtn.setText("Mark");
                } else {
                    markWatchedBtn.setText("Done");

                }
                StuffToWatchRowAdapter.markAllWatched = !StuffToWatchRowAdapter.markAllWatched;

                StuffToWatchList.this.episodesAdapter.notifyDataSetChanged();
            }
        });

        Button proButton = (Button) getView().findViewById(R.id.probutton);
        proButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Main.showProTeaser(v.getContext());
            }
        });

        // Hides the pro button for users who are already premium.
        checkProButton();
    }

    /**
     * Stores the new text, then rebuilds the sections from the cached list and redraws them.
     * Returning false leaves the SearchView's default handling in place.
     */
    public boolean onQueryTextChange(String newText)
    {
        Log.i("onQueryTextChange", "currentSearchString: #" + currentSearchString + "#");
        Log.i("onQueryTextChange", "newText: #" + newText + "#");

        currentSearchString = newText;
        Editor editor = Main.preferences.edit();
        editor.putString("episodes_search_string",  newText);
        editor.apply();
        repopulateAdapter();
        episodesAdapter.notifyDataSetChanged();
        return false;
    }

    public boolean onQueryTextSubmit(String query)
    {
        return false;
    }


    /**
     * The idle timer is checked first. If it triggers a reload, it also clears needsRefresh, so an
     * explicit request that arrives at the same moment still causes only one load.
     */
    @Override
    public void refresh() {
        checkProButton();

        checkTimerForReload();

        if(needsRefresh) {
            episodesAdapter.removeAll();

            // A cancelled AsyncTask does not get onPostExecute, so the old task cannot fill the
            // adapter after the new one starts.
            if(!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                loadDataTask.cancel(true);
            }
            loadDataTask = new LoadDataTask();
            loadDataTask.execute();
            LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);

                searchLayout.setVisibility(View.VISIBLE);


            resetTimer();
            needsRefresh = false;
        }
    }

    /**
     * Called from the task's completion callback, which can run after the view is gone; hence the
     * null check.
     */
    @Override
    public void showNoResultsRow() {

        if (getView() == null) return;

        LinearLayout noResLayout = (LinearLayout) getView().findViewById(R.id.noResults);
        LinearLayout searchLayout = (LinearLayout) getView().findViewById(R.id.searchLayout);


        if (noResLayout != null) {
            noResLayout.setVisibility(View.VISIBLE);
        }

        if (searchLayout != null) {
            searchLayout.setVisibility(View.GONE);
        }
    }



    /**
     * doInBackground calls loadData on a worker thread. A null result means offline or a failed
     * fetch or parse and leads to the retry dialog; an empty list shows the no-results row.
     */
    private class LoadDataTask extends AsyncTask<String, String, ArrayList<Episode>> {

        @Override
        protected void onPreExecute() {
            // Shows the progress header and hides the list until the result arrives.
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);

            episodesAdapter.removeAll();
            setListAdapter(episodesAdapter);
        }

        @Override
        protected void onPostExecute(ArrayList<Episode> result) {
            progressBar.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            // The result is cloned before the activity checks, so search can still filter it later
            // even if this callback returns early.
            if (result != null) episodesFiltered = (ArrayList<Episode>)result.clone();

            if (getActivity() == null) return;

            if(result == null){
                showNetworkError(getActivity());
                return;
            }

            // activity not ready for population yet
            if (getActivity() == null) return;
            if (getView() == null) return;

            // An earlier empty load may have left the no-results row visible; a non-empty result
            // hides it.
            if(result.size() == 0){
                showNoResultsRow();
                return;

            }else{
                LinearLayout noResLayout = (LinearLayout) getView().findViewById(R.id.noResults);
                if (noResLayout != null) {
                    noResLayout.setVisibility(View.GONE);
                }
            }

            LayoutInflater vi = getActivity().getLayoutInflater();
            // Each episode gets its own row adapter and its own section with an empty header.
            // Variant 1 or 2 passes that value as the row type, and any other variant becomes type
            // 3; for example, variant 5 gives type 3.
            for (int i = 0; i < result.size(); i++) {

                if (result.get(i).getEpisodeVariant() == 1) {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(vi,1, StuffToWatchList.this, episodesAdapter, true,StuffToWatchList.this);
                    rowAdapter.addItem(result.get(i));
                    episodesAdapter.addSection("", rowAdapter);
                }
                else if (result.get(i).getEpisodeVariant() == 2) {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(vi,2, StuffToWatchList.this, episodesAdapter, true,StuffToWatchList.this);
                    rowAdapter.addItem(result.get(i));
                    episodesAdapter.addSection("", rowAdapter);
                }
                else {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(vi,3, StuffToWatchList.this, episodesAdapter, true,StuffToWatchList.this);
                    rowAdapter.addItem(result.get(i));
                    episodesAdapter.addSection("", rowAdapter);
                }

            }

            // Set again after the sections are added so the list picks up the rebuilt content.
            setListAdapter(episodesAdapter);

            // loadData sets this flag when the response asks for an upgrade notice; it is cleared
            // before the teaser shows, so the teaser appears once.
            if (Main.shouldShowTeaser){
                Main.shouldShowTeaser = false;
                Main.showProTeaser(getActivity());
                Main.trackEvent("Forced Pro Upgrade Window","From Episodes Tab", "", getActivity());

            }

            // What's-new is shown only when the action bar's navigation index is 3.
            if (getActivity() != null && getActivity().getActionBar().getSelectedNavigationIndex() == 3){
                Main.showWhatsNew(getActivity());
            }

        }

        @Override
        protected ArrayList<Episode> doInBackground(String... type) {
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

        private ArrayList<Episode> loadData() throws ParserConfigurationException, SAXException, IOException {
            // With no connected network the task returns null, which leads to the retry dialog.
            if (!isOnline()) {

                return null;

            }

            if (getActivity() == null) return null;

            TimeZone tz = Calendar.getInstance().getTimeZone();
            // The current offset from UTC in seconds, with daylight saving applied; for example,
            // UTC+2 gives 7200000 ms, which becomes "7200", and zones west of UTC give negative
            // values.
            localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);
            // The request carries session values from Main, the day range, the selected navigation
            // index as currentTab, and this fragment's sortOrder.
            URL url = new URL(Main.ishttps + "://tvguide.example/api/android/v45/services.php?service=stw&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=" + localTimezone + "&myshows="+Main.myShows + "&offset=" + Main.offset+ "&nospecials=" + Main.hideSpecials + "&calendardays=" + Main.calendarDays +"&currentTab=" + getActivity().getActionBar().getSelectedNavigationIndex()+ "&tier=" + Main.tier + "&sortOrder=" + sortOrder);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            StuffToWatchXmlHandler stuffToWatchXmlHandler = new StuffToWatchXmlHandler();
            xmlReader.setContentHandler(stuffToWatchXmlHandler);
            // The whole response is read into a string before parsing; readLine drops line
            // terminators, so lines are joined end to end.
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String line, xml="";
            try {
                while((line = in.readLine()) != null) {
                    xml = xml + line;
                }
            } finally {
                // The stream is closed even when reading throws.
                in.close();
            }
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            xmlReader.parse(is);
            ArrayList<Episode> episodesReceived = stuffToWatchXmlHandler.getEpisodes();

            // The response flags are read only after the parse has finished.
            if (stuffToWatchXmlHandler.getUpgradeNotification() == true){
                Main.shouldShowTeaser = true;
            }

            if (stuffToWatchXmlHandler.getEmailNotification() == true){
                final Activity p = getActivity();

                // Dialogs must be shown on the UI thread, and this code runs on the worker thread,
                // so they are posted through runOnUiThread.
                if (p != null) p.runOnUiThread(new Runnable() {
                    public void run() {
                        Main.showEmailWindow(getActivity());
                    }
                });

            }

            if (stuffToWatchXmlHandler.hasHostMessage())
            {
                final Activity p = getActivity();

                final String message = stuffToWatchXmlHandler.getHostMessage();

                if (p != null) p.runOnUiThread(new Runnable() {
                    public void run() {
                        Main.showHostMessage(getActivity(), message);
                    }
                });

            }

            // The premium state reported by the response is passed to Main on every successful
            // load.
            Main.setIsPremium(stuffToWatchXmlHandler.isPremium());

            return episodesReceived;
        }

        /**
         * Returns true if any network reports CONNECTED. Without an activity it returns true, and
         * loadData's own activity check then returns null.
         */
        public boolean isOnline() {
            if (getActivity() == null) return true;
            ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if(netInfo != null){
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
                return false;
            }else {
                return false;
            }
        }

        /**
         * Main.globalNetworkAlert ensures only one of these dialogs is open at a time, across
         * instances; either button clears it. Retry starts a new load and restarts the idle timer.
         */
        public void showNetworkError(Context context) {
            if (context == null) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attention")
                    .setMessage(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            new LoadDataTask().execute();
                            Main.globalNetworkAlert = false;
                            resetTimer();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Main.globalNetworkAlert = false;
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Attention");
            if (!Main.globalNetworkAlert){
                alertDialog.show();
                Main.globalNetworkAlert = true;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    /**
     * The query listener is attached here, so text changes are handled only once the fragment has
     * resumed; the idle check may reload the list after a long absence.
     */
    @Override
    public void onResume() {
        if (getActivity() != null) {
            Main.tierCheck(getActivity());
        }
        searchView.setOnQueryTextListener(this);


        checkProButton();

        Log.i("ONRESUME STW", "ONRESUMESTW");



        checkTimerForReload();
        super.onResume();
    }



    /**
     * Stores whole seconds, the same unit used by checkTimerForReload.
     */
    private void resetTimer(){
        timeSinceReload = Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /**
     * Reloads only when elapsed seconds strictly exceed the limit: with the timer at 1000, a
     * current time of 1700 and a limit of 600, 700 > 600 triggers a reload.
     */
    private void checkTimerForReload(){
        if((Calendar.getInstance().getTimeInMillis() / 1000 - timeSinceReload) > Main.timeIdleBeforeRefresh){
            Log.i("TREA SE RELOADNE1!!!!", "azazaz");

            needsRefresh = true;

            episodesAdapter.removeAll();

            if(!loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                loadDataTask.cancel(true);
            }
            loadDataTask = new LoadDataTask();
            loadDataTask.execute();
            resetTimer();
            needsRefresh = false;
        }
    }

    /**
     * Hides the pro button when the tier is 3 or the stored isPremium is true; it never makes the
     * button visible again.
     */
    public void checkProButton(){
        if(Main.tier == 3 || Main.preferences.getBoolean("isPremium", false)){
            if (getView() != null) {
                Button proButton = (Button) getView().findViewById(R.id.probutton);
                proButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Rebuilds the sections from the cached list, keeping episodes whose title contains the stored
     * search string, ignoring case. An empty string matches every title, and "office" matches "The
     * Office". It does nothing before the first successful load. The caller must notify the
     * adapter afterwards, as onQueryTextChange does.
     */
    public void repopulateAdapter(){
        if (episodesFiltered == null) return;


        loadDataTask = new LoadDataTask();
        episodesAdapter.removeAll();

        LayoutInflater vi = getActivity().getLayoutInflater();
        for (int i = 0; i < episodesFiltered.size(); i++) {


            if (episodesFiltered.get(i).getTitle().toLowerCase().contains(Main.preferences.getString("episodes_search_string", null).toLowerCase())){

                if (episodesFiltered.get(i).getEpisodeVariant() == 1) {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(vi, 1, this, episodesAdapter, true, this);
                    rowAdapter.addItem(episodesFiltered.get(i));
                    episodesAdapter.addSection("", rowAdapter);
                } else if (episodesFiltered.get(i).getEpisodeVariant() == 2) {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(vi, 2, this, episodesAdapter, true, this);
                    rowAdapter.addItem(episodesFiltered.get(i));
                    episodesAdapter.addSection("", rowAdapter);
                } else {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(vi, 3, this, episodesAdapter, true, this);
                    rowAdapter.addItem(episodesFiltered.get(i));
                    episodesAdapter.addSection("", rowAdapter);
                }
            }
        }
    }

}
