/*
 * Loads the account's watch totals on an AsyncTask and shows them as one line of text.
 * onActivityCreated finds the views and starts LoadDataTask. onPreExecute shows the progress bar,
 * and doInBackground checks connectivity, downloads the feed and parses it with
 * TimeSpentXmlHandler. onPostExecute then shows either the formatted text or a dialog whose Retry
 * starts a fresh task. loadDataTask always holds the latest task so onDestroyView can cancel it.
 * formatTimeSpent is static and package-visible, so it runs without a fragment.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.parser.TimeSpentXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Shows how much time the account has spent watching: shows, episodes and the total watching time
 * split into days, hours and minutes. Opened from the More tab's Time Spent row.
 */
public class timespent extends Fragment {

    /**
     * Both views are looked up in onActivityCreated and read only from the task's main-thread
     * callbacks.
     */
    private TextView timeSpentText;
    private ProgressBar progressBar;
    /**
     * Replaced on every start and Retry, so it names the task that cancellation must reach.
     */
    private LoadDataTask loadDataTask;

    public timespent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timespent_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        timeSpentText = (TextView) getView().findViewById(R.id.timespentText);
        progressBar = (ProgressBar) getView().findViewById(R.id.timespentProgress);

        Main.trackScreen("Time Spent Screen", getActivity().getBaseContext());

        // An AsyncTask instance can execute only once, so every creation of the view builds a new
        // one.
        loadDataTask = new LoadDataTask();
        loadDataTask.execute();
    }

    @Override
    public void onDestroyView() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a removed view is
        // never updated.
        if (loadDataTask != null && !loadDataTask.getStatus().equals(AsyncTask.Status.FINISHED))
            loadDataTask.cancel(true);
        super.onDestroyView();
    }

    /**
     * "1 show" / "2 shows".
     */
    private static String count(long n, String word) {
        // Any count other than 1, zero included, gets the plural: 0 gives "0 shows".
        return n + " " + word + (n == 1 ? "" : "s");
    }

    /**
     * Turns the three values into "N shows, N episodes, D days H hours M minutes". Returns null
     * when a value is missing or not a number.
     */
    static String formatTimeSpent(String shows, String episodes, String minutes) {
        if (shows == null || episodes == null || minutes == null)
            return null;
        try {
            // parseLong rejects decimals and surrounding spaces; the handler trims its values, so
            // only the digits reach here.
            long showCount = Long.parseLong(shows);
            long episodeCount = Long.parseLong(episodes);
            long totalMinutes = Long.parseLong(minutes);

            // Example: minutes "1500" gives 1500 / 1440 = 1 day, (1500 % 1440) / 60 = 1 hour and
            // 1500 % 60 = 0, so the result reads "1 day 1 hour 0 minutes".
            long days = totalMinutes / (24 * 60);
            long hours = (totalMinutes % (24 * 60)) / 60;
            // Because 1440 is a multiple of 60, totalMinutes % 60 equals the minutes left after
            // removing days and hours.
            long mins = totalMinutes % 60;

            return count(showCount, "show") + ", " + count(episodeCount, "episode") + ", "
                    + count(days, "day") + " " + count(hours, "hour") + " " + count(mins, "minute");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A null here takes the same path as a failed download and brings up the network-error
            // dialog.
            return null;
        }
    }

    /**
     * Fetches service=timespent. A null result means offline or a failed fetch or parse, and
     * brings up the network-error dialog.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // INVISIBLE keeps the text's space, so the layout does not shift when the result
            // appears.
            progressBar.setVisibility(View.VISIBLE);
            timeSpentText.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Void... args) {
            try {
                // Each checked failure is printed and falls through to the null below.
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

        @Override
        protected void onPostExecute(String result) {

            // The fragment may have been detached while loading.
            if (timespent.this.getActivity() == null || getView() == null)
                return;

            // The progress bar is removed on both success and failure.
            progressBar.setVisibility(View.GONE);

            if (result == null) {
                // Cancel in this dialog leaves the progress bar gone and the text invisible, so
                // the screen stays blank.
                showNetworkError(getActivity());
                return;
            }

            timeSpentText.setText(result);
            timeSpentText.setVisibility(View.VISIBLE);
        }

        private String loadData() throws ParserConfigurationException, SAXException, IOException {

            // Without a connected network, null is returned before any request is made.
            if (!isOnline())
                return null;

            // The query carries Main's user_id and hash_key as they are, appended to the string.
            URL url = new URL(Main.ishttps + "://tvtracker.example/api/android/v45/services.php?service=timespent&user_id="
                    + Main.user_id + "&hash_key=" + Main.hash_key);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            TimeSpentXmlHandler handler = new TimeSpentXmlHandler();
            xr.setContentHandler(handler);
            // external entities resolve to nothing
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            // InputStreamReader without a charset decodes with the platform default.
            BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
            String content = "";
            String data;
            // readLine drops line terminators, so the lines are joined without separators.
            while ((data = input.readLine()) != null) {
                content += data;
            }
            input.close();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(content));
            // An element absent from the answer leaves its handler value null, and formatTimeSpent
            // then returns null.
            xr.parse(is);

            return formatTimeSpent(handler.getShows(), handler.getEpisodes(), handler.getMinutes());
        }

        /**
         * True as soon as any network reports CONNECTED.
         */
        public boolean isOnline() {
            if (timespent.this.getActivity() == null)
                return false;

            ConnectivityManager cm = (ConnectivityManager) timespent.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            // Each network is checked in turn, and the first CONNECTED one ends the search with
            // true.
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
            return false;
        }

        public void showNetworkError(Context activity) {
            if (activity == null)
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // With setCancelable(false), back and outside taps do not close the dialog, so one of
            // the two buttons must be chosen.
            builder.setTitle("Attention").setMessage(R.string.alert).setCancelable(false).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An AsyncTask runs only once, so Retry starts a new one.
                    if (timespent.this.getView() == null)
                        return;
                    // Storing the new task in loadDataTask lets onDestroyView cancel the retry
                    // rather than the finished task.
                    loadDataTask = new LoadDataTask();
                    loadDataTask.execute();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.setTitle("Attention");
            alert.show();
        }
    }
}
