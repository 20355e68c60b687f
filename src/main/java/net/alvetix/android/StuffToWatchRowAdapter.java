/*
 * Lists episodes as rows in one of three layouts chosen by variant, with labels, service and
 * mark-all flag switched by isStuffToWatch. getView fills the row from the adapter's first episode
 * and wires two Watched buttons. It also wires an overlay, opened by long press or the static
 * mark-all flags, and an item tap that starts a loader chosen by the episode's own variant. A
 * Watched tap disables the button and runs MarkTask, which checks connectivity and sends the
 * removal request off the UI thread. It then removes the episode's row from the outer sectioned
 * adapter or offers Retry.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class StuffToWatchRowAdapter extends BaseAdapter {
	private final ArrayList<Episode> mData = new ArrayList<Episode>();

	public ImageLoader imageLoader;

	private final LayoutInflater mInflater;

	/**
	 * Selects the row layout in getView: 1, 2 or 3. Any other value inflates nothing, so getView
	 * goes on with the convertView it was passed.
	 */
	private int variant;

	private final Fragment fragment;

	/**
	 * Written by MarkTask on its background thread just before each request, as the UTC offset in
	 * seconds in text form.
	 */
	private String localTimezone;

	/**
	 * Outer adapter that owns the rows; MarkTask finds this adapter's episode in it by identity
	 * and removes that entry.
	 */
	private final SectionedAdapterDiffRows elementsAdapter;

	/**
	 * True selects the Watched label, the removeSTW service, markAllWatched and the marked event;
	 * false selects Not Watched, removeMSTW, markAllWatched_manage and the unmarked event.
	 */
	private final boolean isStuffToWatch;

	public SharedPreferences.Editor editor = Main.preferences.edit();

	/**
	 * Static, so shared by every instance: while the flag for an adapter's kind is true, each row
	 * it draws opens with the overlay shown.
	 */
	public static boolean markAllWatched = false;
	public static boolean markAllWatched_manage = false;
	
	/**
	 * Told to show its no-results row once MarkTask leaves elementsAdapter empty.
	 */
	private final IWatched watched;
	
	private boolean isLoaded;
	/**
	 * When a mark-all flag is on, it holds the row drawn last: its view, then its episode. Slot 0
	 * is overwritten with the current view.
	 */
	private final ArrayList<Object> clickedWatchedView = new ArrayList<Object>();

	public StuffToWatchRowAdapter(LayoutInflater inflater, int variant, Fragment fragment, SectionedAdapterDiffRows elementsAdapter, boolean isStuffToWatch, IWatched watched) {
		mInflater = inflater;
		this.variant = variant;
		this.fragment = fragment;
		this.elementsAdapter = elementsAdapter;
		this.isStuffToWatch = isStuffToWatch;
		this.watched = watched;
		imageLoader = new ImageLoader(fragment.getActivity());
	}
	
	

	public void addAll(ArrayList<Episode> seriesList) {
		mData.addAll(seriesList);
		notifyDataSetChanged();
	}
	
	public void addItem(final Episode video) {
		mData.add(video);
		notifyDataSetChanged();
	}

	
	public void removeAll() {
		mData.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * ArrayList.remove throws IndexOutOfBoundsException for a position outside 0 to getCount()-1.
	 */
	public void remove(final int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}

	public int getCount() {
		return mData.size();
	}

	public Episode getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		// Each row adapter renders the first episode it holds
		final Episode series = mData.get(0);
		if (series != null) {

            // The cases differ only in the detail lines; afterwards getView looks up the same
            // button, overlay and title ids in whichever layout was inflated.
            switch (variant) {
                case 1:
                    convertView = mInflater.inflate(R.layout.row_stuff_to_watch1, null);

                    TextView episodeName = (TextView)convertView.findViewById(R.id.episodeName);
                    episodeName.setText(series.getEpisodeName());

                    TextView episode_Season = (TextView)convertView.findViewById(R.id.episodeSeason);
                    // parseInt throws NumberFormatException on a non-numeric number. Numbers of
                    // 8000 or more print as Special, so season 3 with number 8002 reads 3xSpecial,
                    // while number 5 reads 3x5.
                    String season_episode = (Integer.parseInt(series.getEpisodeNumber()) >= 8000) ? "Special" : String.valueOf(series.getEpisodeNumber());
                    episode_Season.setText(series.getEpisodeSeason() + "x" + season_episode);

                    TextView episodeDate = (TextView)convertView.findViewById(R.id.episodeDate);
                    episodeDate.setText(series.getEpisodeDate());
                    TextView channelName = (TextView)convertView.findViewById(R.id.channelName);
                    channelName.setText(series.getChannelName());
                    break;

                case 2:
                    convertView = mInflater.inflate(R.layout.row_stuff_to_watch2, null);
                    TextView episodeSeason = (TextView)convertView.findViewById(R.id.episodeSeason);
                    episodeSeason.setText(series.getEpisodeSeason());

                    // The variable is reused for the episodes-left line, so a count of 4 shows as
                    // 4 episodes.
                    episodeSeason = (TextView)convertView.findViewById(R.id.episodesLeft);
                    episodeSeason.setText(series.getEpisodesLeft() + " episodes");

                    TextView network = (TextView)convertView.findViewById(R.id.channelName);
                    network.setText(series.getChannelName());
                    break;

                case 3:
                    convertView = mInflater.inflate(R.layout.row_stuff_to_watch3, null);
                    // The variable declared in case 2 is in scope across the whole switch, so case
                    // 3 can assign it without declaring it again.
                    episodeSeason = (TextView)convertView.findViewById(R.id.episodesLeft);
                    episodeSeason.setText(series.getEpisodesLeft() + " episodes");

                    episodeSeason = (TextView)convertView.findViewById(R.id.seasonsLeft);
                    episodeSeason.setText(series.getSeasonsLeft() + " seasons");

                    TextView greyNetwork = (TextView)convertView.findViewById(R.id.channelName);
                    greyNetwork.setText(series.getChannelName());
                    break;
            }
			// Both buttons share this holder, and their listeners read the position back from the
			// tag.
			ViewHolder holder = new ViewHolder();
			holder.position = position;
			Button watchedBtn = (Button) convertView.findViewById(R.id.Watched);
			Button watchedBtn_slide = (Button) convertView.findViewById(R.id.Watched2);
			
			if(isStuffToWatch) {
				watchedBtn.setText("Watched");
				watchedBtn_slide.setText("Watched");
			} else {
				watchedBtn.setText("Not Watched");
				watchedBtn_slide.setText("Not Watched");
			}
			
			watchedBtn.setTag(holder);
			watchedBtn_slide.setTag(holder);
			
			watchedBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					// Disabling before the task starts keeps a second tap from sending a second
					// request; nothing here enables the button again, even after a failure.
					watchedBtn.setEnabled(false);
					ViewHolder holder = (ViewHolder) v.getTag();
					int position = holder.position;
					
					// position is this row's index at the tap; onPostExecute removes from
					// elementsAdapter the row that holds series, the adapter's first episode.
					new MarkTask(series, position).execute();
				}
			});
			
			
			watchedBtn_slide.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(final View v) {
					watchedBtn_slide.setEnabled(false);
					ViewHolder holder = (ViewHolder) v.getTag();
					int position = holder.position;
					
					// Only the slide button reports a tracking event; the plain button sends the
					// same request without one.
					if(isStuffToWatch) {
						Main.trackEvent("Stuff to watch", "Show marked watched", series.getTitle(), fragment.getActivity());
					} else {
						Main.trackEvent("Stuff to watch", "Show unmarked watched", series.getTitle(), fragment.getActivity());
					}
					
					new MarkTask(series, position).execute();
				}
			});
		}
		
		// In mark-all mode the list is reset to this row's view and episode on every draw, so
		// after a full pass it holds the row drawn last.
		if((isStuffToWatch) ? markAllWatched : markAllWatched_manage) {
			clickedWatchedView.clear();
			clickedWatchedView.add(convertView);
            clickedWatchedView.add(series);
			makeWatchedBtnVisible(convertView, series);
		} else {
			// Outside mark-all mode each drawn row starts with the overlay hidden and the detail
			// layout shown.
			makeWatchedBtnInvisible(convertView, series);
			if(series.getWatchedVisible()) {
				makeWatchedBtnVisible(convertView, series);
				clickedWatchedView.remove(0);
				clickedWatchedView.add(0, convertView);
			}
		}

		TextView textseriesName = (TextView)convertView.findViewById(R.id.seriesTitle);
		textseriesName.setText(series.getTitle());
		
		ImageView img = (ImageView) convertView.findViewById(R.id.imgPreview);
		imageLoader.DisplayImage(series.getImageUrl(), img);
		
		View item = convertView.findViewById(R.id.item);
		item.setSelected(false);
		// A long press shows the overlay with its cancel button as inflated and hides the detail
		// layout; returning true consumes the press so the click listener below does not fire too.
		item.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View view) {
				FrameLayout tohideframelayout = (FrameLayout) view.findViewById(R.id.hide_layout);
				tohideframelayout.setVisibility(View.VISIBLE);
				
				RelativeLayout addtnlLayout = (RelativeLayout) view.findViewById(R.id.addtnlLayout);
				addtnlLayout.setVisibility(View.GONE);
				
		        return true;
		    }
		});
		
		item.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View viewg) {
				makeWatchedBtnInvisible(viewg, series);
				viewg.setSelected(true);
				// Variant 1 passes show id, season and number, 2 passes show id and season, and
				// anything else only the show id. Integer.valueOf throws NumberFormatException on
				// a non-numeric value before any loader starts.
				if(series.getEpisodeVariant() == 1) {
					new EpisodeSummaryLoader(fragment, viewg).execute(Integer.valueOf(series.getShowId()), Integer.valueOf(series.getEpisodeSeason()), Integer.valueOf(series.getEpisodeNumber()));
				} else if(series.getEpisodeVariant() == 2) {
					new EpisodesListLoader(fragment, viewg, isStuffToWatch).execute(Integer.valueOf(series.getShowId()), Integer.valueOf(series.getEpisodeSeason()));
				} else {
					new SeasonsListLoader(fragment, "StuffToWatch", viewg, isStuffToWatch, series.getTitle()).execute(Integer.valueOf(series.getShowId()));
				}
			}
		});

		
		Button cancel_button = (Button) item.findViewById(R.id.cancel_button);
        final FrameLayout tohideframelayout = (FrameLayout) item.findViewById(R.id.hide_layout);
        final RelativeLayout addtnlLayout = (RelativeLayout) item.findViewById(R.id.addtnlLayout);
        
		// Cancel undoes the long press: overlay hidden, detail layout shown again, with the
		// episode's watched-visible flag left unchanged.
		cancel_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				tohideframelayout.setVisibility(View.GONE);
				addtnlLayout.setVisibility(View.VISIBLE);
			}
		});
		
		return convertView;
	}
	
	
	/**
	 * Shows the overlay with its cancel button hidden and records that state on the episode.
	 */
	private void makeWatchedBtnVisible(View view, Episode series) {
        series.setWatchedVisible(true);

		FrameLayout tohideframelayout = (FrameLayout) view.findViewById(R.id.hide_layout);
		Button cancel_button = (Button) view.findViewById(R.id.cancel_button);
		tohideframelayout.setVisibility(View.VISIBLE);
		cancel_button.setVisibility(View.GONE);
		
		RelativeLayout addtnlLayout = (RelativeLayout) view.findViewById(R.id.addtnlLayout);
		addtnlLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Reverses the overlay and detail visibility but leaves the cancel button as it was; a null
	 * episode skips only the flag update.
	 */
	private void makeWatchedBtnInvisible(View view, Episode series) {
		if(series != null) series.setWatchedVisible(false);

		FrameLayout tohideframelayout = (FrameLayout) view.findViewById(R.id.hide_layout);
		tohideframelayout.setVisibility(View.GONE);
		
		RelativeLayout addtnlLayout = (RelativeLayout) view.findViewById(R.id.addtnlLayout);
		addtnlLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sends the removal request for one show. onPostExecute removes the row once the request went
	 * out; when ex was set it keeps the row and offers Retry.
	 */
	private class MarkTask extends AsyncTask<Void, Void, Void> {
		
		private Episode episodeSelected;
		private Integer position;

		private Exception ex = null;
		private final ProgressDialog dialog = new ProgressDialog(fragment.getActivity());
		
		public MarkTask(Episode episodeSelected, Integer position) {
			this.episodeSelected = episodeSelected;
			this.position = position;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			// A missing network is recorded as ex, so onPostExecute shows the Retry dialog instead
			// of removing the row.
			if(!isNetworkAvailable()) {
            	ex = new Exception("Network not available");
				return null;
			}
			try {
				HttpClient client = new DefaultHttpClient();
				BasicHttpContext ctx = new BasicHttpContext();
				
				// The show id is the only per-row value in the query; the rest comes from Main's
				// static settings and localTimezone.
				String service = isStuffToWatch ? "removeSTW" : "removeMSTW";
				
				Calendar c = Calendar.getInstance();
				TimeZone tz = c.getTimeZone();
				// UTC offset in seconds now, DST included only while in effect, e.g. 3600000 ms in
				// winter and 7200000 ms in summer give "3600" and "7200".
				localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);
				Log.i("debug stw e 3", localTimezone);
				  
				HttpGet get = new HttpGet(Main.ishttps+"://showtracker.example/api/android/v45/services.php?service=" + service + "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&time=" + localTimezone + "&myshows=" + Main.myShows + "&offset=" + Main.offset + "&calendardays=" + Main.calendarDays + "&showid=" + episodeSelected.getShowId());
				// The response is not read: any call that returns counts as success, and only a
				// thrown exception lands in ex.
				client.execute(get, ctx);
			} catch (Exception e) {
				e.printStackTrace();
				ex = e;
			}
			return null;
		}
		
	   
	    @Override
	    protected void onPreExecute() {
	         this.dialog.setMessage("Loading data...");
	    }
		
		@Override
		protected void onPostExecute(Void arg) {
			// On error the row stays listed and the tapped button stays disabled.
			if (ex != null) {
				showNetworkError(fragment.getActivity());
				return;
			}
			// Rows removed since the tap move this one up, so its section is looked up now; a row
			// no longer listed is left alone.
			position = -1;
			for (int i = 0; i < elementsAdapter.getCount(); i++) {
				if (elementsAdapter.getItem(i) == episodeSelected) position = i;
			}
			elementsAdapter.remove(position);
			StuffToWatchList.needsRefresh = true;
			// When the last row goes, the callback shows the no-results row in place of an empty
			// list.
			if (elementsAdapter.getCount() == 0) {
                watched.showNoResultsRow();
			}
		}
		
		
		/**
		 * No dialog appears when the fragment is detached and no context is available.
		 */
		private void showNetworkError(Context ctx) {
			if (ctx == null) return;
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    // Not cancelable, so back presses and outside taps leave it open; the user must pick
		    // Retry or Cancel.
		    builder.setTitle("Attention").setMessage(R.string.alert)
		           .setCancelable(false)
		           .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		               public void onClick(final DialogInterface dialog, final int id) {
		            	   // Retry starts a fresh task for the same episode; its onPostExecute
		            	   // again looks the row up by identity, not by the passed position.
		            	   new MarkTask(episodeSelected, position).execute();
		               }
		           })
		           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        	   public void onClick(final DialogInterface dialog, final int id) {
		        		   dialog.cancel();
		        	   }
		           });
			final AlertDialog alert = builder.create();
			alert.setTitle("Attention");
			alert.show();
		}
		
		
		/**
		 * True as soon as any network reports CONNECTED. A detached fragment or any exception
		 * gives false. Here the error dialog is only raised when no ConnectivityManager is
		 * returned; onPostExecute raises it for every false.
		 */
		private boolean isNetworkAvailable() {
			try {
				if (fragment != null && fragment.getActivity() != null) {
					ConnectivityManager 
							connectivityManager = (ConnectivityManager) fragment.getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
					
					if (connectivityManager == null) {
						showNetworkError(fragment.getActivity());
			        } else {
			        	final NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
			        	if (netInfo != null) {
							for (NetworkInfo ni : netInfo) {
								if (ni.getState() == NetworkInfo.State.CONNECTED)
									return true;
							}
						}
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

}
