/*
 * Shows a list of top shows, one freshly inflated row per episode with title, image, channel,
 * genre and two optional right-hand panels. A title takes a fixed highlight color when the episode
 * is in the watch list. The hide button drops the row from mData at once, asks the list view's
 * adapter to redraw, then sends a hide_show request for that show on a background HideShow task.
 * The cancel button only redraws the rows.
 */
package net.alvetix.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.alvetix.android.dto.Episode;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class TopRowAdapter extends BaseAdapter {
	private ArrayList<Episode> mData = new ArrayList<Episode>();

	public ImageLoader imageLoader;

	private LayoutInflater mInflater;
	
	/**
	 * Host list; its adapter is notified after a hide, and its views are invalidated on cancel.
	 */
	private ListView listView;
	
    private Integer position;
	

	public TopRowAdapter(Context context, LayoutInflater inflater, ListView listView) {
		this.listView = listView;
		mInflater = inflater;
		imageLoader = new ImageLoader(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused: each call inflates a new row_top view, so every listener
		// below is bound to a fresh view.
		View newView = mInflater.inflate(R.layout.row_top, null);

		final Episode series = mData.get(position);
		if (series != null) {
			TextView textseriesName = (TextView)newView.findViewById(R.id.seriesTitle);
			textseriesName.setText(series.getTitle());
			
			// Only the exact string 1 counts as in the watch list; null or any other value gets
			// the default title color from resources.
			if(series.getInWatchList() != null && series.getInWatchList().equals("1")) {
				textseriesName.setTextColor(0xFFF58239);
			} else {
				textseriesName.setTextColor(ContextCompat.getColor(textseriesName.getContext(), R.color.showTitleTextcolor));
			}

			ImageView img = (ImageView) newView.findViewById(R.id.imgPreview);
			imageLoader.DisplayImage(series.getImageUrl(), img);

            TextView seriesChannel = (TextView)newView.findViewById(R.id.seriesChannel);
            seriesChannel.setText(series.getTopChannel());

            TextView seriesGenre = (TextView)newView.findViewById(R.id.seriesGenre);
            seriesGenre.setText(series.getTopGenre());

            // An empty string leaves the countdown panel untouched; null is not equal to the empty
            // string, so a null value also makes the panel visible.
            if(!"".equals(series.getTopCountdown())) {
                RelativeLayout vr = (RelativeLayout) newView.findViewById(R.id.right_info);
                vr.setVisibility(View.VISIBLE);

                TextView topCountdown = (TextView)newView.findViewById(R.id.right_info_text);
                topCountdown.setText(series.getTopCountdown());
            }

            if(!"".equals(series.getTopRightInfo())) {
                RelativeLayout vr = (RelativeLayout) newView.findViewById(R.id.right_info2);
                vr.setVisibility(View.VISIBLE);

                TextView topRightInfo = (TextView)newView.findViewById(R.id.right_info_text2);
                topRightInfo.setText(series.getTopRightInfo());
            }
		}

		View itemProperties = newView.findViewById(R.id.item);
		itemProperties.setSelected(false);
		
		// The tag carries the row's index as of this draw, and the hide handler removes the mData
		// entry at that index.
		Button hide_button = (Button) itemProperties.findViewById(R.id.hide_button);
		ViewHolder holder = new ViewHolder();
		holder.position = position;
		hide_button.setTag(holder);
		
		hide_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View vg) {
				final ViewHolder holder = (ViewHolder) vg.getTag();
				final int position = holder.position;
				Log.v("zavo"+position, "zz");
				
				// The row leaves mData before the request runs. A failed request only sets ex, so
				// the row stays gone. The list's own adapter is told its count changed, which also
				// redraws the rows.
				mData.remove(position);
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
				
				new HideShow(series, position).execute();
			}
		});
		
		
		Button cancel_button = (Button) itemProperties.findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				// Since getView inflates anew, redrawing returns the row to its freshly inflated
				// look.
				listView.invalidateViews();
			}
		});

		
		return newView;
	}
	
	
	/**
	 * Sends the hide_show request for one show and does no work on the UI thread afterwards; the
	 * stored position is not used by the request.
	 */
	private class HideShow extends AsyncTask<Void, Void, Void> {
		
		private Episode episodeSelected;
		private Integer position;
		private Exception ex = null;
		
		public HideShow(Episode episodeSelected, Integer position) {
			this.episodeSelected = episodeSelected;
			this.position = position;
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			try {
				HttpClient client = new DefaultHttpClient();
				BasicHttpContext ctx = new BasicHttpContext();
				
				
				Calendar c = Calendar.getInstance();
				TimeZone tz = c.getTimeZone();
				String localTimezone = String.valueOf(tz.getRawOffset() / 1000 + tz.getDSTSavings() / 1000);
				
				// Only user id, hash key and show id go into the query, and the response is not
				// read.
				HttpGet get = new HttpGet(Main.ishttps+"://showtracker.example/api/android/v45/services.php?service=hide_show&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&showid=" + episodeSelected.getShowId());
				
				client.execute(get, ctx);
				// Reached only when execute returns; a thrown exception skips the shutdown and is
				// stored in ex.
				client.getConnectionManager().shutdown();

				Log.v("tt",Main.ishttps+"://showtracker.example/api/android/v45/services.php?service=hide_show&user_id=" + Main.user_id + "&showid=" + episodeSelected.getShowId());
			} catch (Exception e) {
				e.printStackTrace();
				ex = e;
			}
			return null;
		}
		
	}

}
