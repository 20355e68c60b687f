/*
 * Shows one movie chart (the list named by currentList, such as hot, upcoming or trending) as a
 * list of rows, fetched from the server and parsed from XML. Three filter choices r1 to r3 are
 * read from Main.preferences under keys prefixed with currentList, changed and saved at once
 * through a radio-button dialog, and sent as query parameters. Pressing OK in the dialog swaps in
 * an empty adapter and starts a new LoadDataTask, which checks connectivity, downloads and parses
 * on a background thread, then appends the episodes to the adapter on the UI thread.
 * setCurrentList must be called with a non-empty name before the activity is created, since that
 * name is read there.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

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
import net.alvetix.android.parser.MovieXMLHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MoviesChartsListView extends ListFragment
{

	private LoadDataTask loadDataTask;
	private LinearLayout progressBar;
	private LayoutInflater mInflater;
	private MoviesListRowAdapter moviesAdapter;

	/**
	 * localTimezone, showId and isStuffToWatch are neither read nor written anywhere in this
	 * class.
	 */
	private String localTimezone;
	private Integer showId;
	private ListView listView;
	private TextView sectionTitle;

	/**
	 * Chart name; it prefixes the preference keys, picks the dialog layout, forms the service name
	 * and the section title.
	 */
	private String currentList;

	/**
	 * Filter indices into the dialog's radio groups: r1 ranges 0 to 4, r2 ranges 0 to 2 and r3
	 * ranges 0 to 1.
	 */
	private int r1;
	private int r2;
	private int r3;
	private boolean isStuffToWatch;
	/**
	 * Read by isNetworkAvailable; while it is null, the network check is skipped and a connection
	 * is assumed.
	 */
	static Context context;

	public MoviesChartsListView()
	{

	}


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.moviestopcharts_list_view, container, false);
	}

	public void setCurrentList(String string)
	{
		currentList = string;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Keys look like "hotmovies_r1"; the default 0 selects the first radio button of each
		// group.
		r1 = Main.preferences.getInt(currentList + "movies_r1", 0);
		r2 = Main.preferences.getInt(currentList + "movies_r2", 0);
		r3 = Main.preferences.getInt(currentList + "movies_r3", 0);

		final ImageButton filtersButton = getView().findViewById(R.id.stwFilters);
		filtersButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final Dialog dialog = new Dialog(v.getContext());
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Each chart has its own dialog layout, and each layout must contain the ids
				// looked up below.
				if (currentList.equals("hot"))
				{
					dialog.setContentView(R.layout.popup_menu_hotmovies);
				} else if (currentList.equals("upcoming"))
				{
					dialog.setContentView(R.layout.popup_menu_upcomingmovies);
				} else if (currentList.equals("trending"))
				{
					dialog.setContentView(R.layout.popup_menu_trendingmovies);
				}


				final Button okButton = (Button) dialog.findViewById(R.id.ManageWatchedBtn);

				ArrayList<RadioButton> radios = new ArrayList<RadioButton>();
				RadioButton radio0 = (RadioButton) dialog.findViewById(R.id.radio0);
				RadioButton radio1 = (RadioButton) dialog.findViewById(R.id.radio1);
				RadioButton radio2 = (RadioButton) dialog.findViewById(R.id.radio2);
				RadioButton radio3 = (RadioButton) dialog.findViewById(R.id.radio3);
				RadioButton radio4 = (RadioButton) dialog.findViewById(R.id.radio4);


				radios.add(radio0);
				radios.add(radio1);
				radios.add(radio2);
				radios.add(radio3);
				radios.add(radio4);

				// The stored index selects the button directly, so a saved value outside 0 to 4
				// would throw IndexOutOfBoundsException.
				radios.get(r1).setChecked(true);


				radios = new ArrayList<RadioButton>();
				radio0 = (RadioButton) dialog.findViewById(R.id.radio01);
				radio1 = (RadioButton) dialog.findViewById(R.id.radio11);
				radio2 = (RadioButton) dialog.findViewById(R.id.radio21);

				radios.add(radio0);
				radios.add(radio1);
				radios.add(radio2);
				radios.get(r2).setChecked(true);


				radios = new ArrayList<RadioButton>();
				radio0 = (RadioButton) dialog.findViewById(R.id.radio02);
				radio1 = (RadioButton) dialog.findViewById(R.id.radio12);

				radios.add(radio0);
				radios.add(radio1);

				// If a layout has no third group, its radio lookups return null, so nothing is
				// checked and the listener below is not attached.
				if (radios.get(r3) != null)
				{
					radios.get(r3).setChecked(true);
				}


				final RadioGroup radiogroup1 = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
				final RadioGroup radiogroup2 = (RadioGroup) dialog.findViewById(R.id.radioGroup2);
				final RadioGroup radiogroup3 = (RadioGroup) dialog.findViewById(R.id.radioGroup3);


				// Each listener maps the checked id back to an index and saves it with apply, an
				// asynchronous write, so a choice is kept even if the dialog is closed without OK;
				// only OK reloads the list.
				radiogroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						if (checkedId == R.id.radio0) {
							r1 = 0;
						} else if (checkedId == R.id.radio1) {
							r1 = 1;
						} else if (checkedId == R.id.radio2) {
							r1 = 2;

						} else if (checkedId == R.id.radio3) {
							r1 = 3;
						} else if (checkedId == R.id.radio4) {
							r1 = 4;
						}

						SharedPreferences.Editor editor = Main.preferences.edit();
						editor.putInt(currentList + "movies_r1", r1);
						editor.apply();

					}
				});

				radiogroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId)
					{
						if (checkedId == R.id.radio01) {
							r2 = 0;
						} else if (checkedId == R.id.radio11) {
							r2 = 1;
						} else if (checkedId == R.id.radio21) {
							r2 = 2;
						}

						SharedPreferences.Editor editor = Main.preferences.edit();
						editor.putInt(currentList + "movies_r2", r2);
						editor.apply();

					}
				});

				if (radiogroup3 != null)
				{
					radiogroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId)
						{
							if (checkedId == R.id.radio02) {
								r3 = 0;
							} else if (checkedId == R.id.radio12) {
								r3 = 1;
							}

							SharedPreferences.Editor editor = Main.preferences.edit();
							editor.putInt(currentList + "movies_r3", r3);
							editor.apply();

						}
					});
				}


				okButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A new adapter drops the old rows, because results are appended rather
						// than replaced, and a load still running is cancelled so it adds none. A
						// new task is needed because an AsyncTask instance can run only once.
						moviesAdapter = new MoviesListRowAdapter(mInflater, getActivity(), MoviesChartsListView.this);
						listView.setAdapter(moviesAdapter);
						loadDataTask.cancel(true);
						loadDataTask = new LoadDataTask();
						loadDataTask.execute();

						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		// These fields are set after the filter listener is registered, which works because the
		// listener only reads them when clicked.
		listView = getListView();
		progressBar = (LinearLayout) getView().findViewById(R.id.headerProgress);
		sectionTitle = (TextView) getView().findViewById(R.id.sectionTitle);

		mInflater = getActivity().getLayoutInflater();

		// The fragment is handed to the adapter so that tapping a row can open the movie's
		// details.
		moviesAdapter = new MoviesListRowAdapter(mInflater, getActivity(), this);
		listView.setAdapter(moviesAdapter);

		loadDataTask = new LoadDataTask();
		loadDataTask.execute();

	}

	/**
	 * Runs loadData on a background thread; onPreExecute and onPostExecute run on the UI thread
	 * around it.
	 */
	private class LoadDataTask extends AsyncTask<Integer, Integer, ArrayList<Episode>>
	{
		/**
		 * Stays null when loading fails or the device is offline, and that null is what sends
		 * onPostExecute to the retry dialog.
		 */
		private ArrayList<Episode> episodeList;

		public LoadDataTask()
		{
		}

		@Override
		protected void onPreExecute()
		{
			// Capitalises the first letter, so "hot" becomes "Hot Movies".
			sectionTitle.setText(currentList.substring(0, 1).toUpperCase() + currentList.substring(1)+" Movies");
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<Episode> result)
		{
			// The spinner is hidden before the activity check, so it does not stay up if the
			// fragment was detached while loading.
			progressBar.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);

			// A fragment detached during the load has no activity, so the results are dropped.
			if(getActivity() == null) {
				return;
			}

			if (result == null) {
				showNetworkError(getActivity());
				return;
			}

			int i = 0;
			// Results are appended to whatever the adapter already holds, which is why OK and
			// Retry start from a fresh adapter or task.
			for (i = 0; i < result.size(); i++) {
				moviesAdapter.addItem(result.get(i)); // add the movie to the adapter
			}

			moviesAdapter.notifyDataSetChanged(); // tell the adapter the data has changed and should be refired
			return;
		}

		@Override
		protected ArrayList<Episode> doInBackground(Integer... id)
		{
			try
			{
				// Parser and I/O exceptions are printed and swallowed, leaving episodeList null
				// for a new task.
				episodeList = loadData();
			} catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			} catch (SAXException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			return episodeList;
		}

		private ArrayList<Episode> loadData() throws ParserConfigurationException, SAXException, IOException
		{


			// The null return is passed straight through as the task result and ends in the
			// network error dialog.
			if (!isNetworkAvailable())
			{
				return null;
			}

			FragmentActivity ownerActivity = getActivity();
			if (ownerActivity != null)
			{
				// Records a screen name such as "Top Charts | Hot Movies" when the fragment is
				// still attached.
				Main.trackScreen("Top Charts | " +currentList.substring(0, 1).toUpperCase() + currentList.substring(1)+" Movies", ownerActivity.getBaseContext());
			}

			// The service name is "movies_" plus currentList, and r1, r2 and r3 are sent as s1, s2
			// and s3.
			URL url = new URL(Main.ishttps + "://showtracker.example/api/android/v45/services.php?service=movies_"+currentList+"&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key+"&s1="+r1+"&s2="+r2+"&s3="+r3);

			Log.v("URLA E:",Main.ishttps + "://showtracker.example/api/android/v45/services.php?service=movies_hot&user_id=" + Main.user_id + "&hash_key=" + "***" +"&s1="+r1+"&s2="+r2+"&s3="+r3);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			try
			{
				// Stops the parser from resolving external entities declared in the response; a
				// parser that rejects these features keeps its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e)
			{
				// the parser may not support switching these features
			}

			MovieXMLHandler xmlHandler = new MovieXMLHandler();
			xr.setContentHandler(xmlHandler);

			String line;
			String contentPage = "";

			// The whole response is read into memory with the platform default charset and then
			// parsed from a string; readLine strips line breaks, so lines are joined with no
			// separator.
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			while ((line = in.readLine()) != null)
			{
				contentPage += line;
			}
			in.close();

			InputSource inSource = new InputSource();
			inSource.setCharacterStream(new StringReader(contentPage));
			xr.parse(inSource);

			// The handler collects the episodes while xr.parse runs, so this list is complete once
			// parse returns.
			return xmlHandler.getEpisodes();
		}

		/**
		 * Returns true as soon as any network reports CONNECTED. A missing ConnectivityManager
		 * shows the error dialog and returns false, and any exception also yields false.
		 */
		public boolean isNetworkAvailable()
		{
			if (context == null)
			{
				return true;
			}

			boolean outcome = false;

			try
			{
				if (context != null)
				{
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm == null)
					{
						showNetworkError(context);
					} else
					{
						NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
						if (networkInfos != null)
						{
							for (NetworkInfo tempNetworkInfo : networkInfos)
							{
								if (tempNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
								{
									outcome = true;
									break;
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			return outcome;
		}

		/**
		 * Does nothing for a null context. The dialog cannot be dismissed with back; Retry starts
		 * a new task, and Cancel leaves the list as it is.
		 */
		public void showNetworkError(final Context context)
		{

			if (context == null)
			{
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention")
					.setMessage(R.string.alert)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							loadDataTask = new LoadDataTask();
							loadDataTask.execute();
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alertDialog = builder.create();
			alertDialog.setTitle("Attention");
			alertDialog.show();
		}
	}

}
