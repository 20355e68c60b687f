/*
 * Shows one movie's details in a fragment and lets the user toggle the movie's watched and
 * watchlist state on a remote service. The Details object arrives serialized in the fragment
 * arguments under "moviedetails2". onActivityCreated reads it and, when it is present, initView
 * fills the text fields, loads the poster and wires the watched, star, trailer and external
 * buttons. The click handlers change the shared Details in place first, then start AddWatchedTask
 * or AddMovieTask, which send the new flag over HTTP off the UI thread and refresh the widget
 * preferences on success. On failure each task offers a Retry dialog that reruns the same request
 * with the same Details.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import net.alvetix.android.dto.Details;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class MovieDetailView extends Fragment {

	/**
	 * The movie record taken from the arguments. The click handlers change its active and
	 * inwatchlist flags, and the two tasks read those flags to choose the status they send.
	 */
	private Details details;
	private ImageView image;
	private boolean isTrailer=true;
	private ImageButton starButton;
	private ImageButton notttackingButton;
	private WebView tailerView;

    private float my;
    private int totalScrollBy;
    private static final float paralaxCoeff=0.35f;
	
	private String showName;
	public ImageLoader imageLoader; 
	


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.moviedetailview, container, false);
    } 

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Details are read here rather than in onCreate because initView needs getView(), which
		// exists only after onCreateView has run. With no "moviedetails2" entry the method returns
		// early and the layout stays unfilled.
		Bundle data = getArguments();
		Log.v("movies", "1");
		details = (Details) data.getSerializable("moviedetails2");
		if(details==null)
		{
			Log.v("movies", "2");
			return;
		}
		
		 initView();
	}

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

	/**
	 * Requires a non-null details and a created view, since every lookup goes through getView(). A
	 * new ImageLoader is created on each call.
	 */
	public void initView() {

		Log.v("movies", "3");
		((TextView) getView().findViewById(R.id.movie_title)).setText(details.getTitle());
		((TextView) getView().findViewById(R.id.release_date)).setText(details.getPremiered());
		((TextView) getView().findViewById(R.id.movie_description)).setText(details.getDescription());
		final ImageView movieImage = (ImageView) getView().findViewById(R.id.movie_image);


		imageLoader =new ImageLoader(getActivity()); 

        imageLoader.DisplayImage(details.getImageUrl(), movieImage);
				
				Main.trackScreen("Movie details | "+details.getTitle(),getActivity());


                DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                float density = displayMetrics.density;
                Log.v("imgwidth", ":"+movieImage.getWidth());
                // The measured width is not known until layout, so the height is set in a pre-draw
                // listener. The listener removes itself first, so the resize runs only on the
                // first frame.
                ViewTreeObserver vto = movieImage.getViewTreeObserver();
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        movieImage.getViewTreeObserver().removeOnPreDrawListener(this);
                        final int finalHeight = movieImage.getMeasuredHeight();
                        // The height follows the measured width at 1.48 to 1, so a 400-pixel-wide
                        // image gets a height of 592. Returning true lets the current draw go
                        // ahead.
                        final int finalWidth = movieImage.getMeasuredWidth();
                        // poster aspect ratio
                        movieImage.getLayoutParams().height = (int) (finalWidth * 1.48);
                        Log.v("Height: "+finalHeight," Width: "+finalWidth);

                        return true;
                    }
                });
		
		//WATCHED BUTTON
		final LinearLayout watched_button = (LinearLayout)getView().findViewById(R.id.button_watched);
		final TextView watched_button_text =  (TextView)getView().findViewById(R.id.btn_text);
		final ImageView watched_button_image = (ImageView)getView().findViewById(R.id.btn_img);
		
		// The button's current label decides the toggle. "Watched" flips to "Not Watched" with
		// active "0"; any other text flips to "Watched" with active "1".
		watched_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (watched_button_text.getText().equals("Watched")) {
					watched_button_text.setText("Not Watched");
					watched_button_image.setImageResource(R.drawable.notchecked);
					details.setActive("0");
				} else {
					watched_button_text.setText("Watched");
					watched_button_image.setImageResource(R.drawable.checked);
					details.setActive("1");
				}

				// details is updated before the task starts because AddWatchedTask reads
				// getActive() to pick the status it sends. The static MyMoviesList.needsRefresh
				// flag is then set.
				new AddWatchedTask(getActivity(), details).execute(details);

                MyMoviesList.needsRefresh=true;
			}
		});
		
		// The starting label and icon come from active, where exactly "1" means watched. The click
		// handler later compares against the label, so both branches must use the same text.
		if(details.getActive().equals("1"))
		{
			watched_button_text.setText("Watched");
			watched_button_image.setImageResource(R.drawable.checked);
		}
		else
		{
			watched_button_text.setText("Not Watched");
			watched_button_image.setImageResource(R.drawable.notchecked);
		}

		//STAR/WATCHLIST BUTTON
		final ImageButton starButton = (ImageButton) getView().findViewById(R.id.starButton);
		// The star icon is "on" only when inwatchlist is exactly "1".
		if (details.getInwatchlist().equals("1")) {
			starButton.setImageResource(R.drawable.icon_favorites_on);
		} else {
			starButton.setImageResource(R.drawable.icon_favorites_off);
		}


		//TRAILER BUTTON
		final LinearLayout trailerButton = (LinearLayout) getView().findViewById(R.id.button_trailer);
		// The trailer intent targets YouTubeActivity, asks for fullscreen and passes the trailer
		// value as VIDEO_ID.
		trailerButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {

					Main.trackEvent("Movie Details", "Played Trailer",details.getTitle(),getActivity());	

                    Intent intent_trailer = new Intent(getActivity(), YouTubeActivity.class);
                    intent_trailer.putExtra("force_fullscreen", true);
                    intent_trailer.putExtra("VIDEO_ID", details.getTrailer());


			        PackageManager pm = getActivity().getPackageManager();
				        boolean app_installed = false;
				        try {
				            pm.getPackageInfo("com.google.android.youtube",PackageManager.GET_ACTIVITIES);
				            app_installed = true;
				        }
				        catch (PackageManager.NameNotFoundException e) {
				            app_installed = false;
				        }
				        if (app_installed) {
				            startActivity(intent_trailer); 
				        }
				        else {
							intent_trailer.setPackage("com.google.android.youtube");
							startActivity(intent_trailer);
				        }
		        }
		    });
				
			//EXTERNAL BUTTON
		    final LinearLayout externalButton = (LinearLayout) getView().findViewById(R.id.button_external);
		    externalButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	// The genre value is parsed as a URI and opened with ACTION_VIEW. The button
		        	// is hidden below when that value is empty.
		        	Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(details.getGenre()));
		        	startActivity(externalIntent);
		        }
		    });


		   	// INVISIBLE is used rather than GONE, so hidden buttons keep their space in the
		   	// layout. A movie whose inwatchlist is "0" cannot be marked watched from here.
		   	if(details.getTrailer().equals(""))
		   	{
		   		trailerButton.setVisibility(View.INVISIBLE);
		   	}
		   	
		   	if(details.getGenre().equals(""))
		   	{
		   		externalButton.setVisibility(View.INVISIBLE);
		   	}
		   	
		   	if(details.getInwatchlist().equals("0"))
		   	{
		   		watched_button.setVisibility(View.INVISIBLE);
		   	}
		   	
			starButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.v("movie limit e:",details.getshouldshowlimit());

					//premium movie limit
					if(details.getshouldshowlimit().equals("1") && details.getInwatchlist().equals("0") && Main.tier<3 && Main.preferences.getBoolean("isPremium", false)==false)
					{
						Main.isFromLimit="1";
						Main.showProTeaser(getActivity());
					}
					else
					{

						// Removing from the watchlist also marks the movie watched. active becomes
						// "1" and AddWatchedTask sends that value, while the watched button is
						// hidden as it is for any movie outside the list.
						if (details.getInwatchlist().equals("1")) {
							details.setInwatchlist("0");
							starButton.setImageResource(R.drawable.icon_favorites_off);

							//also mark as watched
							watched_button.setVisibility(View.INVISIBLE);
							details.setActive("1");
							
							//call service to mark as watched
							new AddWatchedTask(getActivity(), details).execute(details);

							Main.trackEvent("Movies", "Removed from My Movies", details.getTitle(),getActivity());
						} else {
							// Adding shows the watched button but leaves active unchanged.
							details.setInwatchlist("1");
							starButton.setImageResource(R.drawable.icon_favorites_on);
							watched_button.setVisibility(View.VISIBLE);
							
							Main.trackEvent("Movies", "Added to My Movies", details.getTitle(),getActivity());
						}

						// Runs for both add and remove. AddMovieTask sends status 1 or 0 from the
						// inwatchlist value just set.
						new AddMovieTask(getActivity(), details).execute(details);

                        MyMoviesList.needsRefresh=true;
					}
					
				}
			});
	}

	/**
	 * Sends the watched toggle for one movie. The request is built from the constructor's details,
	 * not from the execute parameters; every call here passes the same object to both.
	 */
	private class AddWatchedTask extends AsyncTask<Details, Details, Details> {

		/**
		 * Kept so the retry dialog can be built after the request finishes.
		 */
		private final Context context;
		private final Details details;

		public AddWatchedTask(Context context, Details details) {
			this.context = context;
			this.details = details;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Details doInBackground(Details... params) {

			// Offline returns null, which onPostExecute treats the same as a failed request.
			if(isOnline()==false)
			{return null;}

			HttpClient httpclient = new DefaultHttpClient();
			BasicHttpContext context = new BasicHttpContext();
			String status = "0";
			if (details.getActive().equals("1")) {
				Main.trackEvent("Movies",
						"Marked watched", details.getTitle(),getActivity());
				
				status = "1";
			}
			else
			{
				Main.trackEvent("Movies",
						"Marked not watched", details.getTitle(),getActivity());
			}
			
			// The query carries the service name, status, user id, hash key and movie id, and
			// Main.ishttps supplies the scheme. The response is not read, so any request that
			// completes without an exception counts as success, whatever its HTTP status.
			HttpGet httpget = new HttpGet(Main.ishttps+"://next-episode.net/api/android/v45/services.php?service=togglemoviewatched&status=" + status
					+ "&user_id=" + Main.user_id+ "&hash_key=" + Main.hash_key + "&movieid=" + details.getShowId());
			
			try {
				httpclient.execute(httpget, context);
				
			} catch (ClientProtocolException e) {
				return null;
			} catch (IOException e) {
				return null;
			} finally {
				// Shutdown runs on the success path and on both exception paths, releasing the
				// client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			return details;
		}

		@Override
		protected void onPostExecute(Details details) {

			// Null means offline or a failed request. A detached fragment shows no alert and skips
			// the widget update.
			if(details==null && getActivity() != null)
			{
				showNetworkError();
				return;
			}
			else if(getActivity() == null)
			{
				return;
			}
			else
			{
				// Only a successful request with an attached fragment refreshes the widget
				// preferences.
				Main.updateWidgetPrefs(getActivity().getBaseContext());
			}
			

		}

		/**
		 * Reports online when any entry from getAllNetworkInfo is CONNECTED. With no attached
		 * activity there is nothing to query, so it returns true and the request is attempted.
		 */
		public boolean isOnline() {
			if(getActivity() == null)
			{
				return true; 
			}
			else
			{
			    ConnectivityManager cm = (ConnectivityManager) (getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
			    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			    if (netInfo != null)
			    {
			        for (NetworkInfo ni : netInfo)
			        {
			            if (ni.getState()==NetworkInfo.State.CONNECTED)
			                return true;
			        }
			    }
			    return false;
			}			
		}
		
		 public void showNetworkError(){
			 
			 // A null context leaves nowhere to show the dialog, so the error is dropped.
			 if(context == null)
			 {
				 return;
			 }
			 
		        // The dialog cannot be dismissed by tapping outside it, so the user must choose.
		        // Retry builds a fresh task, since an AsyncTask instance runs only once, with the
		        // same context and details.
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("Attention")
		        .setMessage(R.string.alert)
		        .setCancelable(false)
		        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		            	new AddWatchedTask(context, details).execute(details);
		            }
		        })
		        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();                
		                   
		            }
		        });
		        AlertDialog alert = builder.create();
		        alert.setTitle("Attention");
		        alert.show();
		    }
	}	
	
    /**
     * Mirrors AddWatchedTask for the watchlist flag. It calls the togglemovie service with status
     * taken from inwatchlist, and uses its own connectivity check.
     */
    private class AddMovieTask extends AsyncTask<Details, Details, Details> {

        private final Context context;
        private final Details details;
        
        public AddMovieTask(Context context, Details details)
        {
        	this.context = context;
            this.details = details;
        }

        @Override
        protected void onPreExecute()
        {
        	
        }

        @Override
        protected Details doInBackground(Details... params)
        {
			if(isOnline()==false)
			{
				return null;
			}
            HttpClient httpclient = new DefaultHttpClient();
            BasicHttpContext context = new BasicHttpContext();
            String status = "0";
            if(details.getInwatchlist().equals("1"))
            {status="1";}
            
            HttpGet httpget = new HttpGet(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=togglemovie&status=" + status
                    + "&user_id=" + Main.user_id + "&hash_key=" + Main.hash_key + "&movieid=" + details.getShowId());
            
            try
            {
                httpclient.execute(httpget, context);
            }
            catch (ClientProtocolException e)
            {
            	return null;
            }
			catch (IOException e) {
				// Only an I/O failure prints its stack trace; a protocol failure returns null
				// silently.
				e.printStackTrace();
				return null;
			}
            finally
            {
                httpclient.getConnectionManager().shutdown();
            }
            return details;
        }

        @Override
        protected void onPostExecute(Details details)
        {           
        	if(details==null && getActivity() != null)
			{
				showNetworkError();
				return;
			}
			else if(getActivity() == null)
			{
				return;
			}
			else
			{
				Main.updateWidgetPrefs(getActivity().getBaseContext());
			}

        }
        
		/**
		 * Looks only at the active network. No active network gives false; otherwise
		 * connected-or-connecting counts as online, which is looser than AddWatchedTask's check
		 * requiring CONNECTED.
		 */
		public boolean isOnline() {

			if(getActivity() == null)
			{
				return true; 
			}
			else
			{
	            ConnectivityManager cm =
	                    (ConnectivityManager)(getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));

	            if (cm.getActiveNetworkInfo() == null) {
	                return false;
	            }
	            if (cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
	                return true;
	            }
	            return false;
			}			
		}
        
        public void showNetworkError(){
   
   		 if(context == null)
		 {
			 return;
		 }
   		 
           AlertDialog.Builder builder = new AlertDialog.Builder(context);
           builder.setTitle("Attention")
           .setMessage(R.string.alert)
           .setCancelable(false)
           .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               	// Retry reruns the same watchlist request with the already-updated details.
               	new AddMovieTask(context, details).execute(details);
               }
           })
           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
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
