package net.alvetix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.parser.SeasonXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

//this is used to load and display the seasonslist view of the show selected
//AsyncTask<param1,param2,param3>
//param1 - the type (Show ID) of the array of parameters passed to doInBackground(Integer...)
//param2 - the type of the progress units published during the background computation.
//param3 - the type (arraylist) of the result of the background computation.
public class SeasonsListLoader extends AsyncTask<Integer, Integer, ArrayList<Episode>>
{
	private final Fragment fragment;
	
	private Integer showId;
	private String localTimezone;
	private ArrayList<Episode> episodeList;
	
	private final ProgressDialog dialog;
	private final View item;
	private final String showTitle;
	private final String source;
	private final boolean isStuffToWatch;
	  
	  /**
	   * Build on the UI thread while the fragment is attached, because the progress dialog takes
	   * fragment.getActivity() here. source is only carried over to the loader the retry button
	   * creates.
	   */
	  public SeasonsListLoader( Fragment fragment, String source, View item, boolean isStuffToWatch, String showTitle )
	  {
		    this.source = source;
		    this.fragment = fragment;
		    this.dialog = new ProgressDialog(fragment.getActivity());
		    this.item = item;
		    this.isStuffToWatch = isStuffToWatch;
		    this.showTitle = showTitle;
	  }

	  @Override
	  protected void onPreExecute() {
	    this.dialog.setMessage("Loading data...");
	  }

	  @Override
	  protected void onPostExecute(final ArrayList<Episode> episodeList) 
	  {
			// A result that arrives after the fragment stopped being visible is dropped, so the
			// season list only opens from a visible fragment.
			if(!fragment.isVisible()) return;
	    if (this.dialog.isShowing()) {
	      this.dialog.dismiss();
	    }
	    if(fragment.getActivity() == null){
	      return;
	    }
	    // episodeList is null when offline or when loading failed: the retry dialog is offered
	    // instead of the list.
	    if(episodeList == null){
	      showNetworkError(fragment.getActivity());
	      return;
	    }
	    	 
    	 //now open the season list view
    	 SeasonsListView view = new SeasonsListView();
    	 Bundle bundle = new Bundle();
    	 bundle.putString ("episodeTitle", this.showTitle);
    	 bundle.putBoolean ("isStuffToWatch", this.isStuffToWatch);
    	 bundle.putSerializable("seasonList", episodeList);
    	 bundle.putInt("showId", this.showId);
    	 view.setArguments(bundle);
    	 // fragment must be nested in a parent fragment. The season list is added to the parent's
    	 // child manager in R.id.content while this fragment is hidden, and addToBackStack lets
    	 // back return to it.
    	 FragmentTransaction transaction =  fragment.getParentFragment().getChildFragmentManager().beginTransaction();
    	 transaction.hide(this.fragment);
    	 Log.i("SEASONLISTLOADER","az");
    	 if(isStuffToWatch){
    		 Log.i("addtobackstack SEASONSLISTLOADER:","24");
    		 // The tag differs per tab, seasonlistview for stuff to watch and seasonlistview2 for
    		 // manage, so the two can be told apart by tag.
    		 transaction.add(R.id.content, view, "seasonlistview").addToBackStack(null);
    	 }else{
    		 Log.i("addtobackstack SEASONSLISTLOADER:","25");
    		 transaction.add(R.id.content, view, "seasonlistview2").addToBackStack(null);
    	 }
    	 transaction.show(view);
    	 transaction.commit();
    	 Main.writeFragmentMovement(fragment.getParentFragment().getChildFragmentManager());
    	 if(item!=null){
    	    	item.setSelected(false);
    	 }
	  }
	 
	  @Override
	  protected ArrayList<Episode> doInBackground(Integer... i) {
		  // Only the first argument is used. It is kept so the retry dialog can start a new loader
		  // for the same show.
		  this.showId = i[0];
	    try {
				// Exceptions are only printed, so the result stays null and onPostExecute still
				// runs.
				episodeList = loadData(showId);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    return episodeList;
	  }

	  //check if the network is available
	  	public boolean isNetworkAvailable()
	  	{
	  		// True only when some network reports CONNECTED. A missing activity, a missing
	  		// ConnectivityManager (which also opens the error dialog) or any exception gives
	  		// false.
	  		try
		    {
		      if(fragment!=null && fragment.getActivity() != null)
		      {
		      	ConnectivityManager connectivity = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	
		        if(connectivity == null)
		        {
		          showNetworkError(fragment.getActivity());
		        }
		        else
		        {
		          //get all the network information
		          NetworkInfo[] info = connectivity.getAllNetworkInfo();
		          if(info != null) {
		            for(NetworkInfo infos : info) {
		              //if there is a connection return true
		              if(infos.getState() == NetworkInfo.State.CONNECTED) {
		                return true;
		              }
		            }
		          }
		        }
		      }
		    }
		    catch(Exception ex)
		    {
		      ex.printStackTrace();
		    }
		    return false;
	  	}

	public void showNetworkError(final Context context)
	{
		if(context == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Attention")
		      .setMessage(R.string.alert)
		      .setCancelable(false)
		      .setPositiveButton("Retry",
		            new DialogInterface.OnClickListener()
		          {
					public void onClick(final DialogInterface dialog, final int id)
		              {
		                 //execute the task again, retry
		               new SeasonsListLoader(fragment, source, item, isStuffToWatch, showTitle).execute(showId);
		              }
		          })
		      .setNegativeButton("Cancel",
		            new DialogInterface.OnClickListener()
		          {
		            public void onClick(final DialogInterface dialog, final int id)
		            {
		                dialog.cancel();
		            }
		          });
		AlertDialog alert = builder.create();
		alert.setTitle("Attention");
		alert.show();
	}

	
	//Parse the data
	private ArrayList<Episode> loadData(final int showId) throws ParserConfigurationException, SAXException, IOException 
	{
		// When offline this returns null without sending any request.
		if(!isNetworkAvailable()) return null;
		//first check if we are in the stuff to watch or manage watched tab
		String service;
		 if(isStuffToWatch)
		 {
			 //if its the stuff to watch list this needs to be called
			 service = "stw";
		 }else{
			 //if its the manage shows list this needs to be called
			 service = "mstw";
		 }
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// The offset is in seconds, with DST only while it applies now: UTC+1 gives 7200 in
		// summer time and 3600 outside it.
		localTimezone = String.valueOf(tz.getOffset(System.currentTimeMillis()) / 1000);
		
		  URL url = new URL(Main.ishttps+"://episodes-api.example/api/android/v45/services.php" + "?service="+service+"&user_id="+Main.user_id+"&hash_key="+Main.hash_key+"&time="+localTimezone+"&nospecials="+Main.hideSpecials+"&myshows="+Main.myShows+"&offset="+Main.offset+"&calendardays="+Main.calendarDays+"&showid="+showId);
		  //get a factory
		      SAXParserFactory spf = SAXParserFactory.newInstance();
		      //get a new SAX parser
		      SAXParser sp = spf.newSAXParser();
				    // get a new XML reader
				    XMLReader xr = sp.getXMLReader();
				    // do not resolve external entities
				    try {
				      // A reader that does not support these features throws here. The error is
				      // printed and parsing goes on with the reader's defaults.
				      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				    } catch (SAXException e) {
				      e.printStackTrace();
				    }
				   SeasonXmlHandler handler = new SeasonXmlHandler();
				    // put this reader in handler mode
				    xr.setContentHandler(handler);
			    BufferedReader rd = new BufferedReader(new InputStreamReader(url.openStream()));
			    String line = "";
			    String str = "";
			    // readLine drops line breaks, so the whole response is joined into one line before
			    // parsing.
			    while ((line = rd.readLine()) != null) {
			      str += line;
			    }
			    rd.close();
			    // read the data from the string into an inputsource and parse it
			    InputSource inputSource = new InputSource();
		 	    inputSource.setCharacterStream(new StringReader(str));
			    xr.parse(inputSource);
			    
				    //get the parsed data
				    	return handler.getEpisodes();
				
	}
}
