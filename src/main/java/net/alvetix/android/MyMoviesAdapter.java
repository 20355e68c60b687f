/*
 * Supplies one poster ImageView per Episode for a grid, with each cell a quarter of the screen
 * wide. Episodes are appended or cleared with a notify on each change, and posters are drawn
 * through a shared ImageLoader. Tapping a poster starts a MovieDetailsLoader for that movie's show
 * id, bound to the given fragment.
 */
package net.alvetix.android;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

public class MyMoviesAdapter extends BaseAdapter
{
	private Context mContext;

	private final ArrayList<Episode> mData = new ArrayList<Episode>();
	/**
	 * mThumbIds is set to an empty array and not read anywhere in this class.
	 */
	private Integer[] mThumbIds = new Integer[0];

	private final Fragment moviesView;
	public ImageLoader imageLoader;

	// Constructor
	public MyMoviesAdapter(Context c, Fragment moviesView)
	{
		this.moviesView = moviesView;
		mContext = c;
		this.imageLoader = new ImageLoader(c);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;

		Episode episode = mData.get(position);


		Log.v("getView","dabe");

		// Captured as a final local so the click listener opens this position's movie.
		final int movieId = episode.getShowId();

		if (convertView == null)
		{
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			// Get device dimensions
			DisplayMetrics display = mContext.getResources().getDisplayMetrics();
			int deviceWidth = display.widthPixels;

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Width is screenWidth / 4 using integer division, and height is that width times
			// 1.55, truncated: a 1080-pixel screen gives 270 by 418.
			imageView.setLayoutParams(new AbsListView.LayoutParams(deviceWidth / 4, (int) (deviceWidth / 4 * 1.55)));

			if (episode != null)
			{
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MovieDetailsLoader movieDetailsLoader = new MovieDetailsLoader(moviesView);
						movieDetailsLoader.execute(movieId);
					}
				});
			}
		} else
		{
			// The recycled view's listener still points at its previous movie, so it is replaced
			// below.
			imageView = (ImageView) convertView;

			if (episode != null)
			{
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						MovieDetailsLoader movieDetailsLoader = new MovieDetailsLoader(moviesView);
						movieDetailsLoader.execute(movieId);
					}
				});
			}

		}

		// The image is set on every bind, new or recycled, so a reused cell shows the current
		// poster.
		imageLoader.DisplayImage(episode.getImageUrl(), imageView);

		return imageView;
	}
}
