/*
 * Shows a list of episodes as rows with a title and a thumbnail, and reacts to taps. The thumbnail
 * is handed to an ImageLoader built from the fragment's activity. Tapping a row greys its item
 * view and starts a DetailsLoader with the show id. The inner task toggles an episode's watchlist
 * flag and star icon on the UI thread, then sends an add or remove request in the background,
 * chosen by the new flag. On success it raises the refresh flags of four list screens; on failure
 * it shows a dialog that offers a retry.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class AddShowsRowAdapter extends BaseAdapter {
    /**
     * Single backing list; the position given to getView, getItem and getItemId indexes it in
     * insertion order, and duplicates are kept.
     */
    private final ArrayList<Episode> mData = new ArrayList<>();
    private final LayoutInflater mInflater;
    private final Fragment fragment;
    public ImageLoader imageLoader;

    public AddShowsRowAdapter(LayoutInflater inflater, Fragment frag) {
        mInflater = inflater;
        this.fragment = frag;
        // Passes whatever getActivity returns, which is null if the fragment is not yet attached,
        // so the adapter should be built after attachment.
        imageLoader = new ImageLoader(fragment.getActivity());
    }

    /**
     * Appends without removing duplicates; notifyDataSetChanged makes the attached list redraw,
     * and a null argument throws from ArrayList.addAll.
     */
    public void addAll(ArrayList<Episode> es) {
        mData.addAll(es);
        notifyDataSetChanged();
    }

    public void addItem(final Episode series) {
        mData.add(series);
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
    public Episode getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change after removeAll followed by addAll.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The recycled view passed in is not reused; each call inflates a fresh row.
        view = mInflater.inflate(R.layout.add_shows_row, null);

        final Episode series = mData.get(i);
        // A null entry yields a row with default layout content and no click handler.
        if (series != null) {
            TextView seriesTitle = (TextView) view.findViewById(R.id.seriesTitle);

            seriesTitle.setText(series.getTitle());

            ImageView thumbnail = (ImageView) view.findViewById(R.id.imgPreview);
            imageLoader.DisplayImage(series.getImageUrl(), thumbnail);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked row's item view is painted opaque light grey as a selection mark
                    // and is also given to DetailsLoader.
                    View myListItem = v.findViewById(R.id.item);

                    myListItem.setBackgroundColor(0xffd9d9d9);

                    DetailsLoader dl = new DetailsLoader(fragment, myListItem);
                    dl.execute(series.getShowId());
                }
            });
        }

        return view;
    }

    /**
     * Context serves both the connectivity check and the dialog. The episode's flag is changed in
     * place, and the arguments passed to execute are ignored in favour of the field.
     */
    private class AddShowsTask extends AsyncTask<Episode, Episode, Episode> {

        private final Context context;
        private final ImageView favourites;
        private final Episode episode;

        public AddShowsTask(Context ctx, ImageView image, Episode episode) {
            this.context = ctx;
            this.favourites = image;
            this.episode = episode;
        }

        @Override
        protected void onPreExecute() {
            // Only "1" counts as in the watchlist; any other value is treated as absent and
            // becomes "1". Flipping here, before the background step, lets doInBackground read the
            // new state.
            if (episode.getInWatchList().equals("1")) {
            /* it is being removed */
                favourites.setImageResource(android.R.drawable.btn_star_big_off);
                episode.setInWatchList("0");
            } else {
                favourites.setImageResource(android.R.drawable.btn_star_big_on);
                episode.setInWatchList("1");
            }
        }

        @Override
        protected Episode doInBackground(Episode... params) {

            // Returns null without a request; onPostExecute then shows the dialog, while the star
            // and flag stay flipped.
            if (!isNetworkAvailable()) {
                return null;
            }
            // "0" after the flip means the show was in the list, so a remove is sent; otherwise an
            // add. The response is not read, so only exceptions count as failure.
            if (episode.getInWatchList().equals("0")) {
                HttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();
                HttpGet httpGet = new HttpGet(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=manageWatchlist&action=remove&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=7200&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&showid=" + episode.getShowId());

           /* it is being removed */
                try {
                    httpClient.execute(httpGet, localContext);

                } catch (ClientProtocolException e) {
                    return null;
                } catch (IOException e) {
                    return null;
                } finally {
                    // Runs on both success and exception, releasing the connection before
                    // returning.
                    httpClient.getConnectionManager().shutdown();
                }
            } else {

                HttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();
                HttpGet httpGet = new HttpGet(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=manageWatchlist&action=add&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=7200&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&showid=" + episode.getShowId());

           /* it is being added */
                try {
                    httpClient.execute(httpGet, localContext);

                } catch (ClientProtocolException e) {
                    return null;
                } catch (IOException e) {
                    return null;
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            // A non-null result tells onPostExecute the request went out.
            return episode;

        }

        @Override
        protected void onPostExecute(Episode episode) {
            if (episode == null) {
                showNetworkError();
                return;
            }

            // Sets the shared static needsRefresh flag of each of the four list classes.
            MyShowsList.needsRefresh = true;
            RecentList.needsRefresh = true;
            NextList.needsRefresh = true;
            StuffToWatchList.needsRefresh = true;
        }

        /**
         * Returns true as soon as any network reports CONNECTED. A null manager also shows the
         * dialog, and any exception is printed and yields false.
         */
        public boolean isNetworkAvailable() {
            try {
                ConnectivityManager connec;
                connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connec == null) {
                    showNetworkError();
                    return false;
                }
                NetworkInfo[] allNetInfo = connec.getAllNetworkInfo();
                if (allNetInfo == null) {
                    return false;
                }

                //If if any network in CONNECTED state, return true
                for (NetworkInfo tempNetInfo : allNetInfo) {

                    if (tempNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        public void showNetworkError() {

            // Without a context no dialog appears, so the failure goes unreported.
            if (context == null) {
                return;
            }

            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Attention")
                    .setMessage(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The retry runs onPreExecute again, which flips the flag and
                                    // star once more, so the flag is flipped back first and the
                                    // retry sends the same request.
                                    episode.setInWatchList(episode.getInWatchList().equals("1") ? "0" : "1");
                                    // A new task instance is needed because an AsyncTask can be
                                    // executed only once.
                                    new AddShowsTask(context, favourites, episode).execute(episode);
                                }
                            }).setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();

            dialog.setTitle("Attention");

            dialog.show();

        }
    }

}
