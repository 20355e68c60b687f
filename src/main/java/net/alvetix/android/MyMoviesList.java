/*
 * Shows the user's movies in a grid with a search header and a filter dialog, loading them on a
 * background task from a web service that returns XML. LoadDataTask fetches and parses the list
 * using the three filter choices r1, r2 and r3, then onPostExecute copies the result into
 * allMovies and fills gridAdapter. Typing in the search box stores the query in shared
 * preferences, and repopulateAdapter filters allMovies against it. onActivityCreated sets
 * gridView, cancelButton and the first adapter, so refresh, the query listener and every later
 * load expect it to have run. The filter choices are stored as preference indexes, which also pick
 * the radio button that starts checked in the dialog.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import net.alvetix.android.parser.MyMoviesXmlHandler;
import net.alvetix.android.util.Refreshable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A searchable grid of the user's movies
 *
 */
public class MyMoviesList extends Fragment implements SearchView.OnQueryTextListener , Refreshable {

    private MyMoviesAdapter gridAdapter;
	private LoadDataTask loadDataTask;
	private HeaderGridView gridView;
	public Button cancelButton;
	public SearchView searchView;
	/**
	 * Static, so one flag is shared by every instance of this fragment; refresh clears it when it
	 * starts a reload.
	 */
	public static boolean needsRefresh;
	/**
	 * Static; in this class it is read only by isNetworkAvailable, which treats null as a working
	 * connection.
	 */
	static Context context;
	/**
	 * Unfiltered result of the last successful load, which repopulateAdapter filters from. It
	 * stays empty until a load returns a non-null list.
	 */
	public ArrayList<Episode> allMovies = new ArrayList<Episode>();
	private LayoutInflater mInflater;
	private LinearLayout progressBar;
	private boolean isStuffToWatch;
	private String localTimezone;
	private Integer showId;
	/**
	 * Filter indexes loaded from preferences. Each one picks a radio button in the dialog by list
	 * position and is sent as s1, s2 or s3. The dialog listeners set r1 to 0–2, r2 to 0–3 and r3
	 * to 0–1.
	 */
	private int r1, r2, r3;

	/**
	 * Reloads only when needsRefresh is set and Cancel is not shown, meaning search mode is off.
	 * The flag is cleared before the task starts, so a second call will not start another load.
	 */
	public void refresh() {
        Log.v("debugging\u00a0back", "movies refresh 1");
	    if (needsRefresh&&cancelButton.getVisibility()!=View.VISIBLE) {//If it's not in search mode
            Log.v("debugging\u00a0back", "movies refresh 2");
	        needsRefresh = false;
	        loadDataTask = new LoadDataTask();
	        loadDataTask.execute();
	        // The task is started before the new adapter is set, which still works: onPostExecute
	        // runs later on the main thread and reads the gridAdapter field then, so it fills this
	        // adapter.
	        gridAdapter = new MyMoviesAdapter(getActivity(), this);
	        gridView.setAdapter(gridAdapter);
	    }
	}

    /**
     * The query is stored before filtering because repopulateAdapter reads it back from
     * preferences, not from this argument. Returning false leaves the SearchView's default
     * handling in place.
     */
    public boolean onQueryTextChange(String input) {
        SharedPreferences.Editor editor = Main.preferences.edit();
        editor.putString("mymovies_search_string", input);
        editor.apply();
        repopulateAdapter();
        gridAdapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Filters the movies of the last finished load, none before the first one. An empty query
     * matches every title because contains("") is true.
     */
    public void repopulateAdapter(){
        loadDataTask = new LoadDataTask();
        gridAdapter.removeAll();
        getActivity().getLayoutInflater();
        for (int i = 0; i < allMovies.size(); i++) {
            // The stored query is read again for each movie, with null as the default, so the key
            // is expected to exist; onQueryTextChange writes it before calling here. Matching is a
            // case-insensitive substring test, so "star" matches "Star Wars".
            if (allMovies.get(i).getTitle().toLowerCase().contains(Main.preferences.getString("mymovies_search_string",null).toLowerCase())) {
                gridAdapter.addItem(allMovies.get(i));
            }
        }

    }

    public MyMoviesList() {

    }


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.mymovies_list_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		gridView = (HeaderGridView) getView().findViewById(R.id.mymoviesgridview);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		RelativeLayout headerView = (RelativeLayout) inflater.inflate(R.layout.mymovies_grid_header, gridView, false);
		searchView = (SearchView) headerView.findViewById(R.id.searchbar);
        ((LinearLayout) headerView.findViewById(R.id.searchLayout)).setVisibility(View.VISIBLE);
        Main.trackScreen("My Movies", getActivity().getBaseContext());
		searchView.setIconifiedByDefault(false);
		searchView.clearFocus();
		searchView.setOnQueryTextListener(this);

		// getIdentifier returns 0 for an unknown name, and findViewById then finds nothing, which
		// the null check on the plate covers.
		int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(searchPlateId);
		if (searchPlate!=null) {
			searchPlate.setBackgroundColor(ContextCompat.getColor(getActivity().getBaseContext(), R.color.background));

		}
		int searchSrcTextId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView searchEditText = (TextView)searchView.findViewById(searchSrcTextId);
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

		cancelButton = (Button) headerView.findViewById(R.id.btnCancel);
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

		// The search header goes into the grid before setAdapter is called further down.
		gridView.addHeaderView(headerView, null, false);
		// Focus on the query shows Cancel, which is the search-mode marker that refresh checks.
		// Losing focus does not hide it.
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					cancelButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Cancel leaves search mode. Hiding the button lets refresh reload again, and setQuery("")
		// still changes the text, so onQueryTextChange runs with an empty query and the full list
		// is restored.
		cancelButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				cancelButton.setVisibility(View.GONE);
				searchView.setQuery("",false);
				searchView.clearFocus();
				}	
		});

		// Saved filters default to index 0. They are read before the first load because loadData
		// puts them in the request.
		r1 = Main.preferences.getInt("mymovies_r1",0);
		r2 = Main.preferences.getInt("mymovies_r2",0);
		r3 = Main.preferences.getInt("mymovies_r3",0);
		// Started before gridAdapter is assigned. This works because onPostExecute runs later on
		// the main thread, after this method has set the field.
		loadDataTask = new LoadDataTask();
		loadDataTask.execute();

		gridAdapter = new MyMoviesAdapter(getActivity(), this);
		gridView.setAdapter(gridAdapter);
		// execute above runs onPreExecute synchronously, before this assignment, which is why the
		// task checks progressBar for null.
		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);

		((ImageButton) getView().findViewById(R.id.addMovie)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens movie search on top of this list in the parent's child fragment manager,
				// on the back stack, so Back pops it.
				SearchMoviesListView f = new SearchMoviesListView();				
				FragmentTransaction fragmentTransaction = 
						getParentFragment().getChildFragmentManager().beginTransaction(); 

				fragmentTransaction.add(R.id.content, f).addToBackStack(null);
				fragmentTransaction.show(f);
				fragmentTransaction.commit();
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
			}
		});


		((ImageButton) getView().findViewById(R.id.stwFilters)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(v.getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.popup_menu_mymovies);
				Button okBtn=null;
				ArrayList<RadioButton> r1_rl = new ArrayList<RadioButton>();
				r1_rl.add((RadioButton) dialog.findViewById(R.id.radio0));
				r1_rl.add((RadioButton) dialog.findViewById(R.id.radio1));
				r1_rl.add((RadioButton) dialog.findViewById(R.id.radio2));
				// r1 indexes the three buttons in order, so a stored 1 checks radio1.
				r1_rl.get(r1).setChecked(true);


				ArrayList<RadioButton> r2_rl = new ArrayList<RadioButton>();
				r2_rl.add((RadioButton) dialog.findViewById(R.id.radio01));
				r2_rl.add((RadioButton) dialog.findViewById(R.id.radio11));
				r2_rl.add((RadioButton) dialog.findViewById(R.id.radio21));
				r2_rl.add((RadioButton) dialog.findViewById(R.id.radio31));
				r2_rl.get(r2).setChecked(true);

				ArrayList<RadioButton> r3_rl = new ArrayList<RadioButton>();
				r3_rl.add((RadioButton) dialog.findViewById(R.id.radio02));
				r3_rl.add((RadioButton) dialog.findViewById(R.id.radio12));

				// findViewById returns null when the layout has no such button, so the check skips
				// it. radioGroup3 gets the same guard below.
				if (r3_rl.get(r3)!=null) {
					r3_rl.get(r3).setChecked(true);
				}

				RadioGroup radios1 = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
				RadioGroup radios2 = (RadioGroup) dialog.findViewById(R.id.radioGroup2);
				RadioGroup radios3 = (RadioGroup) dialog.findViewById(R.id.radioGroup3);
				// Each group listener maps the checked id back to its index and stores it at once
				// under its preference key. The grid is not reloaded until OK is pressed.
				radios1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId==R.id.radio0) {
							r1 = 0;
						} else if (checkedId==R.id.radio1) {
							r1 = 1;
						} else if (checkedId==R.id.radio2) {
							r1 = 2;
						}
						SharedPreferences.Editor editor = Main.preferences.edit();
						editor.putInt("mymovies_r1",r1) ;
						editor.apply();

					}
				});
				radios2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId==R.id.radio01) {
							r2 = 0;
						} else if (checkedId==R.id.radio11) {
							r2 = 1;
						} else if (checkedId==R.id.radio21) {
							r2 = 2;
						} else if (checkedId==R.id.radio31) {
							r2 = 3;
						}
						SharedPreferences.Editor editor = Main.preferences.edit();
						editor.putInt("mymovies_r2",r2) ;
						editor.apply();
					}
				});
				if (radios3!=null) {
					radios3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (checkedId == R.id.radio02) {
								r3 = 0;
							} else if (checkedId == R.id.radio12) {
								r3 = 1;
							}
							SharedPreferences.Editor editor = Main.preferences.edit();
							editor.putInt("mymovies_r3", r3);
							editor.apply();
						}
					});
				}
				okBtn = (Button) dialog.findViewById(R.id.ManageWatchedBtn);
				// OK reloads with the current r1 to r3 and swaps in a fresh empty adapter for the
				// task to fill.
				okBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadDataTask = new LoadDataTask();
						loadDataTask.execute();

						gridAdapter = new MyMoviesAdapter(getActivity(), MyMoviesList.this);
						gridView.setAdapter(gridAdapter);

						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});


	}

	/**
	 * Filtering already happens on every text change, so submit adds nothing; false lets the
	 * SearchView run its default action.
	 */
	public boolean onQueryTextSubmit(String query) {

		return false;
	}

	/**
	 * Runs loadData off the main thread and passes the list to the UI thread. A null result means
	 * there was no network or the fetch or parse failed. doInBackground ignores its id argument,
	 * so the showId passed on Retry has no effect.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, ArrayList<Episode>> {
		private ArrayList<Episode> episodeList;
		private Integer showId;

		@Override
		protected void onPreExecute() {

			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// Hidden rather than gone, so the grid keeps its layout space during the load.
			gridView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected ArrayList<Episode> doInBackground(Integer... id) {

			try {
				// Exceptions are printed and leave episodeList unset, which is null for a fresh
				// task, so failures reach onPostExecute as null.
				episodeList = loadData();
			} catch (ParserConfigurationException exc) {
				exc.printStackTrace();
			} catch (SAXException exc) {
				exc.printStackTrace();
			} catch (IOException exc) {
				exc.printStackTrace();
			}
			return episodeList;
		}

		@Override
		protected void onPostExecute(ArrayList<Episode> episodeList) {


			if (episodeList!=null){
				// A shallow copy, so adding to or removing from one list does not change the
				// other. It is taken even when the fragment has already left its activity.
				allMovies = (ArrayList<Episode>) episodeList.clone();}
			if (progressBar != null) {
				progressBar.setVisibility(View.INVISIBLE);
			}
			gridView.setVisibility(View.VISIBLE);
			// A detached fragment has no activity for the dialog or the adapter, so the method
			// stops after restoring the views.
			if (MyMoviesList.this.getActivity() == null)
				return;
			 // null (no connection or a failed load) offers a retry dialog, while an empty list
			 // just leaves the grid empty.
			 if (episodeList == null) {
				 showNetworkError(MyMoviesList.this.getActivity());
				return;
			}
			 if (episodeList.isEmpty()) {
				 return;
			 }

			for(int i=0;i<episodeList.size();i++){
				Log.v("dabe", episodeList.get(i).getTitle());
				MyMoviesAdapter adapter1 = new MyMoviesAdapter(getActivity(), MyMoviesList.this);
				adapter1.addItem(episodeList.get(i));
			}
			// Appends to the adapter the field holds at this moment, which may have been replaced
			// by refresh or OK since this task started.
			gridAdapter.addAll(episodeList);
			gridAdapter.notifyDataSetChanged();
		}

		public void showNoResultsRow(){
			LinearLayout progressBar = (LinearLayout) MyMoviesList.this.getView().findViewById(R.id.noResults);
			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Does nothing when the fragment has no view or the layout lacks the row.
		 */
		private void hideNoResultsRow(){
			if(MyMoviesList.this.getView() != null){
				LinearLayout progressBar = (LinearLayout) MyMoviesList.this.getView().findViewById(R.id.noResults);
				if(progressBar != null){
					progressBar.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Returns null without any request when isNetworkAvailable is false, and onPostExecute
		 * treats that as a network error. Otherwise it reads the whole response into a string and
		 * parses it with MyMoviesXmlHandler.
		 */
		private ArrayList<Episode> loadData() throws ParserConfigurationException, SAXException, IOException {

			if (!isNetworkAvailable()) {
				return null;
			}
			
			// The request carries Main.user_id, Main.hash_key, the three filter indexes and
			// Main.tier, and the scheme comes from Main.ishttps.
			String serviceUrl = Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=mymovies&user_id="+Main.user_id+"&hash_key="+Main.hash_key+"&s1="+r1+"&s2="+r2+"&s3="+r3+"&tier="+Main.tier;		

			
		    URL url = new URL(serviceUrl);

		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    MyMoviesXmlHandler myMoviesXmlHandler = new MyMoviesXmlHandler();
		    xr.setContentHandler(myMoviesXmlHandler);
		    // never resolve external entities from the response
		    xr.setEntityResolver(new EntityResolver() {
		        @Override
		        public InputSource resolveEntity(String publicId, String systemId) {
		            return new InputSource(new StringReader(""));
		        }
		    });
		    
		    // The stream is decoded with the platform default charset, and readLine drops line
		    // breaks, so lines are joined with nothing between them before parsing.
		    BufferedReader in = new BufferedReader(new InputStreamReader(
		    		url.openStream()));
		    
		    String str;
		    String strFull="";
		    while ((str = in.readLine()) != null) {
		        strFull+=str;
		    }
		    in.close();
		    
		    InputSource is = new InputSource();

		    is.setCharacterStream(new StringReader(strFull));
		    
		    // parse drives the handler's callbacks, which collect the episodes that getEpisodes
		    // returns.
		    xr.parse(is);
		   
		    return myMoviesXmlHandler.getEpisodes();
		    
		}

		/**
		 * Check if an internet connection is active.
		 */
		public boolean isNetworkAvailable() {
			// With no static context, the check is skipped and the network is assumed to be up.
			if(context==null){
				return true;
			}
			boolean available = false;
			try {
				Context c = context;
				if (c!=null){
				ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (cm != null) {
					NetworkInfo[] info = cm.getAllNetworkInfo();

					if (info != null) {
						// Returns true at the first CONNECTED network. Each network before it that
						// is in another state calls showNetworkError. If none is connected, the
						// method returns false, as it also does after a caught exception.
						for (int i = 0; i < info.length; i++) {
							NetworkInfo.State network = info[i].getState();
							if (network == NetworkInfo.State.CONNECTED) {
								return true;
							} else {
                                showNetworkError(context);
							}
						}
					}				
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return available;
		}

		/**
		 * The alert cannot be dismissed with Back. Retry starts a fresh LoadDataTask because a
		 * task runs only once, and Cancel just closes the dialog.
		 */
		public void showNetworkError(final Context c) {
			if(c==null){
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(c);

			builder.setTitle("Attention").setMessage(R.string.alert)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							new LoadDataTask().execute(showId);

						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();

						}
					});

			AlertDialog dialog = builder.create();
			dialog.setTitle("Attention");
			dialog.show();
		}
	}


}
