/*
 * Serves one section of the My Shows list. It holds its own list of episodes and builds each row
 * on demand. Changes go through addAll, addItem, removeAll and remove. remove also makes the
 * enclosing SectionedAdapter rebuild its sections, and asks MyShowsList to show the no-results row
 * once that adapter is empty. Each row shows the title, a pause icon for shows marked not
 * tracking, a highlight color for watch-list shows and a poster through ImageLoader; tapping a row
 * loads that show's details.
 */
package net.alvetix.android;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

public class MyShowsRowAdapter extends BaseAdapter {
	private final ArrayList<Episode> mData = new ArrayList<Episode>();	
	private final LayoutInflater mInflater;
	private final Fragment fragment;
	private final SectionedAdapter myShowsAdapter;
	private final MyShowsList myShows;
    public ImageLoader imageLoader; 

    public MyShowsRowAdapter(LayoutInflater inflater, Fragment f, SectionedAdapter myShowsAdapter, MyShowsList myShows) {
        mInflater=inflater;
        fragment=f;
        this.myShowsAdapter = myShowsAdapter;
        this.myShows = myShows;
        // Built from the fragment's activity, so the fragment is expected to be attached when this
        // adapter is created.
        imageLoader=new ImageLoader(fragment.getActivity());
    }

	public void addAll(ArrayList<Episode> seriesList) {
		mData.addAll(seriesList);
		notifyDataSetChanged();
	}
	
	public void addItem(final Episode item) {
	    mData.add(item);
	    notifyDataSetChanged();
	  }
	
	public void removeAll() {
	    mData.clear();
	    notifyDataSetChanged();
	}

	/**
	 * Notifies the section adapter rather than this one, before and after its sections are rebuilt
	 * from the shortened data.
	 */
	public void remove(int pos) {
	    mData.remove(pos);
	    myShowsAdapter.notifyDataSetChanged();
	    myShowsAdapter.refreshSections();
	    myShowsAdapter.notifyDataSetChanged();
	    if (myShowsAdapter.getCount() == 0) {
	        myShows.showNoResultsRow();
	    }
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
		  // A new row is inflated on every call; convertView is not reused.
		  View rowView = mInflater.inflate(R.layout.row_my_shows, null);
		  
		  final Episode series = mData.get(position);
		  if(series!=null){

		    TextView showTitle = (TextView) rowView.findViewById(R.id.seriesTitle);
		    Log.i("az10","hm??");
		    if (series.getNottracking()!=null){
		    	// parseInt throws NumberFormatException on a non-numeric value. Only 1 makes the
		    	// pause icon visible; otherwise the layout's default visibility stays.
		    	if (Integer.parseInt(series.getNottracking())==1)
		    	{
		    		  Log.i("az10","trqbva da e visibal");
		    		LinearLayout pauseIcon = (LinearLayout) rowView.findViewById(R.id.pause_icon);
					pauseIcon.setVisibility(View.VISIBLE);
		    	}
		    }
		    if (series.getInWatchList() != null && series.getInWatchList().equals("1")) {
                // Watch-list titles ("1") get a fixed opaque color, and all other titles use the
                // showTitleTextcolor resource.
                showTitle.setTextColor(0xFFF58239);
            } else {
                showTitle.setTextColor(ContextCompat.getColor(myShows.getContext(), R.color.showTitleTextcolor));
		    }
		    showTitle.setText(series.getTitle());
		    
		   
		    // setup the image view
	        ImageView imageView = (ImageView)rowView.findViewById(R.id.imgPreview);
	        imageLoader.DisplayImage(series.getImageUrl(), imageView);
		    
		    // setup item view
		    final View view=rowView.findViewById(R.id.item);
			view.setSelected(false);
		    view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.setSelected(true);
					myShows.searchView.clearFocus();
					// Clears search focus first, then loads details for this row's show id.
					new DetailsLoader(myShows, v).execute(series.getShowId());
				}
			});
		    
		  }
		  
		  return rowView;
		}	
}
