/*
 * Holds a growing list of Episode items and turns each into a movie row showing poster, title,
 * date and summary text. Items are only appended (addItem, addAll) or cleared (removeAll), and
 * each change notifies the list view. Tapping a row starts a MovieDetailsLoader for that movie's
 * show id, bound to the fragment passed in.
 */
package net.alvetix.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

public class MoviesListRowAdapter extends BaseAdapter
{
	private final ArrayList<Episode> mData = new ArrayList<Episode>();
	private final LayoutInflater mInflater;
	/**
	 * Passed to MovieDetailsLoader on each row tap.
	 */
	private final Fragment moviesView;
	public ImageLoader imageLoader;
	private Context myContext;

	/**
	 * The ImageLoader is built once here and shared by every row this adapter binds.
	 */
	public MoviesListRowAdapter(LayoutInflater mInflater, Context context, Fragment moviesListView)
	{
		this.moviesView = moviesListView;
		this.mInflater = mInflater;
		this.myContext = context;
		this.imageLoader = new ImageLoader(context);
	}

	public void addAll(ArrayList<Episode> seriesList)
	{
		mData.addAll(seriesList);
		notifyDataSetChanged();
	}

	public void addItem(final Episode item)
	{
		mData.add(item);
		notifyDataSetChanged();
	}

	public void removeAll()
	{
		mData.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Episode getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are just positions, so they shift when the list is cleared or rebuilt.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		if (convertView == null)
		{
			// Inflated without a parent, and reused later through convertView.
			convertView = mInflater.inflate(R.layout.movie_row, null);
		}

		final Episode item = mData.get(position);
		if (item != null)
		{
			ImageView imgPreview = (ImageView) convertView.findViewById(R.id.imgPreview);

			// The poster is loaded through ImageLoader from the item's image URL.
			imageLoader.DisplayImage(item.getImageUrl(), imgPreview);


			TextView seriesTitle = (TextView) convertView.findViewById(R.id.seriesTitle);
			seriesTitle.setText(item.getTitle());

			TextView release_date = (TextView) convertView.findViewById(R.id.release_date);
			release_date.setText(item.getEpisodeDate());


			// The watch-list flag is the string "1". Null or any other value gives the title the
			// plain text colour of the row's date.
			if (item.getInWatchList() != null && item.getInWatchList().equals("1")) {
				seriesTitle.setTextColor(ContextCompat.getColor(release_date.getContext(), R.color.highlightColor2));
			} else {
				seriesTitle.setTextColor(release_date.getTextColors());
			}


			// A new listener is set on every bind, so a recycled row opens the movie it now shows
			// rather than the one it showed before.
			final int movieId = item.getShowId();
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MovieDetailsLoader movieDetailsLoader = new MovieDetailsLoader(moviesView);
					movieDetailsLoader.execute(movieId);
				}
			});


			TextView moviesummaryTxt = (TextView) convertView.findViewById(R.id.moviesummary);
			// The summary line shows the item's getDay_name value.
			moviesummaryTxt.setText(item.getDay_name());
		}

		return convertView;
	}


}
