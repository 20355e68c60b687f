/*
 * Shows one season's episodes, taken from the fragment arguments, as a list in which each episode
 * sits in its own EpisodeRowAdapter section. The Mark/Done button flips the static
 * EpisodeRowAdapter.markAllWatched flag. Each row reads that flag when it is drawn, so notifying
 * the sectioned adapter redraws every row with or without its watched panel. isStuffToWatch is
 * passed to every row and decides which API call and labels that row uses.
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

public class EpisodeListView extends ListFragment {

    private boolean isStuffToWatch;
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
        // Defaults apply when the caller omits a key: false for isStuffToWatch and season 0, which
        // would show "Season 0".
        isStuffToWatch = b.getBoolean("isStuffToWatch", false);
        Integer seasonId = b.getInt("seasonId", 0);
        // The list must be present: if it is missing, getSerializable returns null and the loop
        // below throws a NullPointerException.
        ArrayList<Episode> episodeList = (ArrayList<Episode>) b.getSerializable("episodeList");

        TextView dynamicTextView = (TextView) (getView().findViewById(R.id.seasonText));
        dynamicTextView.setText("Season " + seasonId);

        LayoutInflater mInflater = getActivity().getLayoutInflater();
        seasonVideoAdapter = new SectionedAdapterDiffRows(mInflater);

        // One adapter per episode, each holding a single item, added under an empty section
        // header.
        for (Episode e : episodeList) {
            EpisodeRowAdapter seasAdapter;

            seasAdapter = new EpisodeRowAdapter(mInflater, this, seasonVideoAdapter, isStuffToWatch);

            seasAdapter.addItem(e);

            seasonVideoAdapter.addSection("", seasAdapter);
        }

        Main.trackScreen("Episodes Tab | Episodes List: s" + seasonId, getActivity());

        setListAdapter(seasonVideoAdapter);


        final Button markWatchedBtn = (Button) getView().findViewById(R.id.MarkWatchedBtn);


        // The flag is static, so the label matches whatever state an earlier list left it in.
        if (EpisodeRowAdapter.markAllWatched) {
            markWatchedBtn.setText("Done");
        } else {
            markWatchedBtn.setText("Mark");
        }

        markWatchedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (EpisodeRowAdapter.markAllWatched)
                    markWatchedBtn.setText("Mark");
                else
                    markWatchedBtn.setText("Done");

                // The label is set to the state being entered, then the shared flag flips and
                // notifyDataSetChanged re-runs getView on every row.
                EpisodeRowAdapter.markAllWatched = !EpisodeRowAdapter.markAllWatched;

                seasonVideoAdapter.notifyDataSetChanged();

            }
        });

    }

}
