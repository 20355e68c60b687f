/*
 * Loads one show's overview from the next-episode.net API and opens it in a detail screen.
 * execute(showId) runs doInBackground, which calls the instance loadData. loadData checks
 * connectivity, builds the overview URL, reads the whole XML reply into a string and parses it
 * with DetailsXmlHandler. onPostExecute then hides the calling fragment and adds a DetailedView
 * carrying the Details in its arguments, with a back-stack entry. showId is kept in a field so the
 * retry dialog can rerun the same request. The static loadData overload fetches the same service
 * with different query parameters and no connectivity check.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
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

import net.alvetix.android.dto.Details;
import net.alvetix.android.parser.DetailsXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The type parameters are (show id input, unused progress, parsed Details result); one instance
 * serves one request.
 */
public class DetailsLoader extends AsyncTask<Integer, Integer, Details> {

    /**
     * Taken from the fragment's activity at construction and used only to read the device's
     * 12/24-hour clock setting.
     */
    private Context ctx;
    private final Fragment fragment;
    /**
     * The list row that was tapped; it is deselected once the detail screen has been added.
     */
    private View selectedItem;
    private Details details;
    private Integer showId;

    public DetailsLoader(Fragment f, View view) {
        this.fragment = f;
        this.selectedItem = view;
        ctx = f.getActivity();
    }

    public Details getDetails() {
        return details;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Details result) {
        try {
            // A null result means there was no network or a parse or IO exception was swallowed in
            // doInBackground. A hidden or detached fragment means the user has left, so nothing is
            // shown.
            if (result == null || fragment == null || !fragment.isVisible() || fragment.getActivity() == null)
                return;

            DetailedView overview = new DetailedView();
            Bundle b = new Bundle();
            b.putSerializable("details", result);
            overview.setArguments(b);
            // Needs a nested fragment: getParentFragment() must be non-null, or the
            // NullPointerException is caught and printed below.
            FragmentTransaction ft = fragment.getParentFragment().getChildFragmentManager().beginTransaction();
            ft.hide(fragment);
            Log.i("addtobackstack: detailsloader", "3");


            // addToBackStack(null) lets Back undo both the add and the hide, bringing the list
            // fragment back.
            ft.add(R.id.content, overview).addToBackStack(null);
            ft.show(overview);
            ft.commit();
            Main.writeFragmentMovement(fragment.getParentFragment().getChildFragmentManager());

            if (selectedItem != null)
                selectedItem.setSelected(false);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    protected Details doInBackground(Integer... params) {
        // Only the first parameter is read; it is stored so that a Retry in showNetworkError can
        // reuse it.
        showId = params[0];
        try {
            // All three checked exceptions leave details null, which onPostExecute treats as "show
            // nothing".
            details = loadData(showId);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return details;

    }


    private Details loadData(Integer showId) throws ParserConfigurationException, SAXException, IOException {

        if (!isNetworkAvailable())
            return null;

        // hourformat is "1" on a 12-hour device and "0" on a 24-hour one, so a phone set to 24h
        // sends hourformat=0.
        URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=overview&ver=2&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&show_id=" + showId + "&hourformat=" + (!DateFormat.is24HourFormat(ctx) ? "1" : "0"));

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();

        XMLReader xr = sp.getXMLReader();

        DetailsXmlHandler handler = new DetailsXmlHandler();
        xr.setContentHandler(handler);

        // Lines are joined without their line breaks, which is harmless for XML markup. The
        // finally block closes the stream even if a read fails.
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        String xml = "";
        String inputLine;
        try {
            while ((inputLine = in.readLine()) != null)
                xml += inputLine;
        } finally {
            in.close();
        }

        InputSource inSource = new InputSource();
        inSource.setCharacterStream(new StringReader(xml));

        xr.parse(inSource);

        Details details = handler.getDetails();
        // Stamps the requested id onto the result, so the Details carries the id it was requested
        // for.
        details.setShowId(showId);

        return details;
    }

    /**
     * Unlike the instance version, this sends a fixed time=7200 plus Main's myshows, offset and
     * calendardays values. It skips the connectivity check, parses the stream directly, and leaves
     * the show id unset on the result.
     */
    public static Details loadData(Integer showId, Context ctx) throws ParserConfigurationException, SAXException, IOException {


        URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=overview&ver=2&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=" + 7200 + "&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&show_id=" + showId);

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();

        XMLReader xr = sp.getXMLReader();

        DetailsXmlHandler handler = new DetailsXmlHandler();
        xr.setContentHandler(handler);

        InputSource is = new InputSource(url.openStream());

        xr.parse(is);

        Details details = handler.getDetails();

        return details;
    }

    //check for network connectivity
    public boolean isNetworkAvailable() {
        // Returns true only if some network reports CONNECTED. It returns false when the fragment
        // or its activity is gone, when no ConnectivityManager is available (in which case the
        // retry dialog is shown as well), when no network is connected, or on any exception.
        try {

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
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * The dialog cannot be dismissed by tapping outside it. Retry builds a fresh DetailsLoader
     * with the same fragment, row and showId, because an AsyncTask instance can be executed only
     * once.
     */
    public void showNetworkError(final Context context) {
        if (context == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Attention")
                .setMessage(R.string.alert)
                .setCancelable(false)
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DetailsLoader(fragment, selectedItem).execute(showId);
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
}
