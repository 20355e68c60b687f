/*
 * Builds the detail screen for one TV show as a fragment, from a serialized Details object passed
 * in its arguments under "details". onActivityCreated reads that object, and initView then sets up
 * the labels, the action buttons, the similar-show and creator links, the next and previous
 * episode cards, and a parallax scroll on the header image. The star and pause buttons change the
 * shared Details flags and icons at once. Inner AsyncTasks then send the change to the remote API,
 * mark the list screens for refresh, and update the widget preferences; if a task fails, a dialog
 * offers to retry it. The episode and creator links open new fragments in the parent fragment's
 * child manager and push a back-stack entry.
 */
package net.alvetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;

import net.alvetix.android.dto.Details;
import net.alvetix.android.dto.Episode;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Implements ScrollViewListener so that the scroll view registered at the end of initView can
 * drive the header image's parallax offset.
 */
public class DetailedView extends Fragment implements ScrollViewListener {

	/**
	 * The show on screen; the click listeners and both inner tasks share this one instance, so a
	 * flag flipped by a task is what later clicks and retries read.
	 */
	private Details details;
	private String showName;
	private ImageView image;
	private WebView trailerView;
	private boolean isTrailer=true;
	private float lastOldY;
	private int totalScrollBy;
	/**
	 * Held as fields because the tasks and listeners need them after initView returns;
	 * AddShowsTask shows or hides notTrackingButton when the watchlist state flips.
	 */
	private ImageButton starButton;
	private ImageButton notTrackingButton;
	/**
	 * The header image moves at 35% of the content scroll, so a scroll y of 200 offsets the image
	 * by 70 pixels.
	 */
	private final static float paralaxCoeff = 0.35f;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.detailed_view, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getArguments() must be non-null here; if the "details" entry is absent, initView is
		// skipped and the inflated layout stays unfilled.
		this.details = (Details) getArguments().getSerializable("details");

		if (details == null) {
			return;
		}
		initView();
	}

	public void initView() {
		trailerView = (WebView) (getView().findViewById(R.id.trailerView));
		trailerView.setWebChromeClient(new WebChromeClient());
		// A positive shared default height overrides the trailer view's layout height; zero or a
		// negative value keeps the height from the XML layout.
		if (Main.default_image_height > 0) {
			android.view.ViewGroup.LayoutParams params = trailerView.getLayoutParams();
			params.height = Main.default_image_height;
		}
		// These values are reloaded from preferences into Main's statics on every build; tip2
		// defaults to 0, so a fresh install shows the star tooltip.
		Main.calendarDays= Main.preferences.getInt("calendarDays", 99);
		Main.tip2= Main.preferences.getInt("tip2",0);
		if (Main.tip2==0)
		{

			ToolTip toolTip = new ToolTip()
					.withText("Tap the star to add a show to My Shows")
					.withColor(ContextCompat.getColor(getContext(), R.color.highlightColor2))
					.withId(2)
					.withShadow(false)
					.withAnimationType(102);

			// The tooltip is drawn inside the tooltip overlay layout and anchored to the star
			// button's position.
			ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.activity_main_tooltipRelativeLayout);
			toolTipRelativeLayout.showToolTipForView(toolTip, getView().findViewById(R.id.starButton));


		}

		WebSettings trailerViewSettings = trailerView.getSettings();
		trailerViewSettings.setBuiltInZoomControls(true);
		trailerViewSettings.setJavaScriptEnabled(true);
		Button ShowDetailsButton = (Button)getView().findViewById(R.id.ShowDetailsButton);
		final Button EpisodesButton = (Button)getView().findViewById(R.id.EpisodesButton);
		Button TrailerButton = (Button)getView().findViewById(R.id.TrailerButton);
		Button IMDBbutton = (Button)getView().findViewById(R.id.IMDBButton);
		ImageButton ShareButton = (ImageButton)getView().findViewById(R.id.shareButton);
		// Share sends a plain-text ACTION_SEND containing the show's self URL, so the user chooses
		// the target app.
		ShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Main.trackEvent("Show Details", "Share button clicked", details.getTitle(),getActivity());

				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_TEXT, "Check out this TV show - "+details.getSelf_url());
				share.setType("text/plain");
				getActivity().startActivity(share);
			}
		});
		// An empty IMDb URL hides the button entirely instead of leaving it on screen with no
		// listener.
		if (details.getImdb_url().equals(""))
		{
			IMDBbutton.setVisibility(View.GONE);

		}
		else {
			IMDBbutton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					Main.trackEvent("Show Details", "IMDb link clicked", details.getTitle(),getActivity());

					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(details.getImdb_url()));
					getActivity().startActivity(i);
				}
			});
		}

		final LinearLayout showDetailsLayout = (LinearLayout)getView().findViewById(R.id.allShowDetails);
		// The initial panel state comes from "detailsShown", which defaults to true. The button's
		// padding is saved first and then restored, because setBackgroundResource can replace the
		// padding with the drawable's own padding.
		if (Main.preferences.getBoolean("detailsShown", true)) {
			showDetailsLayout.setVisibility(View.VISIBLE);
			int paddingB = ShowDetailsButton.getPaddingBottom();
			int paddingT = ShowDetailsButton.getPaddingTop();
			int paddingR = ShowDetailsButton.getPaddingRight();
			int paddingL = ShowDetailsButton.getPaddingLeft();
			ShowDetailsButton.setBackgroundResource(R.drawable.bbkg33);
			ShowDetailsButton.setPadding(paddingL, paddingT, paddingR, paddingB);
		}
		// Each tap flips the panel's visibility, swaps the button background to match, and
		// persists the new state with apply, so the next show opens the same way.
		ShowDetailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.trackEvent("Show Details", "Show details (button) toggled", details.getTitle(),getActivity());

				int paddingB = ShowDetailsButton.getPaddingBottom();
				int paddingT = ShowDetailsButton.getPaddingTop();
				int paddingR = ShowDetailsButton.getPaddingRight();
				int paddingL = ShowDetailsButton.getPaddingLeft();


				SharedPreferences.Editor editor = Main.preferences.edit();
				if (showDetailsLayout.getVisibility() == View.GONE) {
					showDetailsLayout.setVisibility(View.VISIBLE);
					ShowDetailsButton.setBackgroundResource(R.drawable.bbkg33);
					editor.putBoolean("detailsShown", true);
				} else {
					showDetailsLayout.setVisibility(View.GONE);
					ShowDetailsButton.setBackgroundResource(R.drawable.bbkg22);
					editor.putBoolean("detailsShown", false);
				}
				ShowDetailsButton.setPadding(paddingL, paddingT, paddingR, paddingB);
				editor.apply();
			}
		});

		starButton = (ImageButton) (getView().findViewById(R.id.starButton));
		starButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An add is blocked only when all four hold: the server sets the limit flag, the
				// show is not yet in the list, the tier is below 3, and the user is not premium.
				// Removing a show (inwatchlist "1") always proceeds.
				if (details.getshouldshowlimit().equals("1") && details.getInwatchlist().equals("0") && Main.tier < 3 && !Main.preferences.getBoolean("isPremium",false)) {
					Main.isFromLimit="1";
					Main.showProTeaser(getActivity());
				}
				else {
					// The refresh flags are set before the task starts. onPostExecute sets them
					// again only after a successful request.
					MyShowsList.needsRefresh=true;
					RecentList.needsRefresh=true;
					NextList.needsRefresh=true;
					StuffToWatchList.needsRefresh=true;
					// The star button is passed as the image the task updates, and the task flips
					// the icon before any network work starts.
					new AddShowsTask(getActivity(), starButton, details).execute(details);
				}
			}

		});

		notTrackingButton= (ImageButton) (getView().findViewById(R.id.pauseButton));
		// A null tracking flag leaves the layout's default pause icon; only "1" switches it to the
		// paused icon.
		if (details.getNottracking()!=null) {
			if (details.getNottracking().equals("1")) {
				Log.i("az11","trqbva da ima not tracking");
				notTrackingButton.setImageResource(R.drawable.icon_pause_on);
			}
		}
		notTrackingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyShowsList.needsRefresh=true;
				RecentList.needsRefresh=true;
				NextList.needsRefresh=true;
				StuffToWatchList.needsRefresh=true;
				new ToggleTrackingTask(getActivity(), notTrackingButton, details).execute(details);
			}
		});

		// Only shows already in the watchlist get the pause button and the tracking tooltip.
		// AddShowsTask later shows or hides the button as the state changes.
		if (details.getInwatchlist().equals("1")) {
			starButton.setImageResource(R.drawable.icon_favorites_on);
			if(Main.tier!=3) {
				Main.preferences.getBoolean("isPremium",false);
			}
			notTrackingButton.setVisibility(View.VISIBLE);
			shouldShowTrackingTip();
		}else
		{
			notTrackingButton.setVisibility(View.GONE);
		}

		EpisodesButton.setOnClickListener(new View.OnClickListener() {




			@Override
			public void onClick(View v) {
				Main.trackEvent("Show Details", "Episodes button clicked", details.getTitle(),getActivity());
				SeasonsListView2 topFragment = new SeasonsListView2() ;
				Bundle args = new Bundle();
				args.putSerializable("details", details);
				topFragment.setArguments(args);

				// This needs a parent fragment. This fragment is hidden rather than removed, and
				// the back-stack entry makes Back reveal it again with its state intact.
				FragmentManager manager = getParentFragment().getChildFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.hide(DetailedView.this);
				Log.i("addtobackstack:","1");
				transaction.add(R.id.content, topFragment).addToBackStack(null);
				transaction.show(topFragment);
				transaction.commit();
				Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
			}
		});




		showName = details.getTitle();
		Main.trackScreen("Show Details | "+showName, getActivity().getBaseContext());

		image = (ImageView) getView().findViewById(R.id.imgView);
		// Fills the header image from the show's image URL.
		ImageLoader imgLoader = new ImageLoader(getActivity());
		imgLoader.DisplayImage(details.getImageUrl(), image);
		TextView showNameLbl = (TextView) getView().findViewById(R.id.showLbl);
		showNameLbl.setText(details.getTitle());


		// The trailer button exists only when a trailer id is present; an empty id hides it.
		if(!details.getTrailer().equals("")) {

			TrailerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Main.trackEvent("Show Details", "Played Trailer", details.getTitle(),getActivity());

					Intent intent;
					intent = new Intent(getActivity(), YouTubeActivity.class);
					intent.putExtra("force_fullscreen",true);
					intent.putExtra("VIDEO_ID", details.getTrailer());

					boolean isAppInstalled = false;
					PackageManager pm = getActivity().getPackageManager();


					// getPackageInfo throws NameNotFoundException when the package is absent, and
					// that exception is how isAppInstalled becomes false.
					try {
						pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
						isAppInstalled = true;
					} catch (PackageManager.NameNotFoundException e) {
						isAppInstalled = false;
					}

					// When the package is missing, the same intent is additionally restricted to
					// that package name before it is started.
					if (isAppInstalled) {
						startActivity(intent);
					} else {
						intent.setPackage("com.google.android.youtube");
						startActivity(intent);
					}
				}
			});
		}
		else{
			TrailerButton.setVisibility(View.GONE);
		}

		TextView showDetailsLbl = (TextView) getView().findViewById(R.id.showDetailsLbl);
		showDetailsLbl.setText(details.getDescription());

		TextView AirsOn = (TextView) getView().findViewById(R.id.AirsOn);
		AirsOn.setText(details.getChannel());

		TextView Runtime = (TextView) getView().findViewById(R.id.Runtime);
		Runtime.setText(details.getDuration()+" min");

		TextView showStatus = (TextView) getView().findViewById(R.id.showStatusText);
		showStatus.setText(details.getShow_status());

		TextView premiered = (TextView) getView().findViewById(R.id.premieredText);
		premiered.setText(details.getPremiered());

		TextView genre = (TextView) getView().findViewById(R.id.Genre);
		genre.setText(details.getGenre());
		final LinearLayout similarLayout = (LinearLayout)getView().findViewById(R.id.similarLayout);



		RelativeLayout BashSimilarLayout = (RelativeLayout) getView().findViewById(R.id.BashSimilarLayout);
		RelativeLayout BashRuntimeLayout = (RelativeLayout) getView().findViewById(R.id.BashRuntimeLayout);

		// An empty duration hides the whole runtime row. Otherwise the label would show a bare "
		// min".
		if (TextUtils.isEmpty(details.getDuration())) {
			BashRuntimeLayout.setVisibility(View.GONE);
		}

		TextView premieredLbl = (TextView) getView().findViewById(R.id.premieredLbl);

		if (TextUtils.isEmpty(details.getPremiered())) {
			premieredLbl.setVisibility(View.GONE);
		}

		// Names and ids are parallel arrays. idIndex advances for every name, including skipped
		// ones, so each name stays paired with its id. For example, names [A, B, C] with ids
		// ["12", "", "7"] give buttons A→12 and C→7, and counter ends at 2.
		String[] similars = details.getYouMayLike();
		int counter = 0;
		int idIndex=0;
		for(String similar : similars) {
			String id = details.getYouMayLikeIds()[idIndex];

			if (!TextUtils.isEmpty(id)) {
				counter++;
				LinearLayout similarBtn = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.similar_btn, null);
				TextView lbl = (TextView)similarBtn.findViewById(R.id.similar);
				lbl.setText(similar);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.value = id;
				// The id travels in the label's tag, so one listener shape serves every button.
				lbl.setTag(viewHolder);

				lbl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ViewHolder vHolder = (ViewHolder) v.getTag();
						// The id is parsed with Integer.valueOf, so a non-numeric id throws
						// NumberFormatException on click; the other show is loaded by that number.
						new DetailsLoader(DetailedView.this, null).execute(Integer.valueOf(vHolder.value));
					}
				});

				similarLayout.addView(similarBtn);
			}
			idIndex++;
		}
		// If no similar show had an id, the whole section is hidden.
		if (counter == 0) {
			BashSimilarLayout.setVisibility(View.GONE);
		}




		final LinearLayout creatorsLayout = (LinearLayout)getView().findViewById(R.id.creatorsLayout);

		RelativeLayout BashCreatorsLayout = (RelativeLayout) getView().findViewById(R.id.BashCreatorsLayout);

		String[] creators = details.getCreators();

		int countercreators = 0;
		int idIndex1=0;
		// Follows the same pairing rule as the similar shows: the index advances even for entries
		// whose id is empty.
		for(String creator : creators) {
			String id = details.getCreatorsIds()[idIndex1];

				if (!TextUtils.isEmpty(id)) {
					countercreators++;
					LinearLayout creatorsBtn = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.creators_btn, null);
					TextView lbl = (TextView) creatorsBtn.findViewById(R.id.creator);
					lbl.setText(creator);

				// The tag holds the creator's index, not its id
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.value = ""+idIndex1;
				lbl.setTag(viewHolder);

				lbl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The stored index is used at click time to fetch both the id and the name
						// from the current Details arrays.
						ViewHolder vHolder = (ViewHolder) v.getTag();

						TopList topFragment = new TopList();
                        topFragment.setSelectedView(v);
						Bundle args = new Bundle();
						args.putSerializable("type", TopList.ShowType.CREATORS_LIST);
						args.putSerializable("creator_id", details.getCreatorsIds()[Integer.valueOf(vHolder.value)]);
						args.putSerializable("creator_name", details.getCreators()[Integer.valueOf(vHolder.value)]);
						topFragment.setArguments(args);

							// Unlike the episodes path, this fragment is not hidden; the creator
							// list is added on top of it with its own back-stack entry.
							FragmentManager manager = getParentFragment().getChildFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							Log.i("addtobackstack:","2");
							transaction.add(R.id.content, topFragment).addToBackStack(null);
							transaction.show(topFragment);
							transaction.commit();
							Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

					}
				});

				creatorsLayout.addView(creatorsBtn);
			}
			idIndex1++;
		}
		if (countercreators == 0) {
			BashCreatorsLayout.setVisibility(View.GONE);
		}
		if(Main.tier!=3) {
			Main.preferences.getBoolean("isPremium",false);
		}

		LinearLayout episodesLayout = (LinearLayout)getView().findViewById(R.id.episodesLayout);

		if (details.getNextEpisode() != null ) {
			// getActive must parse as an int. The value 0 shows the cancelled card in place of the
			// next episode.
			if(Integer.parseInt(details.getActive())==0)
			{
				View nextEpisode = getActivity().getLayoutInflater().inflate(R.layout.canceled_episode, null);
				episodesLayout.addView(nextEpisode);
			}
			else if (!"Should be aired".equals(details.getNextEpisode().getCountdown()))
            {        View nextEpisode = getActivity().getLayoutInflater().inflate(R.layout.prev_next_episode, null);
				((TextView) nextEpisode.findViewById(R.id.episodeLbl)).setText("Next Episode");
				((TextView) nextEpisode.findViewById(R.id.nameText)).setText(details.getNextEpisode().getEpisodeName());
				((TextView) nextEpisode.findViewById(R.id.DatePrev)).setText(details
						.getNextEpisode().getEpisodeDate());

				TextView tvEpisodeNumber = (TextView) nextEpisode.findViewById(R.id.Episode);

				// Episode numbers from 8000 up mark specials
				if (Integer.parseInt(details.getNextEpisode().getEpisodeNumber()) < 8000) {
					tvEpisodeNumber.setText(String.valueOf(details
							.getNextEpisode().getEpisodeNumber()));
				} else {
					tvEpisodeNumber.setText("Special");
				}

				((TextView) nextEpisode.findViewById(R.id.Season)).setText(String.valueOf(details
						.getNextEpisode().getSeasonNumber()));

				// The countdown label and value are made visible only when a countdown string
				// exists.
				if (details.getNextEpisode().getCountdown() != null) {
					TextView countdown = (TextView) nextEpisode.findViewById(R.id.CountDownLbl);
					countdown.setVisibility(View.VISIBLE);
					countdown = (TextView) nextEpisode.findViewById(R.id.CountDown);
					countdown.setVisibility(View.VISIBLE);
					countdown.setText(details.getNextEpisode().getCountdown());
				}

				LinearLayout episodeSummary = (LinearLayout) nextEpisode.findViewById(R.id.episodeSummary);
				episodeSummary.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Episode episode = details.getNextEpisode();
						// The summary loader receives the show id plus the season and episode
						// numbers, all parsed to Integer.
						new EpisodeSummaryLoader(DetailedView.this, v).execute(details.getShowId(), Integer.valueOf(episode.getSeasonNumber()), Integer.valueOf(episode.getEpisodeNumber()));
					}
				});

				episodesLayout.addView(nextEpisode);
			}
		}

		// The single & evaluates both operands, so getActive is parsed even when there is no
		// previous episode. The card appears only when a previous episode exists and active is 1.
		if ((((details.getPrevEpisode() != null ? true : false) & (Integer.parseInt(details.getActive())==1 ? true:false)))) {
			View prevEpisode = getActivity().getLayoutInflater().inflate(R.layout.prev_next_episode, null);
			((TextView) prevEpisode.findViewById(R.id.episodeLbl)).setText("Previous Episode");
			((TextView) prevEpisode.findViewById(R.id.nameText)).setText(details.getPrevEpisode().getEpisodeName());
			((TextView) prevEpisode.findViewById(R.id.DatePrev)).setText(details
					.getPrevEpisode().getEpisodeDate());

			TextView tvEpisodeNumber = (TextView) prevEpisode.findViewById(R.id.Episode);

			// Uses the same 8000 threshold as the next-episode card, so numbers from 8000 up show
			// as "Special".
			if (Integer.parseInt(details.getPrevEpisode().getEpisodeNumber()) < 8000) {
				tvEpisodeNumber.setText(String.valueOf(details
						.getPrevEpisode().getEpisodeNumber()));
			} else {
				tvEpisodeNumber.setText("Special");
			}

			((TextView) prevEpisode.findViewById(R.id.Season)).setText(String.valueOf(details
					.getPrevEpisode().getSeasonNumber()));

			if (details.getPrevEpisode().getCountdown() != null) {
				TextView countdown = (TextView) prevEpisode.findViewById(R.id.CountDownLbl);
				countdown.setVisibility(View.VISIBLE);
				countdown = (TextView) prevEpisode.findViewById(R.id.CountDown);
				countdown.setVisibility(View.VISIBLE);
				countdown.setText(details.getPrevEpisode().getCountdown());
			}

			LinearLayout episodeSummary = (LinearLayout) prevEpisode.findViewById(R.id.episodeSummary);
			episodeSummary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Episode episode = details.getPrevEpisode();
					new EpisodeSummaryLoader(DetailedView.this, v).execute(details.getShowId(), Integer.valueOf(episode.getSeasonNumber()), Integer.valueOf(episode.getEpisodeNumber()));
				}
			});

			episodesLayout.addView(prevEpisode);
		}


		ObservableScrollView sv = (ObservableScrollView) getView().findViewById(R.id.ScrollView01);
		// Registering last means scroll callbacks only arrive after the image field is assigned.
		sv.setScrollViewListener(this);
	}

	/**
	 * Stores the video player choice under "videoPlayer" in the "NextEpisode" preferences. "Built
	 * In" saves "internal" with apply, which writes asynchronously, and "External" saves
	 * "external" with commit, which writes synchronously.
	 */
	public void showDialog(final Activity activity, String title,
	                       CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		if (title != null) builder.setTitle(title);

		builder.setMessage(message);
		builder.setPositiveButton("Built In",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final SharedPreferences preferences = getActivity().getSharedPreferences("NextEpisode", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = preferences.edit();
						editor.putString("videoPlayer", "internal");
						editor.apply();
					}
				});
		builder.setNegativeButton("External",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final SharedPreferences preferences = getActivity().getSharedPreferences("NextEpisode", Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = preferences.edit();
						editor.putString("videoPlayer", "external");
						editor.commit();
					}
				});
		builder.show();
	}



	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
	                            int oldx, int oldy) {

		// lastOldY keeps the last oldy seen. A callback with the same oldy is ignored.
		if (lastOldY != oldy) {
			// The offset is truncated toward zero, so y = 101 gives (int) 35.35 = 35 pixels.
			image.scrollTo(0, (int)(y * paralaxCoeff));
			lastOldY = oldy;
		}
	}

	public void shouldShowTrackingTip(){
		// Reads Main.tip5 as it is already held, without reloading it from preferences first as
		// initView does for tip2.
		if (Main.tip5 == 0) {

			ToolTip Trackingtip = new ToolTip()
					.withText("Tap to pause tracking a show and hide it from Recent, Next and Episodes tabs, Notifications and the Widget.")
					.withColor(ContextCompat.getColor(getContext(), R.color.highlightColor2))
					.withShadow(false)
					.withId(5)
					.withAnimationType(102);

			ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) getView().findViewById(R.id.activity_main_tooltipRelativeLayout);
			toolTipRelativeLayout.showToolTipForView(Trackingtip, getView().findViewById(R.id.pauseButton));


		}
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

	/**
	 * Toggles watchlist membership. onPreExecute flips the flag and icon on the UI thread, and
	 * doInBackground then sends the request that matches the new flag.
	 */
	private class AddShowsTask extends AsyncTask<Details, Details, Details> {

		private final Context context;
		private final Details details;
		private final ImageView favourites;

		public AddShowsTask(Context context, ImageView favourites, Details details) {
			this.context = context;
			this.favourites = favourites;
			this.details = details;
		}

		@Override
		protected void onPreExecute() {
			// For example, a flag of "1" becomes "0", the star turns off, and the pause button
			// hides. doInBackground then sees "0" and sends the remove request.
			if(details.getInwatchlist().equals("1")) {
				favourites.setImageResource(R.drawable.icon_favorites_off);
				details.setInwatchlist("0");
				notTrackingButton.setVisibility(View.GONE);

			} else
			{	favourites.setImageResource(R.drawable.icon_favorites_on);
				details.setInwatchlist("1");
				if(Main.tier!=3) {
					Main.preferences.getBoolean("isPremium",false);
				}
				notTrackingButton.setVisibility(View.VISIBLE);
				shouldShowTrackingTip();
			}
		}

		@Override
		protected Details doInBackground(Details... details) {
			// If offline, the task returns null, so onPostExecute shows the retry dialog. The
			// flipped flag and icon stay as they are in the meantime.
			if(!isOnline()) return null;
			if(details[0].getInwatchlist().equals("0"))
			{
				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpContext localContext = new BasicHttpContext();
				HttpGet httpget = new HttpGet(Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=manageWatchlist&action=remove&user_id="+Main.user_id + "&hash_key=" + Main.hash_key + "&showid=" + details[0].getShowId());
				Main.trackEvent("Watchlist", "remove from my shows",details[0].getTitle(), getActivity());

				try {
					// The response body and status are not read; only a thrown
					// ClientProtocolException or IOException counts as failure.
					httpclient.execute(httpget, localContext);
				} catch (ClientProtocolException e) {
					return null;
				} catch (IOException e) {
					return null;
				}

			}
			else {
				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpContext localContext = new BasicHttpContext();
				HttpGet httpget = new HttpGet(Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=manageWatchlist&action=add&user_id="+Main.user_id + "&hash_key=" + Main.hash_key + "&showid=" + details[0].getShowId());
				Main.trackEvent("Watchlist", "add to my shows",details[0].getTitle(), getActivity());


				try {
					httpclient.execute(httpget, localContext);
				} catch (ClientProtocolException e) {
					return null;
				} catch (IOException e) {
					return null;
				}
			}



			return details[0];
		}

		@Override
		protected void onPostExecute(Details details) {
			if (details == null) {
				showNetworkError();
				return;
			}

			// Once the fragment is detached, the refresh and widget update are skipped, because
			// both need the activity.
			if (getActivity() == null)
				return;
			MyShowsList.needsRefresh=true;
			RecentList.needsRefresh=true;
			NextList.needsRefresh=true;
			StuffToWatchList.needsRefresh=true;
			Main.updateWidgetPrefs(getActivity().getBaseContext());

		}


		/**
		 * A detached fragment counts as online, so the request is still tried. Otherwise any
		 * network in the CONNECTED state is enough.
		 */
		public boolean isOnline() {
			if (getActivity()==null)
				return true;
			ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfoArray = cm.getAllNetworkInfo();

			if (netInfoArray != null) {
				for (NetworkInfo netInfo : netInfoArray) {
					if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			return false;
		}

		public void showNetworkError() {
			// Without a context, no dialog appears, and the optimistic flag and icon are left as
			// they are.
			if (context == null)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention")
					.setMessage(R.string.alert)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// The retry runs a new task with the same Details. Its onPreExecute
							// flips the flag again before sending, so the flag is set back first.
							details.setInwatchlist(details.getInwatchlist().equals("1") ? "0" : "1");
							new AddShowsTask(context, favourites, details).execute(details);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Cancel only closes the dialog, keeping the flipped flag and icon
							// even though the server was not updated.
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.setTitle("Attention");
			alert.show();
		}
	}

	/**
	 * Toggles the tracking pause in the same optimistic way. After the flip, "1" sends the add
	 * call (logged as pause tracking) and "0" sends the remove call (logged as resume tracking).
	 */
	private class ToggleTrackingTask extends AsyncTask<Details, Details, Details> {

		private final Context context;
		private final Details details;
		private final ImageView notTrackingimage;

		public ToggleTrackingTask(Context context, ImageView notTrackingimage, Details details) {
			this.context = context;
			this.notTrackingimage = notTrackingimage;
			this.details = details;
		}

		@Override
		protected void onPreExecute() {
			// A null flag is treated as not paused, so the first tap sets "1" and shows the paused
			// icon.
			if (details.getNottracking() != null && details.getNottracking().equals("1")) {
				Log.i("az88", "1");
				notTrackingimage.setImageResource(R.drawable.icon_pause_off);
				details.setNottracking("0");
			} else {
				Log.i("az88", "2");
				notTrackingimage.setImageResource(R.drawable.icon_pause_on);
				details.setNottracking("1");
			}
		}
		@Override
		protected Details doInBackground(Details... details) {
			if (!isOnline())
				return null;

			// onPreExecute has already set the flag to "0" or "1", so it is non-null here.
			if (details[0].getNottracking().equals("0"))
			{

				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpContext localContext = new BasicHttpContext();
				HttpGet httpget = new HttpGet(Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=manageTracked&action=remove&user_id="+Main.user_id + "&hash_key=" + Main.hash_key + "&showid=" + details[0].getShowId());
				Main.trackEvent("Watchlist", "resume tracking", details[0].getTitle(), getActivity());
				try {
					httpclient.execute(httpget, localContext);
				} catch (ClientProtocolException e) {
					return null;
				} catch (IOException e) {
					return null;
				}




			} else
			{
				HttpClient httpclient = new DefaultHttpClient();
				BasicHttpContext localContext = new BasicHttpContext();
				HttpGet httpget = new HttpGet(Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=manageTracked&action=add&user_id="+Main.user_id + "&hash_key=" + Main.hash_key + "&showid=" + details[0].getShowId());
				Main.trackEvent("Watchlist", "pause tracking", details[0].getTitle(), getActivity());
				try {
					httpclient.execute(httpget, localContext);
				} catch (ClientProtocolException e) {
					return null;
				} catch (IOException e) {
					return null;
				}

			}


			return details[0];
		}

		@Override
		protected void onPostExecute(Details details) {
			if (details == null) {
				showNetworkError();
				return;
			}

			if (getActivity() == null)
				return;
			MyShowsList.needsRefresh=true;
			RecentList.needsRefresh=true;
			NextList.needsRefresh=true;
			StuffToWatchList.needsRefresh=true;
			Main.updateWidgetPrefs(getActivity().getBaseContext());
		}

		/**
		 * Uses the active network and accepts a connecting state too, which is looser than
		 * AddShowsTask's check for any network in the CONNECTED state.
		 */
		public boolean isOnline() {
			if (getActivity() == null)
				return true;
			ConnectivityManager connMgr = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				return true;
			}
			return false;
		}

		public void showNetworkError() {
			if (context == null)
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Attention")
					.setMessage(R.string.alert)
					.setCancelable(false)
					.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Reverses the flip before retrying, because the new task's
							// onPreExecute flips the flag again before it sends the request.
							details.setNottracking("1".equals(details.getNottracking()) ? "0" : "1");
							new ToggleTrackingTask(context, notTrackingimage, details).execute(details);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.setTitle("Attention");
			alert.show();
		}
	}

	
}
