/*
 * Draws the rows of a season episode list and lets the user toggle an episode's watched state.
 * Each row's watched buttons start a MarkTask, which sends a removeSTW or removeMSTW request and,
 * on success, removes the row's position from the shared SectionedAdapterDiffRows. On failure
 * MarkTask shows a retry dialog instead. Button taps also raise the static needsRefresh flags of
 * the other screens so they reload. The static markAllWatched flag, toggled by EpisodeListView,
 * decides in getView whether each row opens with its watched panel showing. Tapping a row starts
 * an EpisodeSummaryLoader for that episode.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.alvetix.android.dto.Episode;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class EpisodeRowAdapter extends BaseAdapter {



    /**
     * Shared by all instances: a view is added for each row drawn while markAllWatched is on, and
     * one entry is dropped for each row drawn while it is off.
     */
    private static final ArrayList<View> clickedWatchedView = new ArrayList();
    /**
     * Static, so one toggle affects every row of every instance; it is read on each getView call.
     */
    public static boolean markAllWatched;

    private final ArrayList<Episode> mData = new ArrayList<Episode>();
    private final LayoutInflater mInflater;

    private final Fragment fragment;

    private final SectionedAdapterDiffRows elementsAdapter;

    /**
     * Chooses the button label, the API service (removeSTW vs removeMSTW), which screen gets
     * needsRefresh and the tracked event text.
     */
    private final boolean isStuffToWatch;

    /**
     * Written by MarkTask just before each request; holds the current UTC offset in seconds as a
     * string.
     */
    private String localTimezone;

    public EpisodeRowAdapter(LayoutInflater mInflater, Fragment f, SectionedAdapterDiffRows elementsAdapter, boolean isStuffToWatch) {
        this.mInflater = mInflater;
        fragment = f;
        this.elementsAdapter = elementsAdapter;
        this.isStuffToWatch = isStuffToWatch;
    }

    public void addAll(ArrayList<Episode> episodes) {
        mData.addAll(episodes);
        notifyDataSetChanged();
    }

    public void addItem(Episode episode) {
        mData.add(episode);
        notifyDataSetChanged();
    }

    public void removeAll() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Episode getItem(int position) {
        return mData.get(position);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call instead of reusing convertView, so the listeners
        // below are bound each time.
        View view = mInflater.inflate(R.layout.episode_row, null);


        // The row shows the first episode in mData whatever the position. EpisodeListView gives
        // each adapter exactly one episode, so that is the only item.
        final Episode episode = mData.get(0);

        if (episode != null) {


            ((TextView) view.findViewById(R.id.episodeName)).setText(episode.getEpisodeName());

            TextView eSeason = ((TextView) view.findViewById(R.id.seasonNumber));

            // Episode numbers of 8000 or above are shown as specials: season 3, number 8001 gives
            // "3xSpecial", and number 5 gives "3x5". A non-numeric number throws
            // NumberFormatException.
            if (Integer.parseInt(episode.getEpisodeNumber()) >= 8000) {
                eSeason.setText(episode.getEpisodeSeason() + "xSpecial");
            } else {

                eSeason.setText(episode.getEpisodeSeason() + "x" + episode.getEpisodeNumber());
            }

            ((TextView) view.findViewById(R.id.episodeDate)).setText(episode.getEpisodeDate());
        }


        // The holder carries the row position to the click listeners through the button tags;
        // MarkTask later removes that position from elementsAdapter.
        final ViewHolder holder = new ViewHolder();
        holder.position = position;

        Button watchedButton = (Button) view.findViewById(R.id.Watched);
        final Button watchedButton2 = (Button) view.findViewById(R.id.Watched2);

        // The label names the action: on the stuff-to-watch list it marks an episode watched,
        // elsewhere it marks one not watched.
        if (isStuffToWatch) {
            watchedButton.setText("Watched");
            watchedButton2.setText("Watched");
        } else {
            watchedButton.setText("Not Watched");
            watchedButton2.setText("Not Watched");
        }


        watchedButton.setTag(holder);
        watchedButton2.setTag(holder);

        // The first button only sends the request and raises the refresh flags; it stays enabled
        // and logs no event.
        watchedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SeasonsListView.needsRefresh = true;
                StuffToWatchList.needsRefresh = true;

                ViewHolder vh = (ViewHolder) v.getTag();

                new MarkTask(episode, vh.position).execute();
                if (isStuffToWatch) {
                    StuffToWatchList.needsRefresh = true;

                } else {
                    ManageWatched.needsRefresh = true;


                }

                SeasonsListView.needsRefresh = true;
            }
        });

        watchedButton2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once, so a second tap cannot start another request for the same row.
                watchedButton2.setEnabled(false);


                SeasonsListView.needsRefresh = true;
                StuffToWatchList.needsRefresh = true;

                ViewHolder vh = (ViewHolder) v.getTag();


                new MarkTask(episode, vh.position).execute();
                if (isStuffToWatch) {
                    StuffToWatchList.needsRefresh = true;

                    // Logs the action under an event label built from season and number, for
                    // example "s3e5".
                    Main.trackEvent("Stuff to watch", "Episode marked watched", "s" + episode.getEpisodeSeason() + "e" + episode.getEpisodeNumber(), fragment.getActivity());
                } else {
                    ManageWatched.needsRefresh = true;


                    Main.trackEvent("Stuff to watch", "Episode marked unwatched", "s" + episode.getEpisodeSeason() + "e" + episode.getEpisodeNumber(), fragment.getActivity());

                }

                SeasonsListView.needsRefresh = true;

            }
        });


        // In mark-all mode every row opens with the watched panel showing and the cancel button
        // hidden; otherwise the normal row layout shows.
        if (markAllWatched) {
            clickedWatchedView.add(view);
            makeWatchedBtnVisible(view, episode);

        } else {
            makeWatchedBtnInvisible(view, episode);

            if (clickedWatchedView.size() > 0) {
                clickedWatchedView.remove(0);
            }

        }


        final View item = view.findViewById(R.id.item);
        item.setSelected(false);

        // A long press opens the watched panel for this one row, with a cancel button to close it
        // again.
        View.OnLongClickListener listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.findViewById(R.id.hide_layout).setVisibility(View.VISIBLE);

                Button btn = (Button) v.findViewById(R.id.cancel_button);

                btn.setVisibility(View.VISIBLE);
                return true;
            }

        };

        item.setOnLongClickListener(listener);

        // A tap closes any open panel, marks the row selected and fetches that episode's summary.
        // The show id, season and number are parsed to Integers, so non-numeric values throw.
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                makeWatchedBtnInvisible(v, episode);

                v.setSelected(true);

                EpisodeSummaryLoader task = new EpisodeSummaryLoader(fragment, v);
                task.execute(Integer.valueOf(episode.getShowId()), Integer.valueOf(episode.getEpisodeSeason()), Integer.valueOf(episode.getEpisodeNumber()));
            }
        });

        Button cancel = (Button) item.findViewById(R.id.cancel_button);

        final FrameLayout tohideframelayout = (FrameLayout) item.findViewById(R.id.hide_layout);
        final RelativeLayout addtnlLayout = (RelativeLayout) item.findViewById(R.id.addtnlLayout);

        // Cancel restores the normal layout for this row only; the markAllWatched flag is left
        // unchanged.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tohideframelayout.setVisibility(View.GONE);
                addtnlLayout.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * Records the panel state on the episode and hides the per-row cancel button, because mark-all
     * mode is left through the list's Done button.
     */
    private void makeWatchedBtnVisible(View view, Episode item) {
        item.setWatchedVisible(true);

        FrameLayout lay = (FrameLayout) view.findViewById(R.id.hide_layout);
        Button btn = (Button) view.findViewById(R.id.cancel_button);

        btn.setVisibility(View.GONE);

        RelativeLayout rlay = (RelativeLayout) view.findViewById(R.id.addtnlLayout);

        lay.setVisibility(View.VISIBLE);
        rlay.setVisibility(View.GONE);
    }

    /**
     * Records on the episode that the panel is closed and swaps back to the normal row content.
     */
    private void makeWatchedBtnInvisible(View view, Episode episode) {
        episode.setWatchedVisible(false);

        FrameLayout lay = (FrameLayout) view.findViewById(R.id.hide_layout);
        RelativeLayout rlay = (RelativeLayout) view.findViewById(R.id.addtnlLayout);
        lay.setVisibility(View.GONE);
        rlay.setVisibility(View.VISIBLE);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Async Task to access the API
    private class MarkTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created from the fragment's activity when the task is built, so a fragment with no
         * activity passes null to the constructor.
         */
        private final ProgressDialog dialog = new ProgressDialog(fragment.getActivity());
        // Add a reference to the episode object
        private Episode episodeSelected;
        // Add a reference to the position too
        private Integer position;
        // Exception recorded when the request fails
        private Exception ex = null;

        public MarkTask(Episode episode, Integer position) {
            episodeSelected = episode;
            this.position = position;
        }

        // can use UI thread here
        protected void onPreExecute() {
            this.dialog.setMessage("Loading data...");
        }

        // automatically done on worker thread (separate from UI thread)
        protected Void doInBackground(final Void... args) {

            // With no connected network, the stored exception makes onPostExecute show the retry
            // dialog instead of removing the row.
            if (!isNetworkAvailable()) {
                ex = new Exception("Network not available");
                return null;
            }

            try {
                HttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();
                HttpGet httpGet = null;

                // The service name decides which list the episode is taken off on the server.
                String type = isStuffToWatch ? "removeSTW" : "removeMSTW";

                TimeZone tz = Calendar.getInstance().getTimeZone();
                // Offset in seconds, with DST savings only while DST is in effect. With
                // 3,600,000 ms raw offset this gives "7200" in summer time and "3600" outside it.
                localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);

                // The episode is identified by show id, season and episode number from the
                // captured Episode. The same user credentials and Main settings as the other API
                // calls are appended.
                httpGet = new HttpGet(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=" + type + "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=" + localTimezone + "&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&showid=" + episodeSelected.getShowId() + "&season=" + episodeSelected.getEpisodeSeason() + "&episode=" + episodeSelected.getEpisodeNumber());

                httpClient.execute(httpGet, localContext);
                // The REST call was successful if we get here...
            } catch (Exception e) {
                // Something happened, store the exception and return null to signal an error
                e.printStackTrace();
                ex = e;
                return null;
            }
            return null; // This is ignored
        }

        // can use UI thread here
        protected void onPostExecute(final Void unused) {
            // Runs on the UI thread. A failed request keeps the row and offers a retry; otherwise
            // this row's position is dropped from the section adapter.
            if (ex != null) {
                showNetworkError(fragment.getActivity());
                return;
            }
            elementsAdapter.remove(position);
        }
        
        /**
         * Retry builds a new MarkTask with the same episode and position, because an AsyncTask can
         * run only once.
         */
        private void showNetworkError(final Context context) {
            if (context == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Attention")
                    .setMessage(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            new MarkTask(episodeSelected, position).execute();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setTitle("Attention");
            alert.show();
        }
    
        /**
         * Same connectivity rule as DetailsLoader.isNetworkAvailable. It returns false at once
         * when the fragment or its activity is gone, true only when some network reports
         * CONNECTED, and it shows the retry dialog if no ConnectivityManager is available.
         */
        private boolean isNetworkAvailable() {
            if (fragment == null)
                return false;

            if (fragment.getActivity() == null)
                return false;

            try{
                if (fragment != null && fragment.getActivity() != null) {
                    ConnectivityManager manager = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager == null) {
                        showNetworkError(fragment.getActivity());
                    } else {
                        NetworkInfo[] networks = manager.getAllNetworkInfo();
                        if (networks != null) {
                            for (NetworkInfo item : networks) {
                                if (item.getState() == NetworkInfo.State.CONNECTED)
                                    return true;
                            }
                        }
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return false;
        }
    }


}
