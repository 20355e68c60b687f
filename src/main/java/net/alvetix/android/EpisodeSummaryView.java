/*
 * Shows one episode's name and summary text from an EpisodeSummary passed in the fragment
 * arguments under the key episodeSummary. The layout is inflated in onCreateView and filled in
 * onActivityCreated, once the view exists. That step also stores the name in epName and reports
 * the screen through Main.trackScreen.
 */
package net.alvetix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.alvetix.android.dto.EpisodeSummary;

public class EpisodeSummaryView extends Fragment {

	private EpisodeSummary episodeSummary;
	/**
	 * Public copy of the shown episode name; it is null until onActivityCreated has run.
	 */
	public String epName;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.episode_summary, container, false);
		return view;
	}
	
    @Override
    //Set fragment's data
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = this.getArguments();
		// The arguments must hold this key before the fragment is shown; without arguments, bundle
		// is null and this throws.
		episodeSummary = (EpisodeSummary) bundle.getSerializable("episodeSummary");

        TextView onlyEpisodeName = (TextView) getView().findViewById(R.id.episodeName);
		onlyEpisodeName.setText(episodeSummary.getEpisodeName());
		epName = episodeSummary.getEpisodeName();
		TextView summaryText = (TextView) getView().findViewById(R.id.summary);
		summaryText.setText(episodeSummary.getSummary());
		
		// track android view
		Main.trackScreen("Episode Summary Screen: " + episodeSummary.getEpisodeName(), this.getActivity().getBaseContext());
		
	}
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
		super.onResume();
    }
    
	
}
