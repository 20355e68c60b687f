/*
 * Loads an episode schedule over the network when the activity is created and shows it as a
 * sectioned list. A LoadDataTask builds the request from the device's UTC offset and the settings
 * in Main, and parses the XML with SeasonXmlHandler. In onPostExecute it wraps each episode in its
 * own one-row StuffToWatchRowAdapter section of a SectionedAdapterDiffRows. A null result opens a
 * network error dialog with a retry option, and an empty one reveals the noResults view.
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
import net.alvetix.android.parser.SeasonXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SeasonsEpisodes extends ListFragment implements IWatched {
	private ListView listView;
    private String localTimezone;
    private LinearLayout progressBar;
    private SectionedAdapterDiffRows episodesAdapter;    
    /**
     * Static, and handed as-is to every StuffToWatchRowAdapter built in onPostExecute.
     */
    static SeasonsEpisodes context;
	
    LightingColorFilter filter = new LightingColorFilter(0x1E3F58, 0x1E3F58);
    LightingColorFilter filterRed = new LightingColorFilter(0x420000, 0x420000);

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		return inflater.inflate(R.layout.season_episode_list_view, container, false);
    }
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView = getListView();
		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);
		
		//load episodes from network.
		LoadDataTask loadDataTask = new LoadDataTask();
		loadDataTask.execute();	

		LayoutInflater mInflater = getActivity().getLayoutInflater();
		episodesAdapter = new SectionedAdapterDiffRows(mInflater);		
	}
	
	/**
	 * Does nothing when the fragment has no view or the layout has no noResults view.
	 */
	public void showNoResultsRow()
	{
		LinearLayout noResults = null;
		if (getView() != null)
		{
			noResults = (LinearLayout) getView().findViewById(R.id.noResults);
			if (noResults != null)
			{
				noResults.setVisibility(View.VISIBLE);
			}
		}
	}
		
	/**
	 * Fetches and parses the schedule on a worker thread; onPreExecute and onPostExecute swap the
	 * progress bar and the list on the main thread.
	 */
	private class LoadDataTask extends AsyncTask<String, String, ArrayList<Episode>>  {
		
        @Override
        protected void onPreExecute() {
        	progressBar.setVisibility(View.VISIBLE);
        	listView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Episode> episodeList) {
        	progressBar.setVisibility(View.INVISIBLE);
    		listView.setVisibility(View.VISIBLE);
        	        			
        	// A null list is checked before attachment; if the fragment is detached, getActivity
        	// is null and showNetworkError returns at once.
        	if (episodeList == null) {
        		showNetworkError(SeasonsEpisodes.this.getActivity());
        	}
        	else if (getActivity() == null)
        	{
        		return;
        	}
        	else if (episodeList.size() == 0) {
       			LinearLayout noResults = (LinearLayout)getView().findViewById(R.id.noResults);
       			if (noResults != null)
       			{
       				noResults.setVisibility(View.VISIBLE);
       			}
       		}
        	else
        	{
        		LayoutInflater mInflater = getActivity().getLayoutInflater();
				for (int i=0; i<episodeList.size(); i++) {
					// Variants 1 and 2 select row types 1 and 2, and any other value falls to type
					// 3. Every episode becomes its own untitled section, so variants 1, 2 and 5
					// give three sections of types 1, 2 and 3.
					if (episodeList.get(i).getEpisodeVariant() == 1) {
						StuffToWatchRowAdapter videoAdapter = new StuffToWatchRowAdapter(mInflater,1,SeasonsEpisodes.this,SeasonsEpisodes.this.episodesAdapter,true,SeasonsEpisodes.context);						
						videoAdapter.addItem(episodeList.get(i));
						SeasonsEpisodes.this.episodesAdapter.addSection("", videoAdapter);
					}
					else if (episodeList.get(i).getEpisodeVariant() == 2) {
						StuffToWatchRowAdapter videoAdapter = new StuffToWatchRowAdapter(mInflater,2,SeasonsEpisodes.this,SeasonsEpisodes.this.episodesAdapter,true,SeasonsEpisodes.context);
						videoAdapter.addItem(episodeList.get(i));
						SeasonsEpisodes.this.episodesAdapter.addSection("", videoAdapter);
					}
					else {
						StuffToWatchRowAdapter videoAdapter = new StuffToWatchRowAdapter(mInflater,3,SeasonsEpisodes.this,SeasonsEpisodes.this.episodesAdapter,true,SeasonsEpisodes.context);
						videoAdapter.addItem(episodeList.get(i));
						SeasonsEpisodes.this.episodesAdapter.addSection("", videoAdapter);
					}
				}
				// The adapter is attached only after every section has been added.
				setListAdapter(SeasonsEpisodes.this.episodesAdapter);
        	}		
        }
        
		@Override
		protected ArrayList<Episode> doInBackground(String... type) {
		    // Checked exceptions are printed and turned into null, which onPostExecute reports
		    // through the network error dialog.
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
			if (!isNetworkAvailable()) {
				return null;
			}
			
			Calendar ci = Calendar.getInstance();
	        TimeZone tz = ci.getTimeZone();
	        // The offset is in seconds. DST savings are added only while daylight time applies
	        // now. For example, a zone one hour ahead with a one-hour DST saving gives
	        // 3600 + 3600 = 7200 in summer time and 3600 outside it.
	        int offset = tz.getOffset(ci.getTimeInMillis())/1000;
			
        	// Stored as a decimal count of seconds, such as "-18000" for a zone five hours behind
        	// UTC outside daylight time.
        	SeasonsEpisodes.this.localTimezone = String.valueOf(offset);

			String params;
			// Main.offset is sent as its own parameter, apart from the device offset that is sent
			// as time.
			params = "&myshows="+Main.myShows+"&nospecials="+Main.hideSpecials+"&offset="+Main.offset+"&calendardays="+Main.calendarDays;

	        String season_api_url;
			season_api_url = Main.ishttps+"://showfeed.example/api/android/v45/services.php?service=schedule&showid=96&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time="+SeasonsEpisodes.this.localTimezone+params;
			
	        URL url = new URL(season_api_url);
		    SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			SeasonXmlHandler seasonXmlHandler = new SeasonXmlHandler();
			xmlreader.setContentHandler(seasonXmlHandler);
			
			// Lines are joined without line breaks and then parsed from a character stream, so the
			// XML's declared encoding is not used to decode it.
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

		    String inputLine;
		    String xml = "";
		 
		    while ((inputLine = in.readLine()) != null) 
		    	xml = xml + inputLine;
		    in.close();	
		    
		    InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(xml));

			xmlreader.parse(is);
			
		 	return seasonXmlHandler.getEpisodes();
		}
			    
	    /**
	     * Returns true at the first CONNECTED network. A detached fragment, a missing connectivity
	     * service (after the dialog is shown) or any exception gives false, and loadData then
	     * returns null.
	     */
	    public boolean isNetworkAvailable() {
	    	try
	    	{
	    		if (SeasonsEpisodes.this.getActivity() != null) {
	    			ConnectivityManager cm = (ConnectivityManager) SeasonsEpisodes.this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    			if (cm == null)
	    			{
	    				showNetworkError(SeasonsEpisodes.this.getActivity());
	    			}
	    			else
	    			{
	    				NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
	    				if (allNetworkInfo != null) {
	    					for (NetworkInfo netInfo : allNetworkInfo) {
	    						if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
	    							return true;
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
	    	return false;
	    }
	
	    /**
	     * The dialog cannot be dismissed by back presses or outside taps. Retry starts a new
	     * LoadDataTask whose results are added as new sections to the same episodesAdapter; Cancel
	     * only closes the dialog.
	     */
	    public void showNetworkError(Context context) {
	    	if (context == null) return;

	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    	builder.setTitle("Attention")
	    	.setMessage(R.string.alert)
	    	.setCancelable(false)
	    	.setPositiveButton("Retry",
	    			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			new LoadDataTask().execute();
	    		}
	    	})
	    	.setNegativeButton("Cancel",
	    			new DialogInterface.OnClickListener() {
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
