package net.alvetix.android;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

//rows of the season / episode list, without the watched buttons
public class SeasonsListRowAdapter2 extends BaseAdapter
{
  private final LayoutInflater mInflater;
  private final Fragment fragment;
  private final ArrayList<Episode> mData = new ArrayList<Episode>();
  private final int variant; //1 = episode row, 2 = season row

  //not used
PorterDuffColorFilter filterRed = new PorterDuffColorFilter(0xFF880000, PorterDuff.Mode.SRC_ATOP);

  
  /**
   * Uses the same row layouts as SeasonsListRowAdapter, but with no watched buttons, no long press
   * and no mark request.
   */
  public SeasonsListRowAdapter2(LayoutInflater f, int variant, Fragment fragment, SectionedAdapterDiffRows elementsAdapter)
  {
    this.mInflater = f;
    this.variant = variant;
    this.fragment = fragment;
  }
  
  //add items from the list to the rows, refresh the adapter too
  public void addAll(ArrayList<Episode> seriesList)
  {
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
        // A new row is inflated on every call and convertView is not reused. Any variant other
        // than 1 or 2 leaves convertView as it was passed in.
        convertView = mInflater.inflate(R.layout.episode_row, null);
        TextView episodeName = (TextView) convertView.findViewById(R.id.episodeName);
        episodeName.setText(episode.getEpisodeName());
        TextView seasonNumber = (TextView) convertView.findViewById(R.id.seasonNumber);
				// Episode numbers from 8000 up show as specials, so 2x8003 reads 2xSpecial. A
				// non-numeric number throws NumberFormatException.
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

    final View viewMain = convertView.findViewById(R.id.item);
    viewMain.setSelected(false);
    viewMain.setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// The row stays selected once tapped, and the selection is cleared only when the row
			// is bound again.
			v.setSelected(true);
			
			//episode rows open the summary, season rows open the episode list
			if(episode.getEpisodeName() != null){
				// Uses the second loader classes, which take no stuff-to-watch flag. The ids are
				// parsed with Integer.valueOf and throw if they are not numeric.
				EpisodeSummaryLoader2 episodesummary = new EpisodeSummaryLoader2(fragment, v);
				episodesummary.execute(Integer.valueOf(episode.getShowId()), Integer.valueOf(episode.getEpisodeSeason()), Integer.valueOf(episode.getEpisodeNumber()));
			}else{
				EpisodesListLoader2 episodesListLoader = new EpisodesListLoader2(fragment, v);
				episodesListLoader.execute(Integer.valueOf(episode.getShowId()), Integer.valueOf(episode.getSeasonNumber()));
			}
		}
	});

    return convertView;
  }

 
}
