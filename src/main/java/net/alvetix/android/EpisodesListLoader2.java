/*
 * Loads one season's episodes for a show from the schedule web service in the background, parses
 * the XML with SeasonXmlHandler, and then, on the UI thread, swaps the calling fragment for an
 * EpisodeListView2 that carries the list. The task must be executed with the show id and then the
 * season id. doInBackground saves both in fields so that onPostExecute and the Retry button can
 * reuse them. When no connected network is reported or the load throws, the result is null and a
 * dialog offers to retry with a fresh task for the same fragment and view.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.SeasonXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EpisodesListLoader2 extends AsyncTask<Integer, Integer, ArrayList<Episode>> {
    private final ProgressDialog dialog;
    private final Fragment fragment;
    private final View item;
    /**
     * Set only in doInBackground from the execute arguments and null until then; onPostExecute and
     * the Retry handler read them afterwards.
     */
    private Integer showId;
    private Integer seasonId;
    /**
     * Stays null if loadData throws before assigning it, which is what makes doInBackground return
     * null on failure.
     */
    private ArrayList<Episode> episodeList;

    /**
     * The progress dialog is built from the fragment's activity, so the fragment is expected to be
     * attached when the task is created; v may be null and is checked before use.
     */
    public EpisodesListLoader2(Fragment fragment, View v)  {
        this.fragment = fragment;
        dialog = new ProgressDialog(fragment.getActivity());
        item = v;
    }
    @Override
    protected void onPreExecute() {

        dialog.setMessage("Loading data...");

    }

    /**
     * Does nothing once the fragment is no longer visible, so no transaction is committed for a
     * screen the user has already left. The list is null when offline or on failure, and the
     * retry dialog is shown then.
     */
    protected void onPostExecute(final ArrayList<Episode> episodeList) {
        if(!fragment.isVisible())
            return;
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // The tapped row is deselected once loading ends, whether it succeeded or not, as long as
        // the fragment is still visible.
        if(item!=null)
            item.setSelected(false);
        // A null list (offline or failed) gets the retry dialog instead of the list.
        if(episodeList==null) {
            showNetworkError(fragment.getActivity());
            return;
        }
        EpisodeListView2 episodeListView = new EpisodeListView2();
        Bundle bundle = new Bundle();
        // seasonId is set in doInBackground from the second execute argument.
        bundle.putSerializable("seasonId", seasonId);
        bundle.putSerializable("episodeList",episodeList);
        episodeListView.setArguments(bundle);
        // The transaction goes through the parent fragment's child manager, so this fragment must
        // be nested. Hiding it rather than removing it keeps its views and state, and the
        // back-stack entry lets Back undo both the hide and the add.
        FragmentManager m = fragment.getParentFragment().getChildFragmentManager();
        FragmentTransaction t = m.beginTransaction();
        t.hide(fragment);
        Log.i("addtobackstack: episodeslistloader2", "5");
        t.add(R.id.content, episodeListView).addToBackStack(null);
        t.show(episodeListView);
        t.commit();

        Main.writeFragmentMovement(fragment.getParentFragment().getChildFragmentManager());
    }


    protected ArrayList<Episode> doInBackground(final Integer... args) {
        // The first argument is the show id and the second is the season id; passing fewer than
        // two throws ArrayIndexOutOfBoundsException.
        showId = args[0];
        seasonId = args[1];
        try {
            episodeList = loadData(showId,seasonId);
            return episodeList;

        }catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return episodeList;
    }

    /**
     * Returns null with no network. Otherwise it builds the request from the show id, the season
     * and the global settings in Main, reads the whole response into one string without its line
     * breaks, and parses that string.
     */
    private ArrayList<Episode> loadData(int id, int season) throws ParserConfigurationException, SAXException, IOException {
        if(!isNetworkAvailable())
            return null;
        URL url;
        url = new URL(Main.ishttps+"://tvschedule.example/api/android/v45/services.php?service=schedule&showid=" + id + "&nospecials=" + Main.hideSpecials + "&season=" + season + "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key+"&time=7200&myshows="+Main.myShows+"&offset="+Main.offset+"&calendardays="+Main.calendarDays);
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        final SAXParser sp = spf.newSAXParser();
        final XMLReader xr = sp.getXMLReader();

        final SeasonXmlHandler handler = new SeasonXmlHandler();
        xr.setContentHandler(handler);
        String result = "",line;

        BufferedReader in = new BufferedReader(
                new InputStreamReader(url.openStream()));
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
        ArrayList<Episode> episodes = handler.getEpisodes();
        // The show id passed in is set on every parsed episode, so each episode handed to
        // EpisodeListView2 carries its show.
        for (Episode episode : episodes) {
            episode.setShowId(id);
        }
        return episodes;
    }

    /**
     * Returns true as soon as any reported network is CONNECTED. It returns false when the
     * fragment or its activity is null, when the manager is missing, when there are no networks,
     * or when anything throws.
     */
    public boolean isNetworkAvailable() {
        try{
            if(fragment!=null && fragment.getActivity()!=null) {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    showNetworkError(fragment.getActivity());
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
     * Does nothing for a null context. The dialog cannot be cancelled by touching outside it, so
     * the user must choose Retry or Cancel.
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
                                        // An AsyncTask instance runs only once, so Retry starts a
                                        // new task, passing the ids stored by this run.
                                        new EpisodesListLoader2(fragment,item).execute(showId,seasonId);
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
}
