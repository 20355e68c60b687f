/*
 * A read-only version of the season episode list, built from the same arguments and layout as
 * EpisodeListView. It hides the Mark button and builds one EpisodeRowAdapter2 section per episode,
 * with a different screen name for tracking.
 */
package net.alvetix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import net.alvetix.android.dto.Episode;

public class EpisodeListView2 extends ListFragment {

    static Context context;
    private SectionedAdapterDiffRows seasonVideoAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.episodes_list_view, container, false);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();

        final Button markWatchedBtn = (Button) getView().findViewById(R.id.MarkWatchedBtn);
        // INVISIBLE rather than GONE keeps the button's space in the shared layout, so the season
        // header stays where it is.
        markWatchedBtn.setVisibility(View.INVISIBLE);

        Integer seasonId = b.getInt("seasonId", 0);
        // A missing "episodeList" argument yields null, and the loop below then throws.
        ArrayList<Episode> episodeList = (ArrayList<Episode>) b.getSerializable("episodeList");

        TextView dynamicTextView = (TextView) (getView().findViewById(R.id.seasonText));
        dynamicTextView.setText("Season " + seasonId);

        Main.trackScreen("Show Details | Episodes List: s" + seasonId, getActivity());

        LayoutInflater mInflater = getActivity().getLayoutInflater();
        seasonVideoAdapter = new SectionedAdapterDiffRows(mInflater);

        // Each episode gets its own single-item adapter and an empty section title, as in
        // EpisodeListView.
        for (Episode e : episodeList) {
            EpisodeRowAdapter2 seasAdapter;

            seasAdapter = new EpisodeRowAdapter2(mInflater, this, seasonVideoAdapter);

            seasAdapter.addItem(e);

            seasonVideoAdapter.addSection("", seasAdapter);
        }

        setListAdapter(seasonVideoAdapter);


    }

}
