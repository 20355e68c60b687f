/*
 * Builds the rows of a season or episode list from Episode objects, picking the row layout by
 * variant, and lets the user mark a season watched or not watched from a row. The add and remove
 * methods fill mData and tell the list to redraw. getView then inflates a row, fills its text and
 * attaches the click handlers. A watched button starts a MarkTask, which sends a GET request in
 * the background. On success the task removes the row from the shared SectionedAdapterDiffRows,
 * and on failure it offers a retry dialog. Tapping a row instead opens an episode summary or an
 * episode list.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.alvetix.android.dto.Episode;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

//rows of the season / episode list, with buttons to mark them watched or not watched
public class SeasonsListRowAdapter extends BaseAdapter { 
  
  /**
   * This flag sets the button labels, the service name that MarkTask sends, and whether
   * StuffToWatchList or ManageWatched gets its needsRefresh flag set.
   */
  private final boolean isStuffToWatch;
  private final LayoutInflater mInflater;
  private final Fragment fragment;
  private final ArrayList<Episode> mData = new ArrayList<Episode>();
  private final int variant; //1 = episode row, 2 = season row
  /**
   * MarkTask removes the row from this adapter after a successful request, using the position
   * stored in the clicked button's ViewHolder.
   */
  private final SectionedAdapterDiffRows elementsAdapter;
  /**
   * This field is static, so every instance shares it. While it is true, each row drawn by getView
   * shows its hide layout with the cancel button gone.
   */
  public static boolean markAllWatched;
  /**
   * This list is static and shared. getView appends a row view while markAllWatched is set, and
   * drops the oldest entry, if there is one, when the flag is clear.
   */
  private static final ArrayList<View> clickedWatchedView = new ArrayList<View>();
  
  /**
   * MarkTask writes this on its background thread just before building the request URL.
   */
  private String localTimezone;
  
  public SeasonsListRowAdapter(LayoutInflater f, int variant, Fragment fragment, SectionedAdapterDiffRows elementsAdapter, boolean isStuffToWatch)
  {
    mInflater = f;
    this.variant = variant;
    this.fragment = fragment;
    this.elementsAdapter = elementsAdapter;
    this.isStuffToWatch = isStuffToWatch;
  }
  
  //add items from the list to the rows, refresh the adapter too
  public void addAll(ArrayList<Episode> seriesList)
  {
    // notifyDataSetChanged makes the attached list call getCount and getView again, so the new
    // rows appear.
    mData.addAll(seriesList);
    notifyDataSetChanged();
  }
  
  //add a single item and refresh the adapter
  public void addItem(Episode video){
    mData.add(video);
    notifyDataSetChanged();
  }

  //remove all items and refresh the adapter
  public void removeAll(){
    mData.clear();
    notifyDataSetChanged();    
  }
  //return the size of the array list
  @Override
  public int getCount() {
    return mData.size();
  }

  @Override
  public Episode getItem(int position) {
    return mData.get(position);
  }
  //return the position as the id 
  @Override
  public long getItemId(int position) {
    // The id is only the index, so after a removal the rows that follow take new ids.
    return position;
  }
   
  //create the row by inflating the layout for the variant and filling in the data
  @Override
  public View getView(final int position, View convertView, ViewGroup parent) 
  {
    final Episode episode = mData.get(0);
    if(episode != null)
    {
      switch(variant)
      {
      //episode row
      case 1:
        convertView = mInflater.inflate(R.layout.episode_row, null);
        TextView episodeName = (TextView) convertView.findViewById(R.id.episodeName);
        episodeName.setText(episode.getEpisodeName());
        TextView seasonNumber = (TextView) convertView.findViewById(R.id.seasonNumber);
				// parseInt throws NumberFormatException if the episode number is not an integer.
				// With season 3, number 8001 shows as "3xSpecial" and number 5 shows as "3x5".
				if(Integer.parseInt(episode.getEpisodeNumber())>=8000)
				{
					seasonNumber.setText(episode.getEpisodeSeason() + "xSpecial");
				}else{
					seasonNumber.setText(episode.getEpisodeSeason() + "x" + episode.getEpisodeNumber());
				}
        TextView showTitle = (TextView) convertView.findViewById(R.id.episodeDate);
        showTitle.setText(episode.getEpisodeDate());
        break;
      //season row
      case 2:
        convertView = mInflater.inflate(R.layout.season_row, null);
        TextView seasonName = (TextView) convertView.findViewById(R.id.seasonName);
        seasonName.setText("Season " + episode.getSeasonNumber());
        TextView episodesLeft = (TextView) convertView.findViewById(R.id.episodesLeft);
        episodesLeft.setText(episode.getEpisodesLeft() + " episodes");
				break;
      }
    }

    // Both buttons carry this holder as their tag, so a click handler reads the row position back
    // from the view that was clicked.
    final ViewHolder holder = new ViewHolder();
    holder.position = position;
    final Button btnWatched = (Button) convertView.findViewById(R.id.Watched);
    final Button btnWatched2 = (Button) convertView.findViewById(R.id.Watched2);
    btnWatched.setTag(holder);
    btnWatched2.setTag(holder);
    
    if(isStuffToWatch)
		{
			btnWatched.setText("Watched");
			btnWatched2.setText("Watched");
		}else{
			btnWatched.setText("Not Watched");
			btnWatched2.setText("Not Watched");
		}
    
  	btnWatched.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				StuffToWatchList.needsRefresh = true;
				
				// The position comes from the tag, and the episode comes from the variable
				// captured when this row was built.
				ViewHolder holder2 = (ViewHolder) v.getTag();
				MarkTask markTask = new MarkTask(episode, holder2.position);
				markTask.execute();
				
        // The button stays disabled until the row is drawn again, which stops a second tap from
        // sending another request while the first one runs.
        btnWatched.setEnabled(false);
        
        if(isStuffToWatch) 
        {
    	  StuffToWatchList.needsRefresh = true;
        }else{
    	  ManageWatched.needsRefresh = true;
        }
			}
		});
  	btnWatched2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The button is disabled before the task starts, for the same reason as on the
				// first button.
				btnWatched2.setEnabled(false);
                
                StuffToWatchList.needsRefresh = true;
				ViewHolder holder2 = (ViewHolder) v.getTag();
				MarkTask markTask = new MarkTask(episode, holder2.position);
				markTask.execute();
				
        if(isStuffToWatch) 
        {
          	StuffToWatchList.needsRefresh = true;
          	// The event records the season number, and the label says whether the season was
          	// marked or unmarked.
          	Main.trackEvent("Stuff to watch", "Season marked watched", episode.getSeasonNumber(), fragment.getActivity());
        }else{
        	ManageWatched.needsRefresh = true;
        	Main.trackEvent("Stuff to watch", "Season unmarked watched", episode.getSeasonNumber(), fragment.getActivity());
        }
			}
		});
    
    // Rows drawn while the static flag is set show the watched layout straight away; otherwise the
    // normal row content is restored.
    if(SeasonsListRowAdapter.markAllWatched) 
    {
    	clickedWatchedView.add(convertView);
    	makeWatchedBtnVisible(convertView, episode);
    }else{ 
    	makeWatchedBtnInvisible(convertView, episode);
    	if(clickedWatchedView.size()>0)   clickedWatchedView.remove(0);
    }
    
    // A long click on this inner view shows the hide layout and the cancel button and hides the
    // extra layout. The cancel button below reverses this.
    final View viewMain = convertView.findViewById(R.id.item);
    viewMain.setSelected(false);
    
    viewMain.setOnLongClickListener(new View.OnLongClickListener()
	{	
	    	public boolean onLongClick(View v) {
	        	viewMain.findViewById(R.id.hide_layout).setVisibility(View.VISIBLE);
	        	viewMain.findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);
	        	viewMain.findViewById(R.id.addtnlLayout).setVisibility(View.GONE);
	        	return true;
	    	}
	    });
	    
    viewMain.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// A tap first puts the watched layout away and stores false in the episode, then opens
			// the next screen.
			makeWatchedBtnInvisible(v, episode);
			v.setSelected(true);
			
			//episode rows open the summary, season rows open the episode list
			if(episode.getEpisodeName() != null){
				EpisodeSummaryLoader episodesummary = new EpisodeSummaryLoader(fragment, v);
				// Integer.valueOf throws NumberFormatException on text that is not a number. The
				// loader receives the show, season and episode numbers in that order.
				episodesummary.execute(Integer.valueOf(episode.getShowId()), Integer.valueOf(episode.getEpisodeSeason()), Integer.valueOf(episode.getEpisodeNumber()));
			}else{
			  EpisodesListLoader episodesListLoader = new EpisodesListLoader(fragment, v, isStuffToWatch);
			  episodesListLoader.execute(Integer.valueOf(episode.getShowId()), Integer.valueOf(episode.getSeasonNumber()));
			}
			}
	});
    
    final Button cancelbutton = viewMain.findViewById(R.id.cancel_button);
    
	final FrameLayout tohideframelayout = viewMain.findViewById(R.id.hide_layout);
    
    final RelativeLayout addtnlLayout = viewMain.findViewById(R.id.addtnlLayout);
	
    // Only the two layouts are toggled back here, so the cancel button itself stays visible.
    cancelbutton.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			tohideframelayout.setVisibility(View.GONE);
			addtnlLayout.setVisibility(View.VISIBLE);
		}
	});
  
    return convertView;
  }

  /**
   * Sends the mark or unmark request for one season and afterwards updates the list on the UI
   * thread. It reads isStuffToWatch, fragment and elementsAdapter from the enclosing adapter.
   */
  private class MarkTask extends AsyncTask<Void, Void, Void>
  {
  	/**
  	 * This field is set when there is no network or when the request throws. onPostExecute checks
  	 * it to choose between the retry dialog and removing the row.
  	 */
  	private Exception ex = null;
  	
  	private final ProgressDialog dialog = new ProgressDialog(fragment.getActivity());
    private Episode episodeSelected;
    /**
     * This is the index that elementsAdapter.remove receives, taken from the ViewHolder when the
     * button was clicked.
     */
    private Integer position;
    
    public MarkTask(Episode episodeSelected, Integer position)
    {
      this.episodeSelected = episodeSelected;
      this.position = position;
    }
    
    protected void onPreExecute()
    {
    }

    @Override
    protected Void doInBackground(final Void... arg)
    {
      // The check runs on the background thread, and no request is sent when it returns false.
      if(!isNetworkAvailable()) 
      {
      	ex = new Exception("Network not available");
      	return null;
      }
      
      try
      {
        HttpClient 	httpclient = new DefaultHttpClient();
        BasicHttpContext 	localContext = new BasicHttpContext();
        String service = null;
        
        // The same service name is used for both buttons: removeSTW in the stuff to watch list and
        // removeMSTW otherwise.
        if(isStuffToWatch) 
        {
          service = "removeSTW";
        }
        else
        {
          service = "removeMSTW";
        }
        
			TimeZone tz = Calendar.getInstance().getTimeZone();
			// This is the same seconds offset as in SeasonsListLoader, e.g. 7200 for UTC+1 in
			// summer time, and it is sent as the time parameter.
			localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);
          
	        //use the season number, or the episode's season if there is none
	        String season = episodeSelected.getSeasonNumber();
	        // Season rows carry a season number, while episode rows may carry only their episode
	        // season. When getSeasonNumber is null, the episode season is sent instead.
	        if(season == null)
	        {
	        	season = episodeSelected.getEpisodeSeason();
	        }
	        HttpGet httpGet = new HttpGet(Main.ishttps+"://episodes-api.example/api/android/v45/services.php" +"?service="+service+
	    			"&user_id="+Main.user_id+"&hash_key="+Main.hash_key+"&time="+localTimezone
	    			+"&myshows="+Main.myShows+"&offset="+Main.offset+"&calendardays="+Main.calendarDays
	    			+"&showid="+episodeSelected.getShowId()+"&season="+season);
	         // The response is not read. Only a thrown exception marks the request as failed.
	         httpclient.execute(httpGet, localContext);
      }
      catch(Exception ex)
      {
      	ex.printStackTrace();
        this.ex = ex;
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void unused)
    {
      // A failed request keeps the row and offers a retry; otherwise the row at position goes.
      if(ex != null)
      {
        showNetworkError(fragment.getActivity());
        return;
      }
      // This removal runs on the UI thread, because onPostExecute is called there.
      elementsAdapter.remove(position);
    }

		/**
		 * Retry builds a new MarkTask with the same episode and position, because an AsyncTask
		 * instance can be executed only once.
		 */
		private void showNetworkError(Context context)
		{
			if(context == null) return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention")
			      .setMessage(R.string.alert)
			      .setCancelable(false)
			      .setPositiveButton("Retry",
			            new DialogInterface.OnClickListener()
			          {
			            public void onClick(final DialogInterface dialog, final int id)
			              {
			              MarkTask markTask = new MarkTask(episodeSelected, position);
			              markTask.execute();
			              }
			          })
			      .setNegativeButton("Cancel",
			            new DialogInterface.OnClickListener()
			          {
			            public void onClick(final DialogInterface dialog, final int id)
			            {
			                dialog.cancel();
			            }
			          });
			AlertDialog alert = builder.create();
			alert.setTitle("Attention");
			alert.show();
		}
    
	  	/**
	  	 * Returns true as soon as any network reports CONNECTED. It returns false when the
	  	 * fragment or activity is missing, when no network is connected, or when an exception is
	  	 * caught.
	  	 */
	  	private boolean isNetworkAvailable()
	  	{
	  		try
		    {
		      if(fragment!=null && fragment.getActivity() != null)
		      {
		      	ConnectivityManager connectivity = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	
		        if(connectivity == null)
		        {
		          showNetworkError(fragment.getActivity());
		        }
		        else
		        {
		          //get all the network information
		          NetworkInfo[] info = connectivity.getAllNetworkInfo();
		          if(info != null) {
		            for(NetworkInfo infos : info) {
		              //if there is a connection return true
		              if(infos.getState() == NetworkInfo.State.CONNECTED) {
		                return true;
		              }
		            }
		          }
		        }
		      }
		    }
		    catch(Exception ex)
		    {
		      ex.printStackTrace();
		    }
		    return false;
	  	}
  
  }//end of task
 
  
  /**
   * Stores true in the episode, then shows hide_layout with its cancel button gone and hides
   * addtnlLayout.
   */
  private void makeWatchedBtnVisible(View view, Episode serie)
  {
  	//store the state in the episode
  	serie.setWatchedVisible(true);
  	
  	FrameLayout hide_layout = (FrameLayout) view.findViewById(R.id.hide_layout);
  	Button cancel_button = (Button) view.findViewById(R.id.cancel_button);
  	RelativeLayout addtnlLayout = (RelativeLayout) view.findViewById(R.id.addtnlLayout);
  	
  	hide_layout.setVisibility(View.VISIBLE);
  	cancel_button.setVisibility(View.GONE);
  	addtnlLayout.setVisibility(View.GONE);
  	
  }
  
  /**
   * Does the reverse of makeWatchedBtnVisible: it stores false in the episode, hides hide_layout,
   * and shows the cancel button and addtnlLayout.
   */
  private void makeWatchedBtnInvisible(View view, Episode serie)
  {
  	//store the state in the episode
  	serie.setWatchedVisible(false);

  	FrameLayout hide_layout = (FrameLayout) view.findViewById(R.id.hide_layout);
  	Button cancel_button = (Button) view.findViewById(R.id.cancel_button);
  	RelativeLayout addtnlLayout = (RelativeLayout) view.findViewById(R.id.addtnlLayout);

  	hide_layout.setVisibility(View.GONE);
  	cancel_button.setVisibility(View.VISIBLE);
  	addtnlLayout.setVisibility(View.VISIBLE);
    
  }
  
  
}
