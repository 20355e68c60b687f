/*
 * Shows a show's seasons in a list fragment where each section holds one row adapter with a single
 * Episode. onActivityCreated reads the title, show id, mode flag and a serialized episode list
 * from the arguments, then fills the sectioned adapter from that list. The Mark button flips the
 * static SeasonsListRowAdapter.markAllWatched flag for every row. refresh, called from outside
 * through Refreshable, acts only while the static needsRefresh flag is set: it empties the adapter
 * and runs LoadDataTask, which downloads and parses the season XML off the main thread and
 * rebuilds the same kind of sections. refresh uses the views, inflater and adapter stored by
 * onActivityCreated, so it must come after that call.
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

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.SeasonXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 
 * Fragment that shows the season list of a show
 * 
 */
public class SeasonsListView extends ListFragment implements Refreshable {

	private String localTimezone;
	/**
	 * Static, so every instance shares it; isNetworkAvailable treats a null value as a usable
	 * network.
	 */
	static Context context;
	private LinearLayout progressBar;

	private ListView listView;
	/**
	 * Static flag that refresh reads and clears; while it is false, refresh does nothing.
	 */
	public static boolean needsRefresh = false;

	private Integer showId;

	/**
	 * Picks the request's service value ("stw" when true, "mstw" otherwise) and is passed on to
	 * every row adapter.
	 */
	private boolean isStuffToWatch;

	/**
	 * Holds one section per episode; refresh clears it and LoadDataTask refills the same object.
	 */
	private SectionedAdapterDiffRows seasonVideoAdapter;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.seasons_list_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				

		// The arguments must hold episodeTitle, showId, isStuffToWatch and seasonList, because the
		// loop below calls size on the list; getInt gives 0 when showId is absent.
		Bundle bundle = this.getArguments();
		String inputName = bundle.getString("episodeTitle");
		showId = bundle.getInt("showId");
		isStuffToWatch = bundle.getBoolean("isStuffToWatch");

		TextView titleText = (TextView) getView().findViewById(R.id.seasonsText);
		titleText.setText(inputName);
		
		ArrayList<Episode> seasonList = (ArrayList<Episode>) bundle.getSerializable("seasonList"); 
				
		mInflater = getActivity().getLayoutInflater();
		this.seasonVideoAdapter = new SectionedAdapterDiffRows(mInflater);
		
		// Each episode gets its own section with an empty caption: row kind 1 when the episode has
		// a name, kind 2 when it has none. For example, [named, unnamed] gives two sections of
		// kinds 1 and 2.
		for(int i = 0; i < seasonList.size(); i++){
			
			if(seasonList.get(i).getEpisodeName() != null){
				
				SeasonsListRowAdapter namesList = new SeasonsListRowAdapter(mInflater, 1, this, seasonVideoAdapter, isStuffToWatch);
				namesList.addItem(seasonList.get(i));			
				seasonVideoAdapter.addSection("", namesList); 
	        }else{
	        	SeasonsListRowAdapter namesList = new SeasonsListRowAdapter(mInflater, 2, this, this.seasonVideoAdapter, isStuffToWatch);					        	
	            namesList.addItem(seasonList.get(i));
	        	seasonVideoAdapter.addSection("", namesList); 
	        	
	        }
		}
		
        setListAdapter(seasonVideoAdapter);
		
		listView = getListView();
		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);		
		
		listView.setTextFilterEnabled(true);
		
		
		Main.trackScreen("Episodes Tab | " + inputName + " | Season List", getActivity());
		
		final Button markWatchedBtn = (Button) getView().findViewById(R.id.MarkWatchedBtn);	
				
		markWatchedBtn.setOnClickListener(new View.OnClickListener() {

	        public void onClick(View v) {
	        	
	        	// The flag is static on SeasonsListRowAdapter, so it reaches every row adapter and
	        	// outlives this fragment. The label names the next action: when true flips to
	        	// false, the button reads Mark.
	        	if(SeasonsListRowAdapter.markAllWatched){
	        		markWatchedBtn.setText("Mark");
	        	}else{
	        		markWatchedBtn.setText("Done");
	        	}
	        	SeasonsListRowAdapter.markAllWatched = !SeasonsListRowAdapter.markAllWatched; 
	        	// The adapter is notified so every row redraws with the new flag.
	        	seasonVideoAdapter.notifyDataSetChanged(); 
	        }
	    });	
						
	}
	
	
	@Override
	public void refresh() {
		Log.d("refresh na seasonslistview", "az");
		// needsRefresh is cleared as soon as the task starts, not when it ends, so a second
		// refresh during the download does nothing.
		if(needsRefresh){
			// The old sections go first, because onPostExecute appends to the adapter and would
			// otherwise duplicate every row.
			seasonVideoAdapter.removeAll();
			new LoadDataTask(isStuffToWatch).execute(showId);
			needsRefresh = false;
		}
	}
	
	/**
	 * Runs one load per instance, because an AsyncTask executes only once. onPreExecute and
	 * onPostExecute run on the UI thread and swap the progress bar and the list around the
	 * background download.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, ArrayList<Episode>> {
		private ArrayList<Episode> episodeList;
		private Integer showId;
		private final boolean isStuffToWatch;

		public LoadDataTask(boolean isStuffToWatch) {
			this.isStuffToWatch = isStuffToWatch;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<Episode> episodeList) {
			// The views are restored before the early returns, so a failed or detached load does
			// not leave the spinner showing; a null result adds no rows and shows no message.
			progressBar.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);

			if (getActivity() == null) {
				return;
			}
			if (episodeList == null) {
				return;
			}
			
			for(int i = 0; i < episodeList.size(); i++){
				
				if(episodeList.get(i).getEpisodeName() != null){
					SeasonsListRowAdapter namesList = new SeasonsListRowAdapter(mInflater, 1, SeasonsListView.this, seasonVideoAdapter, isStuffToWatch);					        	
		            namesList.addItem(episodeList.get(i));
					seasonVideoAdapter.addSection("", namesList); 
		        }else{
		        	SeasonsListRowAdapter namesList = new SeasonsListRowAdapter(mInflater, 2, SeasonsListView.this, seasonVideoAdapter, isStuffToWatch);					        	
		            namesList.addItem(episodeList.get(i));
		            seasonVideoAdapter.addSection("", namesList); 
		        }
			}

			// A notify is enough here, because the list already uses this adapter, set in
			// onActivityCreated.
			seasonVideoAdapter.notifyDataSetChanged();
		}

		@Override
		protected ArrayList<Episode> doInBackground(Integer... id) {
			// A setup, parse or I/O failure is only printed and leaves episodeList null, which
			// onPostExecute treats as nothing to add.
			showId = id[0];
			try {
				episodeList = loadData(showId);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return episodeList;
		}

		private ArrayList<Episode> loadData(int showId) throws ParserConfigurationException, SAXException, IOException {
			// With no network the result is null, so the load ends with an empty list.
			if (!isNetworkAvailable()) {
				return null;
			}
			String service = isStuffToWatch ? "stw" : "mstw";
			TimeZone tz = Calendar.getInstance().getTimeZone();
			// This is the offset in seconds, with the DST savings added only while they apply now.
			// A raw offset of +2h (7200000 ms) with 3600000 ms of savings gives "10800" in summer
			// time and "7200" outside it. Zones without DST add 0.
			localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);
						
			// Every query value except the service, the offset computed above and the show id
			// comes from Main's static settings.
			URL url = new URL(Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=" + service + "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=" + localTimezone + "&myshows=" +  Main.myShows + "&nospecials=" + Main.hideSpecials + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&showid="+showId);			 		
			
			
			/* Get a SAXParser from the SAXPArserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
		 	SAXParser sp = spf.newSAXParser();
			 		
			/* Get the XMLReader of the SAXParser we created. */
			XMLReader xr = sp.getXMLReader();
			/* Keep external entities out of the parsed document */
			try {
				// Both external-entity features are turned off so the parser does not fetch
				// outside resources named in the response. If the parser rejects a feature, the
				// error is printed and parsing goes on.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			/* Create a new ContentHandler and apply it to the XML-Reader */
			SeasonXmlHandler handler = new SeasonXmlHandler();
			xr.setContentHandler(handler);
				 		

			// The whole response is read into one string before parsing. readLine drops line
			// breaks, so lines join with nothing between them: "<a>" and "</a>" become "<a></a>".
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
		 		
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
			// The handler collects episodes during parse, so its list is complete only after parse
			// returns.
			return handler.getEpisodes();
		}
		
		/**
		 * Returns true as soon as any reported network is CONNECTED. A null static context counts
		 * as available; a null ConnectivityManager shows the error dialog and returns false; any
		 * exception also returns false.
		 */
		public boolean isNetworkAvailable() {
			if (context == null) {
				return true;
			}
	
			try {
				if (context != null) {
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (connectivityManager == null) {
						showNetworkError(context);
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
		 * Retry starts a fresh task with the same mode and show id, because a finished AsyncTask
		 * cannot run again. Cancel only closes the dialog.
		 */
		public void showNetworkError(final Context context) {
			if (context == null) {
				return;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention").setMessage(net.alvetix.android.R.string.alert).setCancelable(false)
			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new LoadDataTask(isStuffToWatch).execute(showId);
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
