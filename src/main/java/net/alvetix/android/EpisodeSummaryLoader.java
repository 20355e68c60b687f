/*
 * Fetches one episode's summary off the main thread and, on success, opens it as a new screen.
 * execute must be given three Integers: show, season and episode. doInBackground keeps them in
 * fields and hands them to loadData, which checks connectivity, downloads the XML reply and parses
 * it with EpisodeSummaryXmlHandler. onPostExecute then runs on the main thread. A null summary
 * opens a retry dialog that starts a new loader with the same ids. Otherwise an EpisodeSummaryView
 * carrying the summary is added in the parent fragment's child fragment manager, the calling
 * fragment is hidden and the step goes on the back stack.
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

public class EpisodeSummaryLoader extends AsyncTask<Integer, Integer, EpisodeSummary> {

    private final Fragment fragment;
    private final ProgressDialog dialog;
    /**
     * Set by doInBackground. It stays null until the task finishes, and also when the network was
     * down or loading threw.
     */
    private EpisodeSummary episodeSummary;
    /**
     * The three ids are kept as fields so the retry button in showNetworkError can rerun the same
     * request.
     */
    private Integer showId;
    private Integer seasonId;
    private Integer episodeId;
    /**
     * This is the row view highlighted while loading: onPreExecute selects it and onPostExecute
     * clears it.
     */
    private View selectedItem;

    public EpisodeSummaryLoader(Fragment fragment, View selectedItem) {
        this.fragment = fragment;
        this.selectedItem = selectedItem;
        this.dialog = new ProgressDialog(fragment.getActivity());        
    }
    
    /**
     * Reads the field written on the background thread, so callers see null before the task has
     * finished.
     */
    public EpisodeSummary getEpisodeSummary(){
    	return episodeSummary;
    }

    @Override
    protected void onPreExecute() {
        selectedItem.setSelected(true);
    }

    @Override
    protected void onPostExecute(EpisodeSummary episodeSummary) {

        //ensure fragment is visible and with content
        if(!fragment.isVisible()) return;
        
        // When the fragment is not visible the method has already returned, so the row stays
        // selected and neither a dialog nor a summary appears.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }

        // Without an activity neither the error dialog nor a fragment transaction can be made.
        if(null == fragment.getActivity()) return;
        // The summary is null if the network check failed or the download or parse threw: the
        // retry dialog is offered instead.
        if (episodeSummary == null) {
            showNetworkError(fragment.getActivity());
            return;
        }
        EpisodeSummaryView episodeSummaryView = new EpisodeSummaryView();

    	Bundle bundle = new Bundle();
    	// EpisodeSummaryView reads the summary back under this same key in onActivityCreated, so
    	// the two keys must match.
    	bundle.putSerializable("episodeSummary", episodeSummary);
    	episodeSummaryView.setArguments(bundle);
        
        if (selectedItem != null) {
            selectedItem.setSelected(false);
        }

        // This needs the fragment to be nested in a parent fragment; for a top-level fragment
        // getParentFragment returns null and this line throws.
        FragmentTransaction transaction = fragment.getParentFragment().getChildFragmentManager().beginTransaction();
        // Hiding rather than removing keeps the calling fragment, so popping the back stack
        // reverses the hide and shows it again.
        transaction.hide(fragment);
        Log.i("addtobackstack: episodesummaryloader", "6");
        Log.i("debugging child m anager count", ": " + fragment.getFragmentManager().getBackStackEntryCount() + " - " + fragment.getClass().toString());
        // Commit the transaction
        try {
        	// addToBackStack(null) lets one back press undo both the hide and the add into
        	// R.id.content.
        	transaction.add(R.id.content, episodeSummaryView)
	        	.addToBackStack(null);
	        transaction.show(episodeSummaryView);
        	// commit throws IllegalStateException once the activity has saved its state. The catch
        	// below then drops the transaction, so the summary is not shown and
        	// writeFragmentMovement is skipped.
        	transaction.commit();
            Main.writeFragmentMovement(fragment.getParentFragment().getChildFragmentManager());
        } catch (IllegalStateException e) {
        }
        
    }

    @Override
    protected EpisodeSummary doInBackground(Integer... id) {

        // Exactly three ids are read, in this order; fewer arguments throw
        // ArrayIndexOutOfBoundsException, which is not caught.
        this.showId = id[0];
        this.seasonId = id[1];
        this.episodeId = id[2];
        // The checked exceptions are only printed, so a failed download or parse leaves
        // episodeSummary null and onPostExecute offers the retry dialog.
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
        // With no connected network no request is made and null is returned, which also leads to
        // the retry dialog.
        if (isNetworkAvailable()) {

            // The query carries the account values from Main's static fields, a fixed time of 7200
            // and the three ids.
            URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?"
                    + "service=stw&user_id="
                    + Main.user_id + "&hash_key=" + Main.hash_key + "&time=7200&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays="
					+ Main.calendarDays
                    + "&showid=" + showId + "&season=" + seasonId + "&episode=" + episodeId);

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
            // The whole reply is read into one string before parsing, with lines joined without
            // their line breaks; the reader decodes in the platform default charset.
            BufferedReader in = new BufferedReader(
                            new InputStreamReader(url.openStream()));
            String line;
            while ((line = in.readLine()) != null) {
              response += line;
            }
            in.close();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(response));
            // parse drives the handler's callbacks synchronously, so its summary is complete once
            // this returns.
            xmlreader.parse(inStream);

            return episodeSummaryXmlHandler.getEpisodeSummary();
        }
        return null;
    }

    //Check whether any network connection is available
    public boolean isNetworkAvailable() {

        // Returns true at the first network in CONNECTED state. It returns false with no fragment
        // or activity, with no ConnectivityManager, when nothing is connected, or when any
        // exception is thrown.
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

        // A null context gives no dialog and therefore no retry.
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The dialog is not cancelable, so it closes only through Retry or Cancel.
        alertDialogBuilder
                .setTitle("Attention")
                .setMessage(R.string.alert)
                .setCancelable(false)
                .setPositiveButton("Retry",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	// An AsyncTask can be executed only once, so retry builds a fresh loader
                    	// with this run's fragment, row and stored ids.
                    	EpisodeSummaryLoader retryLoader = new EpisodeSummaryLoader(fragment, selectedItem);
                    	retryLoader.execute(showId, seasonId, episodeId);
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Cancel only closes the dialog; the row is already deselected and nothing
                        // else is loaded.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Attention");

        alertDialog.show();
    }

}
