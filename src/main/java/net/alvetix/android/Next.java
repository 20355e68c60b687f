package net.alvetix.android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import net.alvetix.android.dto.Episode;
import net.alvetix.android.util.ListAware;
import net.alvetix.android.util.Refreshable;

/**
 * This a screen with Next tab info
 *
 */
public class Next extends Fragment implements ListAware {
	private NextList listFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listFragment = savedInstanceState == null ? new NextList() : (NextList) getChildFragmentManager().findFragmentByTag("list");
		// A tap opens details for the tapped episode's show, with the list fragment passed as
		// owner.
		listFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Episode series = (Episode) (l.getAdapter()).getItem(position);
				new DetailsLoader(listFragment, v).execute(series.getShowId());
			}

		});
		// The list is added in onCreate with an unnamed back stack entry, unless it was restored with
		// the saved state. A commit after state is saved throws IllegalStateException, which is
		// logged, and the list is not added.
		if (savedInstanceState == null && listFragment!=null&&getChildFragmentManager()!=null) {
            Log.i("addtobackstack:","17");
            try {
                Log.i("addtobackstack:","18");
                getChildFragmentManager().beginTransaction().add(R.id.content, listFragment, "list").addToBackStack(null).commit();
            }
            catch (IllegalStateException e){
                Log.i("addtobackstack:","19");
                e.printStackTrace();
            }
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.common_tab_view, container, false);
	}
		
	@Override
	public Refreshable getList() {
		return listFragment;
	}


	@Override
    public void onDetach() {
        super.onDetach();

    }
	
}
