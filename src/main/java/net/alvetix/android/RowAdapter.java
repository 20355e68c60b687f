/*
 * Binds a list of Episode objects to rows of R.layout.row for a ListView. Items are appended with
 * addItem or addAll and cleared with removeAll, each notifying the view to redraw. getView fills a
 * recycled or new row, showing the hour and channel only when the static Main.showhour and
 * Main.showChannel are 1, and passes each thumbnail URL to one ImageLoader made in the
 * constructor.
 */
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

public class RowAdapter extends BaseAdapter {
    /**
     * Owned by the adapter; addAll adds the entries of the given list, so later changes to that
     * list do not show here.
     */
    private final List<Episode> mData = new ArrayList<Episode>(); 
    private final LayoutInflater mInflater;
    public ImageLoader imageLoader; 


    
    public RowAdapter(Context context, LayoutInflater mInflater) {
        super();
        this.mInflater = mInflater;
        imageLoader = new ImageLoader(context);

    }
    
    /**
     * Appends rather than replaces; call removeAll first to show only the new items.
     */
    public void addAll(List<Episode> seriesList) {
    	mData.addAll(seriesList); 
        notifyDataSetChanged();
    }

    public void addItem(Episode video) {
        mData.add(video);
        notifyDataSetChanged();
    }

    public void removeAll() {
    	mData.clear(); 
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
        // The id is the position, not an id of the episode.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only inflate a new row when ListView has no recycled view to reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row, null);
        }

        Episode episode = mData.get(position);

        if (episode != null) {
            TextView episodeName = (TextView) convertView.findViewById(R.id.episodeName);
            episodeName.setText(episode.getEpisodeName());

            TextView episodeHour = (TextView) convertView.findViewById(R.id.episodeHour);
            if (Main.showhour == 1) {
            	episodeHour.setVisibility(View.VISIBLE);
                episodeHour.setText(episode.getEpisodeHour());
            } else {
                episodeHour.setVisibility(View.GONE);
            }

            TextView seriesTitle = (TextView) convertView.findViewById(R.id.seriesTitle);
            seriesTitle.setText(episode.getTitle());

            TextView seasonNumber = (TextView) convertView.findViewById(R.id.seasonNumber);
            // Shown as season x episode, so season 3, episode 7 gives "3x7".
            seasonNumber.setText(episode.getSeasonNumber() + "x" + episode.getEpisodeNumber());

            TextView episodeChannel = (TextView) convertView.findViewById(R.id.episodeChannel);
            if (Main.showChannel == 1) {
                episodeChannel.setText(String.valueOf(episode.getChannelName()));
            } else {
                // Cleared explicitly because a recycled row would otherwise keep the previous
                // episode's channel.
                episodeChannel.setText("");
            }
            ImageView episodeThumbnail = (ImageView) convertView.findViewById(R.id.imgPreview);

            imageLoader.DisplayImage(episode.getImageUrl(), episodeThumbnail);
        }
        return convertView;
    }
    
}
