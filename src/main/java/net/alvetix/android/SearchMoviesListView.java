/*
 * Searches movies by the text in a SearchView and shows the matches in a list. Submitting a query
 * replaces the list adapter, cancels any search still running and starts a LoadDataTask. That task
 * fetches XML for the query off the main thread, parses it with MovieXMLHandler into Episode
 * objects, and appends them to the current MoviesListRowAdapter. The views, inflater and adapter
 * are set up in onActivityCreated, so every other path depends on it having run first. The cancel
 * button clears the query, hides the keyboard and pops the child back stack of
 * Main.currentFragment.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.MovieXMLHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SearchMoviesListView extends ListFragment implements SearchView.OnQueryTextListener,  SearchView.OnCloseListener{
	private ListView listView;	
	private MoviesListRowAdapter moviesAdapter;
	/**
	 * The last task started by a submit, kept so the next submit can cancel it; null until the
	 * first search.
	 */
	private LoadDataTask loadDataTask;
	private String currentList;
    private String localTimezone;
    /**
     * Read by isNetworkAvailable, which skips the connectivity check and reports a network while
     * this is null.
     */
    static Context context;
    private LinearLayout progressBar;

    private int r1;
    private int r2;
    private int r3;
       		    
    private boolean isStuffToWatch;
    private LayoutInflater mInflater;
    private Integer showId;
   	public SearchView searchView;
   	public Button cancelButton;   	
   	
	/**
	 * The adapter is replaced and a search still loading is cancelled before the new task starts,
	 * so rows from the previous query never mix with the new results. Returning false lets the
	 * SearchView also run its default submit handling.
	 */
	public boolean onQueryTextSubmit(String query) {		
        resetListView();        
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old search
		// cannot append its rows to the adapter that resetListView has just installed.
		if (loadDataTask != null)
			loadDataTask.cancel(true);
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();
	    return false;
	}

	public boolean onClose() {
	    return false;
	}

	public boolean onQueryTextChange(String newText) {
        // Only a fully emptied query clears the list; other edits keep the previous results until
        // the next submit.
        if(newText.equals("")){
		    resetListView();
        }
		
	    return false;
	}
		
    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
    	return inflater.inflate(R.layout.searchmovies_list_view, container, false);
    }
    
	public void setCurrentList(String currentList) {
		this.currentList = currentList;
	}
			
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	
		super.onActivityCreated(savedInstanceState);

		Main.trackScreen("Search Movies", this.getActivity());

		listView = getListView();
		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);
        		
	    mInflater = getActivity().getLayoutInflater();
		
	    moviesAdapter = new MoviesListRowAdapter(mInflater,this.getActivity(),this);
	    listView.setAdapter(moviesAdapter);	
	    
	    cancelButton = (Button)getView().findViewById(R.id.btnCancel);

	    searchView = (SearchView) getView().findViewById(R.id.search);
	    searchView.setOnQueryTextListener(this);
	    searchView.setOnCloseListener(this);
	    
	    searchView.requestFocusFromTouch();
	    
	    cancelButton.setVisibility(View.VISIBLE);
	    				    
        // The search plate and text views belong to the platform widget and are found by resource
        // name; getIdentifier gives 0 for an unknown name, so the plate is tinted only when a view
        // is found.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		if (searchPlate!=null) { 
			searchPlate.setBackgroundColor(ContextCompat.getColor(this.getActivity().getBaseContext(), R.color.background2));
		}
		
		int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchText = (TextView) searchView.findViewById(searchTextId);
		
		// The text gets zero padding and a 15sp size, and takes focus, which showSoftInput below
		// needs so that the keyboard opens on it.
		searchText.setPadding(0,0,0,0);
		searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);		
		searchText.requestFocus();
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.showSoftInput(searchText, 0);
			}
		}
					
       	// Refocusing the field shows the cancel button again after a click has hidden it.
       	searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	if (hasFocus) {
        		    cancelButton.setVisibility(View.VISIBLE);		    
            	}
             }
        });
        
        cancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Order matters here. The button is hidden, then the query is emptied without
				// submitting, which makes onQueryTextChange reset the list. Focus is dropped and
				// the keyboard is closed using the search view's window token. Only then is the
				// screen popped from the child back stack of Main.currentFragment.
				cancelButton.setVisibility(View.GONE);
        		searchView.setQuery("", false);
        		searchView.clearFocus();
				FragmentActivity activity = SearchMoviesListView.this.getActivity();
				if (activity != null) {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
				Main.currentFragment.getChildFragmentManager().popBackStack();
			} 
        });		
	}

	/**
	 * Runs one search. onPreExecute hides the list behind the progress bar, doInBackground fetches
	 * and parses on a worker thread, and onPostExecute restores the views and appends the results
	 * on the main thread; both places that start it pass no arguments.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, ArrayList<Episode>>  {
	    /**
	     * Result of loadData; stays null when there is no network or a parse or I/O error occurs,
	     * and onPostExecute then adds nothing.
	     */
	    private ArrayList<Episode> episodeList = null;

		public LoadDataTask() {
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Episode> episodeList) {
			// The views are restored before the attachment check, so the progress bar is hidden
			// even when the results are dropped.
			progressBar.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		
			// fragment is no longer attached
			if (getActivity() == null){
				return;
			}
			if (episodeList != null){
		        // Items go to whatever adapter moviesAdapter holds at this moment, then one notify
		        // redraws the list; an empty result only redraws.
		        for (int i = 0; i < episodeList.size(); i++) {
		        	moviesAdapter.addItem(episodeList.get(i));
		        }
		        moviesAdapter.notifyDataSetChanged();															    	   			        	
			}
		}
					
		@Override
		protected ArrayList<Episode> doInBackground(Integer... position) {
		    // Each checked exception is printed and swallowed, so a failure reaches onPostExecute
		    // as a null list.
		    try {
				episodeList = loadData();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		    return episodeList;
		}
		    
		private ArrayList<Episode> loadData() throws ParserConfigurationException, SAXException,IOException {
			if (!isNetworkAvailable()) {
				return null;
			}

		    // The query is read from the view on this worker thread and encoded with form rules,
		    // so "star wars" becomes "star+wars".
		    String queryUrlParams = URLEncoder.encode(searchView.getQuery().toString());
	
		    String movie_api_url;
			movie_api_url = Main.ishttps+"://showfeed.example/api/android/v45/services.php?service=moviessearch&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&q="+queryUrlParams;

	        URL url = new URL(movie_api_url);
		    SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlreader = parser.getXMLReader();
			MovieXMLHandler movieXMLHandler = new MovieXMLHandler();
			xmlreader.setContentHandler(movieXMLHandler);
			
			// readLine strips line breaks, so the lines are joined with nothing between them; the
			// finally block closes the reader even when reading fails.
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

		    String inputLine;
		    String xml = "";
		 
		    try {
		    	while ((inputLine = in.readLine()) != null) 
		    		xml = xml + inputLine;
		    } finally {
		    	in.close();	
		    }
		    
		    InputSource is = new InputSource();
		    // The SAX parser receives characters already decoded by InputStreamReader with the
		    // default charset, so any encoding declared in the XML is not used for decoding.
		    is.setCharacterStream(new StringReader(xml));

			xmlreader.parse(is);
			
		 	// The handler's list is read only after parse returns; its size is logged and passed
		 	// to Main.trackSearch together with the query text.
		 	ArrayList<Episode> episodes = movieXMLHandler.getEpisodes();
		 	
		 	Main.trackSearch(searchView.getQuery().toString(),"movies search",episodes.size(), SearchMoviesListView.this.getActivity());
	        
	        Log.i("movies search","search result count: "+episodes.size());
			return episodes;
		}

	    /**
	     * Returns true at the first network in CONNECTED state. It returns false when none is
	     * connected, when the connectivity service is missing (after showing the error dialog), or
	     * when any exception is thrown.
	     */
	    public boolean isNetworkAvailable() {
	    	if (context == null) return true;

	    	try
	    	{
	    		if (context != null) {
	    			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    			if (cm == null)
	    			{
	    				showNetworkError(context);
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
	     * Builds a dialog that back presses and outside taps cannot dismiss. Retry starts a new
	     * LoadDataTask that reads the current query again; that task is not stored in
	     * loadDataTask, so a later submit does not cancel it. Cancel only closes the dialog.
	     */
	    public void showNetworkError(final Context context) {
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
		
	/**
	 * Installs a new empty adapter instead of clearing the old one, and re-reads the list view
	 * each time; mInflater must already have been set by onActivityCreated.
	 */
	public void resetListView()
	{
    	listView = getListView();
	    moviesAdapter = new MoviesListRowAdapter(mInflater, this.getActivity(), this);
	    listView.setAdapter(moviesAdapter);				    
	}    
}
