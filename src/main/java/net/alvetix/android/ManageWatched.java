/*
 * Shows the user's watched-episode data as a sectioned list. A background task calls the schedule
 * service's "mstw" request, with the device's current UTC offset, and parses the XML with
 * StuffToWatchXmlHandler. While it loads, a progress header replaces the list. The result is then
 * added as one section per episode, each with its own StuffToWatchRowAdapter whose row type comes
 * from the episode's variant. The Mark button flips the static
 * StuffToWatchRowAdapter.markAllWatched_manage flag and redraws the list, and the Done button goes
 * back. refresh reloads only after the static needsRefresh flag has been set, clearing the adapter
 * first.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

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

public class ManageWatched extends ListFragment implements Refreshable,IWatched {
    LightingColorFilter filter =new LightingColorFilter(0x1E3A58,0x1E3A58);
    LightingColorFilter filterRed =new LightingColorFilter(0x420000,0x420000);
    private ListView listView;
    private LinearLayout progressBar;
    /**
     * Seconds east of UTC at load time, sent as the time parameter of the request.
     */
    private String localTimezone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.manage_watched_list_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Both views are captured before the task starts because execute runs onPreExecute at once
        // on this thread, and onPreExecute uses them.
        this.listView = getListView();
        this.progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);
        // The adapter is created after the task starts, but onPostExecute is posted to the main
        // thread and runs only after this method returns, so the adapter exists by then.
        new LoadDataTask().execute();
        LayoutInflater i =  getActivity().getLayoutInflater();
        this.episodesAdapter = new SectionedAdapterDiffRows(i);
        getView().findViewById(R.id.StuffToWatchBtn).getBackground();

        Button buttonDone = ((Button) getView().findViewById(R.id.StuffToWatchBtn));
        buttonDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Main.trackEvent("Stuff to watch","Done manage watched","",getActivity());
                        getActivity().onBackPressed();
                    }
                });
        getView().findViewById(R.id.MarkWatchedBtn).getBackground();

        final Button markWatchedBtn = ((Button) getView().findViewById(R.id.MarkWatchedBtn));
        // The flag is static and outlives this fragment, so a reopened screen still in mark mode
        // starts with the label "Done".
        if(StuffToWatchRowAdapter.markAllWatched_manage)
            markWatchedBtn.setText("Done");
        else
            markWatchedBtn.setText("Mark");
        markWatchedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StuffToWatchRowAdapter.markAllWatched_manage){
                    markWatchedBtn.setText("Mark");

                }else{
                    markWatchedBtn.setText("Done");

                }

                // The flag is flipped after the label changes; notifyDataSetChanged then redraws
                // every section's rows under the new mode.
                StuffToWatchRowAdapter.markAllWatched_manage = !StuffToWatchRowAdapter.markAllWatched_manage;
                episodesAdapter.notifyDataSetChanged();
            }
        });
    }

    View.OnTouchListener gestureListener;


    private class LoadDataTask extends AsyncTask<String, String, ArrayList<Episode>> {
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }

        /**
         * The progress header is hidden and the list is shown first in every case. A null result
         * shows the retry dialog, an empty one shows the noResults row, and otherwise sections are
         * appended to whatever the adapter already holds, which is why refresh clears it before
         * reloading.
         */
        protected void onPostExecute(final ArrayList<Episode> episodes) {
            progressBar.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);

            if(episodes==null) {
                showNetworkError(getActivity());
                return;
            }
            if(getView()==null)
                return;

            if(episodes.size()==0){
                LinearLayout noResultsRow = (LinearLayout) getView().findViewById(R.id.noResults);

                if(noResultsRow!=null)
                    noResultsRow.setVisibility(View.VISIBLE);
                return;
            }
            if(getActivity()==null)
                return;
            LayoutInflater i =  getActivity().getLayoutInflater();
            // Each episode gets its own section with an empty header. Variant 1 maps to row type 1
            // and variant 2 to row type 2, and any other value, such as 0 or 5, falls to type 3.
            // All row adapters receive this fragment both as their host and as the IWatched
            // callback.
            for(int c=0;c<episodes.size();c++){
                if (episodes.get(c).getEpisodeVariant()==1){
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(i,1,ManageWatched.this,episodesAdapter,false,ManageWatched.this);
                    rowAdapter.addItem(episodes.get(c));
                    episodesAdapter.addSection("",rowAdapter);
                }
                else if (episodes.get(c).getEpisodeVariant()==2){
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(i,2,ManageWatched.this,episodesAdapter,false,ManageWatched.this);
                    rowAdapter.addItem(episodes.get(c));
                    episodesAdapter.addSection("",rowAdapter);
                }
                else {
                    StuffToWatchRowAdapter rowAdapter = new StuffToWatchRowAdapter(i,3,ManageWatched.this,episodesAdapter,false,ManageWatched.this);
                    rowAdapter.addItem(episodes.get(c));
                    episodesAdapter.addSection("",rowAdapter);
                }

            }

            setListAdapter(episodesAdapter);
        }

        /**
         * A parse or I/O failure is logged and turned into null, so onPostExecute shows the retry
         * dialog.
         */
        protected ArrayList<Episode> doInBackground(final String... args) {
            try {
                return loadData();

            }catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }



            return null;
        }
        /**
         * Returns null with no network and makes no request in that case.
         */
        private ArrayList<Episode> loadData() throws ParserConfigurationException, SAXException, IOException {
            if(!isNetworkAvailable())
                return null;
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // Offset in seconds, with the zone's DST savings added only while in effect. Example:
            // raw offset 3600000 ms gives "3600" in winter and "7200" in summer. A zone with no
            // DST at UTC-5 gives "-18000".
            localTimezone = String.valueOf(tz.getOffset(cal.getTimeInMillis()) / 1000);

            URL url;
            url = new URL(Main.ishttps+"://tvschedule.example/api/android/v45/services.php?service=mstw&user_id="+Main.user_id+"&hash_key=" + Main.hash_key + "&time=" + localTimezone+"&myshows="+Main.myShows+"&offset="+Main.offset+"&calendardays="+Main.calendarDays);

            final SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();

            final StuffToWatchXmlHandler handler = new StuffToWatchXmlHandler();
            xr.setContentHandler(handler);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            // Response lines are joined with no separator, so the parser receives the document
            // without its line breaks.
            String result = "", line;
            try {
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } finally {
                in.close();
            }

            final InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(result));
            xr.parse(is);
            return handler.getEpisodes();
        }

        /**
         * Returns true on the first network in CONNECTED state. It returns false with no activity,
         * no manager, no networks, or any exception.
         */
        public boolean isNetworkAvailable() {
            try{
                if(getActivity()!=null) {
                    final ConnectivityManager connectivityManager =
                            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager == null) {
                        showNetworkError(getActivity());
                    } else {
                        final NetworkInfo networkInfo[] = connectivityManager.getAllNetworkInfo();
                        if (networkInfo != null)
                            for (NetworkInfo info : networkInfo) {
                                if (info.getState() == NetworkInfo.State.CONNECTED)
                                    return true;
                            }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing for a null context; the dialog can only be left through Retry or Cancel.
         */
        public void showNetworkError(final Context context) {
            if(context==null)
                return;
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle("Attention")
                    .setMessage(R.string.alert)
                    .setCancelable(false)
                    .setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The failed run added nothing to the adapter, so the new task
                                    // can append its sections without clearing first.
                                    new LoadDataTask().execute();
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

            final AlertDialog alert = builder.create();
            alert.setTitle("Attention");

            alert.show();
        }
    };

    private SectionedAdapterDiffRows episodesAdapter;
    /**
     * Static and so shared by every instance; refresh resets it after starting a reload, so one
     * request triggers one reload.
     */
    public static boolean needsRefresh = false;
    @Override
    public void refresh() {
        if (needsRefresh) {
            // Sections are removed before reloading because onPostExecute only ever appends.
            this.episodesAdapter.removeAll();
            new LoadDataTask().execute();
            needsRefresh = false;
        }
    }

    @Override
    public void showNoResultsRow() {
        if(getView()!=null){
            LinearLayout noResultsRow = (LinearLayout) getView().findViewById(R.id.noResults);

            if(noResultsRow!=null)
                noResultsRow.setVisibility(View.VISIBLE);
        }

    }
}
