package net.alvetix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.alvetix.android.dto.Episode;

/**
 * Rows of the Next tab. In "next" mode every row shows its hour (when Main.showhour is 1) and its
 * countdown. In schedule mode the hour is a slot label, shown only on rows added with addItem, and
 * rows are split by a line except the first of each day, which NextList marks by setting its
 * day_name to "isfirst".
 */
public class WhatsNewRowAdapter extends BaseAdapter {
	private final List<Episode> mData = new ArrayList<Episode>();
	/**
	 * Parallel to mData: whether the row at the same position shows its hour.
	 */
	private final List<Boolean> mShowHour = new ArrayList<Boolean>();
	private final LayoutInflater mInflater;
	private final boolean isSchedule;
	public ImageLoader imageLoader;

	public WhatsNewRowAdapter(Context context, LayoutInflater mInflater, boolean isSchedule) {
		super();
		this.mInflater = mInflater;
		this.isSchedule = isSchedule;
		imageLoader = new ImageLoader(context);
	}

	public void addAll(ArrayList<Episode> seriesList) {
		for (Episode episode : seriesList) {
			mData.add(episode);
			mShowHour.add(true);
		}
		notifyDataSetChanged();
	}

	public void addItem(Episode video) {
		mData.add(video);
		mShowHour.add(true);
		notifyDataSetChanged();
	}

	/**
	 * Adds a row whose hour is left blank, for an episode in the same slot as the row before it.
	 */
	public void addItemNoHour(Episode video) {
		mData.add(video);
		mShowHour.add(false);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Episode getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.whatsnew_row, null);
		}

		Episode episode = mData.get(position);

		if (episode != null) {
			TextView episodeName = (TextView) convertView.findViewById(R.id.episodeName);
			episodeName.setText(episode.getEpisodeName());

			TextView seriesTitle = (TextView) convertView.findViewById(R.id.seriesTitle);
			seriesTitle.setText(episode.getTitle());

			TextView seasonNumber = (TextView) convertView.findViewById(R.id.seasonNumber);
			// For example, season 3 and episode 7 show as "3x7".
			seasonNumber.setText(episode.getSeasonNumber() + "x" + episode.getEpisodeNumber());

			TextView episodeHour = (TextView) convertView.findViewById(R.id.episodeHour);
			episodeHour.setText(episode.getEpisodeHour());
			if (isSchedule) {
				// INVISIBLE keeps the hour column, so the rows of one slot line up.
				episodeHour.setVisibility(mShowHour.get(position) ? View.VISIBLE : View.INVISIBLE);
			} else if (Main.showhour == 1) {
				episodeHour.setVisibility(View.VISIBLE);
			} else {
				episodeHour.setVisibility(View.GONE);
			}

			TextView episodeChannel = (TextView) convertView.findViewById(R.id.episodeChannel);
			if (Main.showChannel == 1 && episode.getChannelName() != null) {
				episodeChannel.setText(episode.getChannelName());
			} else {
				// Cleared explicitly, so a recycled row does not keep the previous channel text.
				episodeChannel.setText("");
			}

			TextView countdown = (TextView) convertView.findViewById(R.id.CountDown);
			if (!isSchedule && episode.getCountdown() != null && episode.getCountdown().length() > 0) {
				countdown.setText(episode.getCountdown());
				countdown.setVisibility(View.VISIBLE);
			} else {
				countdown.setVisibility(View.GONE);
			}

			View separator = convertView.findViewById(R.id.separator);
			separator.setVisibility(isSchedule && !"isfirst".equals(episode.getDay_name()) ? View.VISIBLE : View.GONE);

			ImageView episodeThumbnail = (ImageView) convertView.findViewById(R.id.imgPreview);
			imageLoader.DisplayImage(episode.getImageUrl(), episodeThumbnail);
		}
		return convertView;
	}

}
