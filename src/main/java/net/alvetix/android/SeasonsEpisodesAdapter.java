/*
 * Renders show rows in one of three layouts chosen by the variant given at construction. Variant 1
 * shows the episode name, season-by-number and date; 2 shows season and episodes-left counts; 3
 * shows episodes and seasons left. Each row also gets the series title and a preview image from
 * AsyncImageLoader, and each change to the backing list notifies the list view.
 */
package net.alvetix.android;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.util.AsyncImageLoader;
import net.alvetix.android.util.ImageCallback;

public class SeasonsEpisodesAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater mInflater;	
    private final ArrayList<Episode> mData = new ArrayList<Episode>();
    private static final ArrayList<Object> clickedWatchedView = new ArrayList<Object>();
    private final SectionedAdapterDiffRows elementsAdapter;
    
    /**
     * Fixed for the adapter's whole life, so all of its rows share one layout.
     */
    private final int variant;
    
    PorterDuffColorFilter filterRed = new PorterDuffColorFilter(0xFF880000, PorterDuff.Mode.SRC_ATOP);
    
	public SeasonsEpisodesAdapter(LayoutInflater inflater, int variant, Context context, SectionedAdapterDiffRows elementsAdapter) {
		mInflater = inflater;
		this.variant = variant;
		this.context = context;
		this.elementsAdapter = elementsAdapter;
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

    /**
     * Removes by index; an index outside 0 to getCount() - 1 throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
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
	
	public View getView(final int position, View convertView, final ViewGroup parent) {

	    Episode video = mData.get(position);
		if (video != null) {
			// Variants 1 to 3 inflate a fresh row on every call and never reuse convertView; any
			// other variant keeps the convertView that was passed in.
			switch (variant) {
			case 1:
				convertView = mInflater.inflate(R.layout.row_stuff_to_watch1, null);
				((TextView) convertView.findViewById(R.id.episodeName)).setText(video.getEpisodeName());
				((TextView) convertView.findViewById(R.id.episodeSeason)).setText(video.getEpisodeSeason()+"x"+video.getEpisodeNumber());
				((TextView) convertView.findViewById(R.id.episodeDate)).setText(video.getEpisodeDate());
					
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.row_stuff_to_watch2, null);
				((TextView) convertView.findViewById(R.id.episodeSeason)).setText(video.getEpisodeSeason()+" seasons");
				((TextView) convertView.findViewById(R.id.episodesLeft)).setText(video.getEpisodesLeft()+" episodes");							
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.row_stuff_to_watch3, null);
				((TextView) convertView.findViewById(R.id.episodesLeft)).setText(video.getEpisodesLeft()+" episodes");
				((TextView) convertView.findViewById(R.id.seasonsLeft)).setText(video.getSeasonsLeft()+" seasons");
			}
		}
		
		((TextView) convertView.findViewById(R.id.seriesTitle)).setText(video.getTitle());
	    // The layout is captured for this row so that the loader's callback paints this row; for
	    // variants 1 to 3 a fresh row is never reused for another item.
	    final LinearLayout imageLayout = (LinearLayout) convertView.findViewById(R.id.imgPreview);

		// The drawable the loader returns is applied at once, and any drawable passed to the
		// callback is applied to the same layout.
		Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(video.getImageUrl(), new ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				imageLayout.setBackgroundDrawable(imageDrawable);				
			}
		});
		
		imageLayout.setBackgroundDrawable(cachedImage);				

		return convertView;
	}	
}
