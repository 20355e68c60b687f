/*
 * Backs a list widget with a growable list of Episode rows. addAll, addItem and removeAll each
 * change mData and then call notifyDataSetChanged so the list redraws. getView inflates an
 * episode_row view and fills in the title, season label and air date. It also wires a click that
 * marks the row selected and starts an EpisodeSummaryLoader2 with the episode's show, season and
 * episode numbers. The fragment passed in is kept only to hand to that loader, which uses it to
 * place the summary screen.
 */
package net.alvetix.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

public class EpisodeRowAdapter2 extends BaseAdapter {

    /**
     * Rows are kept in insertion order and duplicates are kept; getCount and getItem read this
     * list directly.
     */
    private final ArrayList<Episode> mData = new ArrayList<>();

    private final LayoutInflater mInflater;
    private final Fragment fragment;

    public EpisodeRowAdapter2(LayoutInflater layoutInflater, Fragment fragment, SectionedAdapterDiffRows elementsAdapter) {
        mInflater = layoutInflater;
        this.fragment = fragment;
    }

    public void addAll(ArrayList<Episode> serieslist) {

        mData.addAll(serieslist);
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

        // The id is just the row's position and is not taken from the Episode.
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is never reused.
        convertView = mInflater.inflate(R.layout.episode_row, null);

        final Episode episode = mData.get(0);
        if (episode != null) {
            TextView titleTextView = (TextView) convertView.findViewById(R.id.episodeName);
            titleTextView.setText(episode.getEpisodeName());

            // The label is season, then x, then number: season 3 episode 5 gives 3x5, and episode
            // 8001 gives 3xSpecial. parseInt throws NumberFormatException if the episode number is
            // not an integer string.
            TextView seasonTextView = (TextView) convertView.findViewById(R.id.seasonNumber);
            // Episode numbers from 8000 upwards mark specials
            if (Integer.parseInt(episode.getEpisodeNumber()) >= 8000){
                seasonTextView.setText(episode.getEpisodeSeason() + "xSpecial");
            } else {
                seasonTextView.setText(episode.getEpisodeSeason() + "x" + episode.getEpisodeNumber());
            }

            TextView dateTextView = (TextView) convertView.findViewById(R.id.episodeDate);
            dateTextView.setText(episode.getEpisodeDate());
        }
        final View selectedItem = convertView.findViewById(R.id.item);
        selectedItem.setSelected(false);
        selectedItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The selection set here is cleared by EpisodeSummaryLoader2.onPostExecute when
                // the result arrives while the fragment is still visible.
                v.setSelected(true);
                // A new loader is made on each click because an AsyncTask runs only once. The ids
                // go in the order show, season, episode, which is how doInBackground reads them.
                EpisodeSummaryLoader2 episodeSummaryLoader = new EpisodeSummaryLoader2(fragment, v);
                episodeSummaryLoader.execute(Integer.valueOf(episode.getShowId()),
                        Integer.valueOf(episode.getEpisodeSeason()), Integer.valueOf(episode.getEpisodeNumber()));
            }
        });
        return convertView;
    }
}
