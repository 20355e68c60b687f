/*
 * Shows a show's seasons for a serialized Details argument, always fetching them from the network
 * instead of taking a list. onActivityCreated computes the time offset, starts LoadDataTask with
 * the show id, and only then builds the empty sectioned adapter. onPostExecute is posted to the UI
 * thread, so it cannot run until onActivityCreated returns, and the adapter exists before it is
 * filled and set on the list. Each Episode becomes a one-row section through
 * SeasonsListRowAdapter2. The Mark button is hidden but kept in step with the static
 * SeasonsListRowAdapter.markAllWatched flag.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

import net.alvetix.android.dto.Details;
import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.SeasonXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * Fragment that shows the season list of a show
 * 
 */
public class SeasonsListView2 extends ListFragment {

	private String source;
	private String localTimezone;
	static Context context;

	private SectionedAdapterDiffRows seasonVideoAdapter;
	private LinearLayout progressBar;
	private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.seasons_list_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// The details argument must be present: its title goes in the header and its show id goes
		// into the request.
		Bundle bundle = this.getArguments();
		Details details = (Details) bundle.getSerializable("details");

		TextView titleText = (TextView) getView().findViewById(R.id.seasonsText);
		titleText.setText(details.getTitle());
		
		listView = getListView();
		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);
		
		// The time offset (seconds, DST only while it applies now) is set before the task that
		// sends it starts.
		TimeZone tz = Calendar.getInstance().getTimeZone();
		localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);
		
		new LoadDataTask().execute(details.getShowId());
		
		
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		this.seasonVideoAdapter = new SectionedAdapterDiffRows(mInflater);
		
		getListView().setTextFilterEnabled(true);
		
		final Button markWatchedBtn = (Button) getView().findViewById(R.id.MarkWatchedBtn);
		// Although the button is invisible, its label still follows the shared flag and its
		// listener still toggles it.
		markWatchedBtn.setVisibility(View.INVISIBLE);
		
		// The label names the next action, matching what the click handler writes: Done while
		// marking is on, Mark while it is off.
		if(SeasonsListRowAdapter.markAllWatched){
    		markWatchedBtn.setText("Done");
    	}else{
    		markWatchedBtn.setText("Mark");
    	}
		
		Main.trackScreen("Show Details | " + details.getTitle() + " | Season List", getActivity());

		
		markWatchedBtn.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	
	        	if(SeasonsListRowAdapter.markAllWatched){
	        		markWatchedBtn.setText("Mark");
	        	}else{
	        		markWatchedBtn.setText("Done");
	        	}
	        	SeasonsListRowAdapter.markAllWatched = !SeasonsListRowAdapter.markAllWatched; 
	        	seasonVideoAdapter.notifyDataSetChanged(); 
	        }
	    });		
		
	}
	
	private class LoadDataTask extends AsyncTask<Integer, Integer, ArrayList<Episode>> {
		private Integer showId;

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<Episode> seasons) {
			progressBar.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);

			// Null covers no network, a missing id and any load error, and each of them shows the
			// Retry dialog. That call comes before the activity check because showNetworkError
			// returns early on a null context itself.
			if (seasons == null) {
				showNetworkError(getActivity());
				return;
			}
			if (getActivity() == null) {
				return;
			}
			
			LayoutInflater mInflater = getActivity().getLayoutInflater();
		
			// Same split as in SeasonsListView: row kind 1 for a named episode, kind 2 otherwise,
			// with one empty-caption section each.
			for(int i = 0; i < seasons.size(); i++){
				if(seasons.get(i).getEpisodeName() != null){
	        		SeasonsListRowAdapter2 namesList = new SeasonsListRowAdapter2(mInflater, 1, SeasonsListView2.this, seasonVideoAdapter);					        	
		            namesList.addItem(seasons.get(i));
		            seasonVideoAdapter.addSection("", namesList); 

		        }else{		        	
		        	SeasonsListRowAdapter2 namesList = new SeasonsListRowAdapter2(mInflater, 2, SeasonsListView2.this, seasonVideoAdapter);					        	

		            namesList.addItem(seasons.get(i));
		        	seasonVideoAdapter.addSection("", namesList); 
		        	
		        }
	        }
	    	
			// The adapter is attached only after it is filled, so the list has no adapter until a
			// load succeeds.
			SeasonsListView2.this.setListAdapter(seasonVideoAdapter);
		}

		@Override
		protected ArrayList<Episode> doInBackground(Integer... showIds) {
			// A call with no id logs and returns null, which leads to the error dialog in
			// onPostExecute.
			if (showIds == null || showIds.length == 0) {
				Log.e("LoadDataTask", "No show ID provided");
				return null;
			}
			// Kept on the task so the Retry button can start a new task for the same show.
			this.showId = showIds[0];
			ArrayList<Episode> seasons = null;
			try {
				seasons = loadData(showId);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return seasons;
		}

		private ArrayList<Episode> loadData(int showId) throws ParserConfigurationException, SAXException, IOException {
			if (!isNetworkAvailable()) {
				return null;
			}

			// Unlike SeasonsListView, the service value is fixed and the time offset comes from
			// the field set before the task started.
			URL url = new URL(
					Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=schedule&showid=" + showId + "&user_id=" + Main.user_id +
					"&nospecials=" + Main.hideSpecials + "&hash_key=" + Main.hash_key +
					"&time=" + localTimezone + "&myshows=" + Main.myShows + "&offset=" + Main.offset +
					"&calendardays=" + Main.calendarDays);
			
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			/* Keep external entities out of the parsed document */
			try {
				// Keeps external entities named in the response from being resolved; if the parser
				// rejects a feature, parsing still goes on.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			/* Create a new ContentHandler and apply it to the XML-Reader */
			SeasonXmlHandler handler = new SeasonXmlHandler();
			xr.setContentHandler(handler);

			// The response lines are concatenated without line breaks into one string, which is
			// then parsed from memory.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(url.openStream()));

			String xml = "";
			String inputLine = "";
			while ((inputLine = in.readLine()) != null) {
				xml += inputLine;
			}
			in.close();

			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xml));

			/* Parsing the XML-File */
			xr.parse(inputSource);						
			return handler.getEpisodes();
		}
		
		/**
		 * Uses the activity's application context. It returns false when there is no activity, no
		 * CONNECTED network or an exception; a null ConnectivityManager also shows the dialog.
		 */
		public boolean isNetworkAvailable() {
			try {
				if (getActivity() != null) {
					ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivityManager == null) {
						showNetworkError(getActivity());
					} else {
						NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
						if (netInfo != null) {
							for (NetworkInfo ni : netInfo) {
								if (ni.getState() == NetworkInfo.State.CONNECTED) {
									return true;
								}
							}
						}
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return false;
		}

	
		/**
		 * Retry runs a new task with the stored showId, because an AsyncTask executes only once;
		 * Cancel just closes the dialog.
		 */
		public void showNetworkError(Context context) {
			if (context == null) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention").setMessage(net.alvetix.android.R.string.alert).setCancelable(false)
			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new LoadDataTask().execute(showId);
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
}
