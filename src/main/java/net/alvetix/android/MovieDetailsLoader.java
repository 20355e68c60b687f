/*
 * Fetches one movie's details as XML in the background and, on success, shows them in a new
 * MovieDetailView stacked over the calling fragment. execute takes the movie id. doInBackground
 * calls the instance loadData, which checks connectivity, downloads the whole response, parses it
 * with MoviesDetailsXmlHandler and writes the id onto the result. onPostExecute puts that Details
 * into the view's arguments under "moviedetails2", the key MovieDetailView reads. No network or
 * any parse or I/O failure leaves the result null, and then nothing is shown.
 */
package net.alvetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.alvetix.android.dto.Details;
import net.alvetix.android.parser.MoviesDetailsXmlHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MovieDetailsLoader extends AsyncTask<Integer, Integer, Details>{
	
	/**
	 * The calling fragment. It is hidden when the details open, and its parent's child fragment
	 * manager hosts the new view. A fragment without a parent throws inside onPostExecute's try,
	 * and the view is not shown.
	 */
	private final Fragment fragment;
	private Details details;
	/**
	 * Saved so the retry dialog can rerun the load for the same movie.
	 */
	private Integer showId;
	private Context ctx;
	
	
	public MovieDetailsLoader(Fragment fr){
		fragment = fr;
		ctx = fragment.getActivity();
		
	}
	
	/**
	 * Stays null until doInBackground has produced a result.
	 */
	public Details getDetails(){
		return this.details;
	}
	
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Details result) {
		if(result==null || fragment == null)
		{
			return;
		}

		try {
			if(fragment.getActivity() == null)
			{
				return; 
			}
			else
			{

		MovieDetailView detailView = new MovieDetailView();
		Bundle args = new Bundle();
		args.putSerializable("moviedetails2", result);
		detailView.setArguments(args);
		
		
		// The detail view is added to R.id.content and the caller is hidden, all in one
		// transaction. addToBackStack lets Back pop that transaction, removing the detail view and
		// showing the caller again.
		FragmentManager fr = fragment.getParentFragment().getChildFragmentManager();
		FragmentTransaction ft = fr.beginTransaction();
		ft.hide(fragment);
		ft.add(R.id.content, detailView).addToBackStack(null);
		ft.show(detailView);
		
		
		ft.commit();
		Main.writeFragmentMovement(fr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected Details doInBackground(Integer... args) {

		// Only the first argument is used.
		showId = args[0];
		try {
			// Each exception is printed and details keeps its previous value, which is null on a
			// first run, so onPostExecute does nothing.
			details = loadData(showId);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return details;
	}

	
	private Details loadData(Integer showId) throws ParserConfigurationException, SAXException, IOException {
		if(isNetworkAvailable()==false)
		{return null;}
		
		URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=moviedetails&user_id=" + Main.user_id+"&hash_key="+Main.hash_key + "&movieid=" + showId);

		SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
		XMLReader reader = parser.getXMLReader();
		// Turns off resolution of external general and parameter entities. A parser without these
		// features throws SAXException, which is ignored so parsing goes ahead with its defaults.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
		MoviesDetailsXmlHandler mXmlHandler = new MoviesDetailsXmlHandler();
		reader.setContentHandler(mXmlHandler);
		
		// Lines are joined with no separator, so line breaks are dropped before parsing. The
		// reader is closed in finally even when a read fails.
		BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
		String xml = "", line;
		try {
			while ((line = input.readLine()) != null) {
				xml = xml + line;
			}
		} finally {
			input.close();
		}

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(xml));
		reader.parse(is);
		
		Details details = mXmlHandler.getDetails();
		// The requested id is written onto the result because the toggle tasks send getShowId() as
		// movieid.
		details.setShowId(showId);
		return details;
	}
	
	
	  /**
	   * Returns true only when the fragment has an activity and some network is CONNECTED. A
	   * missing ConnectivityManager shows the error dialog and falls through to false, and any
	   * exception is printed and also gives false.
	   */
	  public boolean isNetworkAvailable()
	  {
	  try { 
	  if(this.fragment != null && this.fragment.getActivity() != null) 
	  { 
	  ConnectivityManager cm = (ConnectivityManager)this.fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
	  if(cm == null) 
	  { 
	  showNetworkError(fragment.getActivity()); 
	  } 
	  else 
	  { 
	  NetworkInfo[] netInfo = cm.getAllNetworkInfo(); 
	  if (netInfo != null) 
	  { 
	  for (NetworkInfo ni : netInfo) 
	  { 
	  if (ni.getState()==NetworkInfo.State.CONNECTED) 
	  return true; 
	  } 
	  } 
	  } 
	  }
	  }catch(Exception ex){ex.printStackTrace();}
	  return false;
	  }
	 

	 public void showNetworkError(final Context context){
		  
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
	            	// Retry starts a new loader, since a task runs only once, for the same
	            	// fragment and the saved id.
	            	new MovieDetailsLoader(fragment).execute(showId);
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

	 /**
	  * Runs the same request and parse as the instance loadData, but without the connectivity
	  * check and without setting the show id on the result.
	  */
	 public static Details loadData(Integer showId, Context ctx) throws ParserConfigurationException, SAXException, IOException {
		
		 URL url = new URL(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=moviedetails&user_id=" + Main.user_id+"&hash_key="+Main.hash_key + "&movieid=" + showId);

			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader reader = parser.getXMLReader();
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			MoviesDetailsXmlHandler mXmlHandler = new MoviesDetailsXmlHandler();
			reader.setContentHandler(mXmlHandler);
			
			BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
			String xml = "", line;
			try {
				while ((line = input.readLine()) != null) {
					xml = xml + line;
				}
			} finally {
				input.close();
			}

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			reader.parse(is);
			
			return mXmlHandler.getDetails();
		}		
	
}
