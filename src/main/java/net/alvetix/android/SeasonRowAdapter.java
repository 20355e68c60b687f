/*
 * Shows a list of Episode rows in the season_row layout, each with a name, a season-by-number
 * label and a date; addAll, addItem and removeAll each change the backing list and then tell the
 * list view to redraw.
 */
package net.alvetix.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

public class SeasonRowAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;	
    private final ArrayList<Episode> mData = new ArrayList<Episode>();

	public SeasonRowAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	public void addAll(ArrayList<Episode> seriesList) {
		mData.addAll(seriesList);
        notifyDataSetChanged();
    }
    
    public void addItem(Episode item) {
        mData.add(item);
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

	public View getView(int position, View convertView, ViewGroup parent) {		
		// A recycled row is reused; when the episode is non-null all three texts are overwritten,
		// so no text from its earlier item remains.
		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.season_row, null);			
		}
		Episode episode = mData.get(position);
		if (episode != null) {
			TextView episodeName = (TextView) convertView.findViewById(R.id.episodeName);
			episodeName.setText(episode.getEpisodeName());
			
			TextView seasonNumber = (TextView) convertView.findViewById(R.id.seasonNumber);
			// The episode number is a string parsed as an int. A value of 8000 or more shows
			// Special, so season 2 number 8001 gives 2xSpecial while number 5 gives 2x5; a
			// non-numeric value throws NumberFormatException.
			if (Integer.parseInt(episode.getEpisodeNumber()) >= 8000)
				seasonNumber.setText(episode.getEpisodeSeason()+"xSpecial");
			else
				seasonNumber.setText(episode.getEpisodeSeason()+"x"+episode.getEpisodeNumber());
			
			TextView episodeDate = (TextView) convertView.findViewById(R.id.episodeDate);
			episodeDate.setText(episode.getEpisodeDate());
		}
		return convertView;
	}	
}
