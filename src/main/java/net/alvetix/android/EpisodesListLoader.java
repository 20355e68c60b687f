/*
 * Loads the episodes of one season of a show in the background and opens them as an
 * EpisodeListView. execute takes two Integers: show and season. loadData picks the request service
 * from isStuffToWatch, sends the device's current UTC offset, parses the reply with
 * SeasonXmlHandler and stamps every episode with the show id. onPostExecute, on the main thread,
 * either opens a retry dialog that reruns a new loader with the same ids, or hands the season id,
 * the flag and the list to the new fragment in a Bundle. In the second case it also hides the
 * caller and adds the list on the parent fragment's child back stack.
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.SeasonXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EpisodesListLoader extends AsyncTask<Integer, Integer, ArrayList<Episode>> {

    private final Fragment fragment;
    private final ProgressDialog dialog;
    /**
     * The result of doInBackground; it is null when offline or when loading threw.
     */
    private ArrayList<Episode> episodeList;
    private Integer showId;
    private Integer seasonId;
    /**
     * The tapped view: it is deselected in onPostExecute and passed on to any retry loader.
     */
    private final View item;
    /**
     * Selects the stw service when true and mstw otherwise; the flag is also forwarded to
     * EpisodeListView and to retries.
     */
    private final boolean isStuffToWatch;
    /**
     * The UTC offset in seconds, as a string, computed in loadData at request time.
     */
    private String localTimezone;

    public EpisodesListLoader(Fragment fragment, View item, boolean isStuffToWatch) {
        this.fragment = fragment;
        this.dialog = new ProgressDialog(fragment.getActivity());
        this.item = item;
        this.isStuffToWatch = isStuffToWatch;
    }

    @Override
    protected void onPreExecute() {

        this.dialog.setMessage("Loading data...");
    }

    @Override
    protected void onPostExecute(ArrayList<Episode> episodeList) {

        //ensure fragment is visible and with content
        if(!fragment.isVisible()) return;
        
        // The early return above skips this when the fragment is not visible, which leaves the
        // item selected.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (item != null) {
            item.setSelected(false);
        }

        // With no activity neither the dialog nor the transaction can be built.
        if(null == fragment.getActivity()) return;
        // episodeList is null when offline or when loading threw: the retry dialog is offered
        // instead of the list.
        if (episodeList == null) {
            showNetworkError(fragment.getActivity());
            return;
        }
        EpisodeListView episodeListView = new EpisodeListView();

        Bundle bundle = new Bundle();
        // seasonId is the value stored by doInBackground. EpisodeListView receives it together
        // with the flag and the list under these three keys.
        bundle.putInt("seasonId", seasonId);
        bundle.putBoolean("isStuffToWatch", isStuffToWatch);
        bundle.putSerializable("episodeList", episodeList);
        episodeListView.setArguments(bundle);
        
        // This requires a parent fragment: both screens live in its child manager.
        FragmentTransaction transaction = fragment.getParentFragment().getChildFragmentManager().beginTransaction();
        // Hiding rather than removing lets a back press show the caller again, since
        // addToBackStack(null) records both the hide and the add.
        transaction.hide(fragment);
        Log.i("addtobackstack: episodeslistloader", "4");
        transaction.add(R.id.content, episodeListView)
                .addToBackStack(null);
        transaction.show(episodeListView);
        try {
            // commit throws IllegalStateException after the activity has saved its state. That
            // exception is caught, so the list is not shown and writeFragmentMovement is skipped.
            transaction.commit();
            Main.writeFragmentMovement(fragment.getParentFragment().getChildFragmentManager());
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected ArrayList<Episode> doInBackground(Integer... id) {

        // Two ids are read, show then season; a shorter argument list throws
        // ArrayIndexOutOfBoundsException.
        this.showId = id[0];
        this.seasonId = id[1];
        // Only the three checked exceptions are caught and printed, leaving episodeList null so
        // the retry dialog follows.
        try {

            episodeList = loadData(showId, seasonId);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return episodeList;

    }

    /**
     * The Integer ids unbox to int here, so a null id throws a NullPointerException that
     * doInBackground does not catch.
     */
    private ArrayList<Episode> loadData(int showId, int seasonId) throws ParserConfigurationException, SAXException,
            IOException {

        // When offline the method returns null without making a request.
        if (isNetworkAvailable()) {
            String service = "mstw";

            if (isStuffToWatch) {
                service = "stw";
            }

            //Local UTC offset in seconds, including DST savings while they apply
	        TimeZone timezone;
	        // The zone is the device default as reported by Calendar, read at the moment of the
	        // request.
	        timezone = Calendar.getInstance().getTimeZone();
	        // The DST part is what the zone adds now. A zone at UTC+1 with a one-hour saving sends
	        // 3600 + 3600 = 7200 in summer time and 3600 outside it. UTC+5:30 with no DST sends 19800.
	        localTimezone = String.valueOf(timezone.getOffset(System.currentTimeMillis()) / 1000);
        	
            // nospecials is taken from Main.hideSpecials.
            URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=" + service + "&user_id="
                    + Main.user_id + "&hash_key=" + Main.hash_key + "&time=" + localTimezone + "&myshows=" + Main.myShows + "&nospecials="
                    + Main.hideSpecials
                    + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&showid=" + showId + "&season="
                    + seasonId);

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
            SeasonXmlHandler xmlHandler = new SeasonXmlHandler();
            xmlreader.setContentHandler(xmlHandler);
            String response = "";
            // The reply is collected into one string with line breaks dropped, decoded in the
            // platform default charset, and then parsed from memory.
            BufferedReader in = new BufferedReader(
                            new InputStreamReader(url.openStream()));
            String line;
            while ((line = in.readLine()) != null) {
              response += line;
            }
            in.close();
            InputSource inStream = new InputSource();
            inStream.setCharacterStream(new StringReader(response));
            xmlreader.parse(inStream);
            ArrayList<Episode> result = xmlHandler.getEpisodes();
            // Every parsed episode gets the requested show id, which EpisodeRowAdapter2 later
            // reads through getShowId when a row is clicked.
            for (Episode episode : result) {
                episode.setShowId(showId);
            }
            return result;
        }
        return null;
    }

    //Check whether any network connection is available
    public boolean isNetworkAvailable() {

        // True at the first network in CONNECTED state. False when the fragment, activity or
        // ConnectivityManager is missing, when nothing is connected, or when anything throws.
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

        // A null context means no dialog and no retry.
        if (context == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder
                .setTitle("Attention")
                .setMessage(R.string.alert)
                .setCancelable(false)
                .setPositiveButton("Retry",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    	// A fresh loader is needed because an AsyncTask executes only once; it
                    	// reuses the fragment, item, flag and the two stored ids.
                    	EpisodesListLoader episodesListLoader = new EpisodesListLoader(fragment, item, isStuffToWatch);
                    	episodesListLoader.execute(showId, seasonId);
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Cancel only closes the dialog; nothing is reloaded and the calling
                        // screen stays as it was.
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Attention");

        alertDialog.show();
    }

}
