/*
 * Loads one episode's summary in the background and opens it as a new screen; EpisodeRowAdapter2
 * starts it when a row is clicked. execute takes three Integers: show, season and episode.
 * doInBackground stores them and calls loadData, which checks connectivity, downloads the schedule
 * service reply and parses it with EpisodeSummaryXmlHandler. On the main thread, onPostExecute
 * clears the clicked row's selection. It then either offers a retry dialog that reruns a new
 * loader with the stored ids, or hides the calling fragment and adds an EpisodeSummaryView on the
 * parent fragment's child back stack.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.EpisodeSummary;
import net.alvetix.android.parser.EpisodeSummaryXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EpisodeSummaryLoader2 extends AsyncTask<Integer, Integer, EpisodeSummary> {

    private final Fragment fragment;
    private final ProgressDialog dialog;
    /**
     * Written on the background thread by doInBackground and read by getEpisodeSummary; it is null
     * until loading succeeds.
     */
    private EpisodeSummary episodeSummary;
    /**
     * Kept so the retry button can resend the same three ids.
     */
    private Integer showId;
    private Integer seasonId;
    private Integer episodeId;
    /**
     * The clicked row: the adapter selects it on click and onPostExecute deselects it.
     */
    private View item;

    public EpisodeSummaryLoader2(Fragment fragment, View item) {
        this.fragment = fragment;
        this.item = item;
        this.dialog = new ProgressDialog(fragment.getActivity());        
    }
    
    public EpisodeSummary getEpisodeSummary(){
    	return episodeSummary;
    }

    @Override
    protected void onPreExecute() {
        this.dialog.setMessage("Loading data...");
    }

    @Override
    protected void onPostExecute(EpisodeSummary episodeSummary) {

        //ensure fragment is visible and with content
        if(!fragment.isVisible()) return;
        
        // An invisible fragment has already returned above, so nothing is shown and the row stays
        // selected.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (item != null) {
            item.setSelected(false);
        }

    	// isVisible() is true only while the fragment is added, so its activity exists here. The
    	// summary is null if the network check failed or loading threw: the retry dialog is shown.
    	if (episodeSummary == null) {
    	    showNetworkError(fragment.getActivity());
    	    return;
    	}
    	EpisodeSummaryView episodeSummaryView = new EpisodeSummaryView();

    	Bundle bundle = new Bundle();
    	// The key must match the one EpisodeSummaryView reads in onActivityCreated.
    	bundle.putSerializable("episodeSummary", episodeSummary);
    	episodeSummaryView.setArguments(bundle);
        
        // This needs a parent fragment: the summary is stacked in the parent's child manager, so
        // back navigation stays inside it.
        FragmentTransaction transaction = fragment.getParentFragment().getChildFragmentManager().beginTransaction();
        // Hiding keeps the row list alive. The following addToBackStack(null) lets one back press
        // undo both the hide and the add.
        transaction.hide(fragment);
        Log.i("addtobackstack: episodesummaryloader2", "7");
        // Commit the transaction
        transaction.add(R.id.content, episodeSummaryView)
	        .addToBackStack(null);
        transaction.show(episodeSummaryView);
        try {
            // Only commit is guarded. An IllegalStateException after the activity saved its state
            // is caught, so the summary is not shown and writeFragmentMovement is skipped.
            transaction.commit();
            Main.writeFragmentMovement(fragment.getParentFragment().getChildFragmentManager());
        } catch (IllegalStateException e) {
        }
        
    }

    @Override
    protected EpisodeSummary doInBackground(Integer... id) {

        // Exactly three ids are read, in the order show, season, episode; missing ones throw
        // ArrayIndexOutOfBoundsException.
        this.showId = id[0];
        this.seasonId = id[1];
        this.episodeId = id[2];
        // The checked exceptions are only printed, leaving the result null so the retry dialog
        // appears.
        try {

            episodeSummary = loadData(showId, seasonId, episodeId);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return episodeSummary;

    }

    private EpisodeSummary loadData(Integer showId, Integer seasonId, Integer episodeId) throws ParserConfigurationException, SAXException,
            IOException {

        // When offline no request is made and the result is null.
        if(isNetworkAvailable()) {
            // Uses the same account parameters from Main as the other requests, asks the schedule
            // service and sends a fixed time of 7200.
            URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=schedule&showid=" + showId + "&season=" + seasonId + "&episode=" + episodeId + "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=7200&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays="	+ Main.calendarDays );

            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            // Don't resolve external entities in the downloaded XML
            try {
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser doesn't support these features
            }
            EpisodeSummaryXmlHandler episodeSummaryXmlHandler = new EpisodeSummaryXmlHandler();
            xmlreader.setContentHandler(episodeSummaryXmlHandler);
            String response = "";
            // The whole reply is buffered as one string, with lines joined without breaks, and is
            // then parsed from a StringReader.
            BufferedReader in = new BufferedReader(
                            new InputStreamReader(url.openStream()));
            String line;
            while ((line = in.readLine()) != null) {
              response += line;
            }
            in.close();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(response));
            // Parsing is synchronous, so the handler holds the finished summary when this returns.
            xmlreader.parse(inStream);
            return episodeSummaryXmlHandler.getEpisodeSummary();        
        }
       return null;
    }
    
    
    //Check whether any network connection is available
    public boolean isNetworkAvailable() {

        // True at the first CONNECTED network. False for a missing fragment, activity or
        // ConnectivityManager, for no connection, or for any exception.
        try {
            if ((fragment != null) && (fragment.getActivity() != null)) {
                ConnectivityManager connMgr = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr == null) {
                    showNetworkError(fragment.getActivity());
                } else {
                    NetworkInfo[] networkInfo = connMgr.getAllNetworkInfo();
                    if (networkInfo != null) {
                        for (NetworkInfo info : networkInfo) {
                            if (info.getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public void showNetworkError(final Context context) {

        // With no context there is no dialog.
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The dialog is non-cancelable, so a back press or an outside touch does not close it;
        // only Retry or Cancel does.
        alertDialogBuilder
                .setTitle("Attention")
                .setMessage(R.string.alert)
                .setCancelable(false)
                .setPositiveButton("Retry",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // A finished AsyncTask cannot run again, so retry makes a new loader with
                        // the same fragment, row and stored ids.
                        EpisodeSummaryLoader2 retryLoader = new EpisodeSummaryLoader2(fragment, item);
                        retryLoader.execute(showId, seasonId, episodeId);
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Attention");

        alertDialog.show();
    }

}
