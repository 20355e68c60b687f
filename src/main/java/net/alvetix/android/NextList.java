/*
 * Shows a list of upcoming episodes in one of two modes, Next or Schedule, fetched as XML from a
 * web service and parsed off the main thread. onActivityCreated wires the mode radio buttons, the
 * filter popup and the pro button, then starts a LoadDataTask. Each load fetches and parses the
 * data, then on completion clears and rebuilds the sectioned adapter: one unlabeled section in
 * Next mode, one section per day in Schedule mode. Reloads come from mode switches, filter
 * choices, the static needsRefresh flag via refresh, the network alert's Retry button, and an idle
 * timer checked in onResume and refresh. The mode is kept in the shared preference isSchedule, and
 * flags from each parse feed static state in Main.
 */
package net.alvetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;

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
import net.alvetix.android.parser.WhatsNewXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NextList extends ListFragment implements Refreshable {

	/**
	 * Outer adapter holding one section per day in Schedule mode or a single unlabeled section in
	 * Next mode; created in onActivityCreated and cleared before each rebuild.
	 */
	private SectionedAdapter whatsNewVideoAdapter;
	private ListView listView;
	private LinearLayout progressBar;
	/**
	 * Null until onActivityCreated calls resetTimer, so checkTimerForReload needs that to have run
	 * first.
	 */
	private Long timeSinceReload;
	private Drawable nextDivider;
	/**
	 * Static, so it is shared by every instance; set by the filter menu and reset to false once
	 * refresh has acted on it.
	 */
	public static boolean needsRefresh = false;
	private RadioButton nextButton;
	private RadioButton scheduleButton;
	/**
	 * True selects the schedule service and day sections; read from preferences in onCreateView
	 * and written back by the mode buttons.
	 */
	private boolean isSchedule =false;
	private String localTimezone;
	/**
	 * Sent as the filter parameter in Schedule mode only: 0, 1 or 2 as picked in the filter popup;
	 * starts at 0 for each new instance.
	 */
	private Integer scheduleFilter = 0;
	private ImageButton filterButton;


	
	private AdapterView.OnItemClickListener listener;
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		listener = l;
	}
	/**
	 * Does nothing unless a listener was set; otherwise marks the row's item view selected before
	 * forwarding the click unchanged.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener != null) {
			v.findViewById(R.id.item).setSelected(true);
			listener.onItemClick(l, v, position, id);
		}
	}
	

	public NextList() {
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here so isSchedule is known before onActivityCreated sets the radio buttons and the
		// first load builds its URL.
		isSchedule = Main.preferences.getBoolean("isSchedule", false);
        return inflater.inflate(R.layout.whatsnew_list_view, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState); 
        // listView and progressBar must be assigned before execute, because AsyncTask runs
        // onPreExecute synchronously inside execute on this thread.
        listView = getListView();
        progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);

        new LoadDataTask().execute();
        resetTimer();
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Created after execute yet still in time: onPostExecute is posted to the main thread and
        // cannot run until this method returns.
        whatsNewVideoAdapter = new SectionedAdapter(layoutInflater, true);
        
        Button proButton = (Button) getView().findViewById(R.id.probutton);
        
        proButton.setOnClickListener(new View.OnClickListener() {
            
 
 			@Override
 			public void onClick(View currentView) {
 				Main.showProTeaser(currentView.getContext());
 			}
 		});
   
    nextButton = (RadioButton) getView().findViewById(R.id.nextbutton);
    scheduleButton = (RadioButton) getView().findViewById(R.id.schedulebutton);
    
    if(Main.isSmallDevice()){
    scheduleButton.setText("Schedule");
    nextButton.setText("Next");
    }
    filterButton = (ImageButton) getView().findViewById(R.id.scheduleFilters);
    
    // Restores Schedule mode: the checked button is disabled so tapping it again does nothing, and
    // the filter button is made visible for this mode.
    if(isSchedule){
		nextButton.setChecked(false);
	    scheduleButton.setChecked(true);
	    scheduleButton.setEnabled(false);
	    filterButton.setVisibility(View.VISIBLE);
    	}
    
    filterButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			 PopupMenu popup = new PopupMenu(view.getContext(), view);
	           MenuInflater inflater = popup.getMenuInflater();
	           inflater.inflate(R.layout.popup_menu_schedule, popup.getMenu());
	           popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Items are matched by their title text, ignoring case; each known choice sets
					// the filter and forces refresh to clear and reload. A title that matches none
					// is still consumed by returning true.
					if(item.toString().equalsIgnoreCase("My active shows")){
						scheduleFilter = 0;
						needsRefresh = true;
						refresh();
					 }
					
					if(item.toString().equalsIgnoreCase("Shows from prominent channels")){
						scheduleFilter = 1;
						needsRefresh = true;
						refresh();
					 }
					if(item.toString().equalsIgnoreCase("Shows from all channels")){
						scheduleFilter = 2;
						needsRefresh = true;
						refresh();
					 }
						return true;
					}
				});

	           popup.show();		}
	});
    
	nextButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The enabled check turns a tap on the already active mode into a no-op; switching
			// disables this button and enables the other.
			if(nextButton.isEnabled()){
				
			
			scheduleButton.setEnabled(true);
			nextButton.setEnabled(false);
			nextButton.refreshDrawableState();
			
			
			isSchedule = false;
			// Saved with apply so the mode survives recreation, where onCreateView reads it back.
			SharedPreferences.Editor editor = Main.preferences.edit();
			editor.putBoolean("isSchedule", isSchedule);
			editor.apply();
			
			filterButton.setVisibility(View.GONE);
			
			// Reloads without clearing the adapter first; onPostExecute clears it when the result
			// arrives.
			new LoadDataTask().execute();
			resetTimer();
			Main.trackScreen("Next Tab", getActivity());
			
			}
		}
	});
	
	

	scheduleButton.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(scheduleButton.isEnabled()){
			nextButton.setEnabled(true);
			scheduleButton.setEnabled(false);
			scheduleButton.refreshDrawableState();
			isSchedule = true;
			SharedPreferences.Editor editor = Main.preferences.edit();
			editor.putBoolean("isSchedule", isSchedule);
			editor.apply();
			
			filterButton.setVisibility(View.VISIBLE);
			
			new LoadDataTask().execute();
			resetTimer();
			Main.trackScreen("Schedule Tab", getActivity());
			}
		}
	});
        checkProButton();
        
    }

	@Override
	public void refresh() {
		checkProButton();
    	checkTimerForReload();
    	if (needsRefresh) {
        	whatsNewVideoAdapter.removeAll();
    		new LoadDataTask().execute();
    		resetTimer();
    		needsRefresh = false;
    	}
	}
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		// tierCheck is skipped while detached, since it needs the activity.
		if(getActivity()!=null)
		Main.tierCheck(getActivity());
		checkTimerForReload();
		checkProButton();
		
		Log.i("Vajno", "onResume next list" + Integer.toString(Main.LaunchWithId) +"maintobe = " + Main.tabtobe);
		
		super.onResume();
		
		// A pending launch id opens its details once, and only when the target tab is 1; clearing
		// LaunchWithId afterwards keeps later resumes from reopening it. The first visible row
		// view is passed to DetailsLoader.
		if(Main.LaunchWithId!=0 && Main.tabtobe==1){
		Log.i("Main.LaunchWithId", Integer.toString(Main.LaunchWithId));
		new DetailsLoader(NextList.this, listView.getChildAt(0)).execute(Main.LaunchWithId);
		Main.LaunchWithId = 0;
		
		}
		
	}

	private void resetTimer() {
		// Stores the time in seconds. For example, reset at 10 and checked at 50 gives 40 seconds
		// idle, which is compared with Main.timeIdleBeforeRefresh.
		timeSinceReload = Calendar.getInstance().getTimeInMillis() / 1000;
	}

	/**
	 * Reloads only when strictly more than Main.timeIdleBeforeRefresh seconds have passed: with a
	 * limit of 300, a reset at 1000 reloads on a check at 1301 but not at 1300.
	 */
	private void checkTimerForReload() {
		if ((Calendar.getInstance().getTimeInMillis() / 1000
				- timeSinceReload) > Main.timeIdleBeforeRefresh) {
			needsRefresh = true;
	        whatsNewVideoAdapter.removeAll();
			new LoadDataTask().execute();
			resetTimer();
			needsRefresh = false;
		}
	}
	
	/**
	 * Fetches and parses on a worker thread and rebuilds the adapter on the main thread. A null
	 * result means offline, detached or a fetch or parse failure and brings up the network alert;
	 * an empty list shows the noResults view instead.
	 */
	private class LoadDataTask extends AsyncTask<String, String, ArrayList<Episode>> {
		
        @Override
        protected void onPreExecute() {
        	progressBar.setVisibility(View.VISIBLE);
        	listView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<Episode> episodes) {
        	progressBar.setVisibility(View.INVISIBLE);
        	listView.setVisibility(View.VISIBLE);

        	// The view may be gone by the time loading ends; progress and list visibility are
        	// restored before this check either way.
        	if (getView() == null)
        		return;
        	whatsNewVideoAdapter.removeAll();
            if (episodes != null) {
            	if (getActivity() == null) {
            		return;
            	}

    			if (episodes.size() == 0) {
    				LinearLayout noResults = (LinearLayout) getView().findViewById(R.id.noResults);
    				if (noResults != null) {
    					noResults.setVisibility(View.VISIBLE);
    				}
    				setListAdapter(whatsNewVideoAdapter);
    			} else {
    				LinearLayout noResults = (LinearLayout) getView().findViewById(R.id.noResults);
    				if (noResults != null) {
    					noResults.setVisibility(View.GONE);
    				}
    				

                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                
                WhatsNewRowAdapter adapterEpisodes = new WhatsNewRowAdapter(getActivity(), layoutInflater,isSchedule);

            	nextDivider = listView.getDivider();
                // Schedule mode: a new inner adapter and section start whenever the day name
                // changes, with the day as header and no dividers. With Mon 20:00 A, Mon 20:00 B,
                // Mon 21:00 C, Tue 20:00 D, section Mon gets A with its hour, B without, C with
                // its hour, and section Tue gets D with its hour.
                if (isSchedule) {
                	whatsNewVideoAdapter.setWithHeader(true);
                	listView.setDividerHeight(0);
                	
                	adapterEpisodes = new WhatsNewRowAdapter(getActivity(), layoutInflater,isSchedule);
                	
    				String lastEpisodeHour = "";
    				String lastDay_Name="";
    				boolean hasDate;
                	
    				for (int i = 0; i < episodes.size(); i++) {
    					// the hour is shown only for the first episode of each day/hour slot
    					hasDate = false;
    					// The slot key uses the original day name, taken before the section check
    					// below renames the first episode of a day.
    					if (!(episodes.get(i).getDay_name()+episodes.get(i).getEpisodeHour()).equals(lastEpisodeHour)) {
    						lastEpisodeHour = episodes.get(i).getDay_name()+episodes.get(i).getEpisodeHour();
    						hasDate = true;
    					}
    					
                		if (lastDay_Name != null && !lastDay_Name.equals(episodes.get(i).getDay_name())) {
                			adapterEpisodes = new WhatsNewRowAdapter(getActivity(), layoutInflater,isSchedule);
                			lastDay_Name = episodes.get(i).getDay_name();
			                whatsNewVideoAdapter.addSection(episodes.get(i).getDay_name(), adapterEpisodes);
			                // Once its day name has served as the section title, the first episode
			                // of each day gets the day name "isfirst"; its slot key was already
			                // recorded.
			                episodes.get(i).setDay_name("isfirst");
                		}
                		
                		if(!hasDate){
			                adapterEpisodes.addItemNoHour(episodes.get(i));
                		}
                		else{
    			        adapterEpisodes.addItem(episodes.get(i));
                		}
	                }
                }
                else{
                	// Next mode: all episodes go into one unlabeled section, with no header and
                	// one-pixel dividers.
                	listView.setDividerHeight(1);
                	whatsNewVideoAdapter.setWithHeader(false);
		            adapterEpisodes.addAll(episodes);
		            whatsNewVideoAdapter.addSection("", adapterEpisodes);
                }



                setListAdapter(whatsNewVideoAdapter);
                
                // loadData sets this flag when the response asks for an upgrade prompt; clearing
                // it here makes the teaser show once.
                if (Main.shouldShowTeaser == true) {
                	Main.shouldShowTeaser = false;
                	Main.showProTeaser(getActivity());
                	Main.trackEvent("Forced Pro Upgrade Window", "From What's Next Tab", "", getActivity());
                	
                }
				if (getActivity() != null && getActivity().getActionBar().getSelectedNavigationIndex() == 1) {
	                	Main.showWhatsNew(getActivity());
				}
    			}
            } else {
            	// A null result covers offline, detached and failed loads alike; getActivity may
            	// be null here, which showNetworkError ignores.
            	showNetworkError(getActivity());
            }
        }

        @Override
		protected ArrayList<Episode> doInBackground(String... args) {
            // Any parser or I/O failure is printed and turned into a null result, which
            // onPostExecute treats as a network error.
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

		private ArrayList<Episode> loadData() 
				throws ParserConfigurationException,
				SAXException, IOException {

			// When detached, isOnline returns true. The activity check below then returns null.
			if (isOnline() == false) {
				return null;
			}
			
			// Read once: this runs on the worker thread, where the fragment may detach meanwhile.
			final Activity activity = getActivity();
			if (activity == null) {
				return null;
			}
			
			
			Calendar now = Calendar.getInstance();
			TimeZone timeZone = now.getTimeZone();
			// Offset in seconds as text: the raw offset plus the zone's DST savings, so 3600000 ms
			// and 3600000 ms give "7200".
			localTimezone = String.valueOf(timeZone.getRawOffset()/1000 + timeZone.getDSTSavings()/1000);

			URL url;
			 
			
			// Both services send user_id, hash_key, the selected navigation tab, tier, and
			// hourformat 0 for a 24-hour clock or 1 for a 12-hour clock; the schedule service also
			// sends the filter.
			if(!isSchedule){
			url = new URL(Main.ishttps+"://tvlisting.example/api/android/v45/services.php?service=next&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&currentTab="+activity.getActionBar().getSelectedNavigationIndex()+"&tier="+Main.tier +"&hourformat=" +(DateFormat.is24HourFormat(activity) ? 0 : 1));
			}else{
				url = new URL(Main.ishttps+"://tvlisting.example/api/android/v45/services.php?service=tvschedule&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&currentTab="+activity.getActionBar().getSelectedNavigationIndex()+"&tier="+Main.tier +"&hourformat=" +(DateFormat.is24HourFormat(activity) ? 0 : 1) + "&filter="+scheduleFilter.toString());
				}


			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			WhatsNewXmlHandler handler = new WhatsNewXmlHandler();
			xr.setContentHandler(handler);

			// The whole body is read into one string with lines joined without separators, and the
			// stream is closed in finally even if reading fails.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(url.openStream()));
			String line;
			String data = "";
			try {
				while ((line = reader.readLine()) != null) {
					data = data + line;
				}
			} finally {
				reader.close();
			}


			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(data));

			xr.parse(source);
			
			ArrayList<Episode> episodes = handler.getEpisodes();
			Log.i("upgrade notification", "shte proveri");
			// Flags from the response feed shared state in Main. The dialogs need the UI thread,
			// hence runOnUiThread, while the teaser flag is picked up later by onPostExecute.
			if (handler.getUpgradeNotification()) {
				Main.shouldShowTeaser = true;
			}
			if (handler.getEmailNotification()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 Main.showEmailWindow(getActivity());
					}
				});
			}
			
			if (handler.hasHostMessage()) {
				// Copied to a final local so the Runnable can capture it.
				final String message = handler.getHostMessage();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 Main.showHostMessage(getActivity(), message);
					}
				});
				
			}
			// The premium flag from the response is applied on every load that parses.
			Main.setIsPremium(handler.isPremium());
			
			return episodes;
		}

	    /**
	     * True as soon as one reported network is CONNECTED; a null list or none connected gives
	     * false.
	     */
	    public boolean isOnline() {
	    	Activity activity = getActivity();
	    	if (activity == null)
	    		return true;
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null) {
				for (NetworkInfo ni : netInfo) {
					if (ni.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
			return false;
		}

	    public void showNetworkError(Context context) {
	    	if (context == null) {
	    		return;
	    	}
			// The dialog cannot be dismissed without a choice. Retry starts a new load and resets
			// the timer; both buttons clear Main.globalNetworkAlert.
			final AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("Attention").setMessage(R.string.alert)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
					        new LoadDataTask().execute();
					        Main.globalNetworkAlert = false;
					        resetTimer();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Main.globalNetworkAlert = false;
							}
					});
			AlertDialog alertDialog = alert.create();
			alertDialog.setTitle("Attention");
			
			// Main.globalNetworkAlert keeps to one alert at a time: it is set when shown and
			// cleared by either button, so failures in between build a dialog but do not show it.
			if (Main.globalNetworkAlert == false) {
				alertDialog.show();
				Main.globalNetworkAlert = true;
			} 
	    }
	}
    
    public void checkProButton()
    {
    	// Only hides the button, for tier 3 or a stored isPremium preference; nothing here shows
    	// it again. Does nothing once the view is gone.
    	if (Main.tier == 3 || Main.preferences.getBoolean("isPremium", false) == true) {
    		if (getView() != null) {
    			Button proButton = (Button) getView().findViewById(R.id.probutton);
    			proButton.setVisibility(View.GONE);
    		}
    	}
    }
    
}
