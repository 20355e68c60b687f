/*
 * Hosts a child list fragment inside this tab's inflated layout and exposes it through getList. On
 * first creation it builds the list and adds it under the tag "list" with a back-stack entry. On
 * recreation it finds the same list by that tag.
 */
package net.alvetix.android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.alvetix.android.util.ListAware;
import net.alvetix.android.util.Refreshable;

// only stuff to watch
public class StuffToWatch extends Fragment implements ListAware{

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
			// The child list is created in onCreate, so getList returns null before onCreate has
			// run. Recreated with saved state, the tab keeps the restored list instead of adding
			// another.
			listFragment = savedInstanceState == null ? new StuffToWatchList() : (StuffToWatchList) getChildFragmentManager().findFragmentByTag("list");

            Log.i("addtobackstack:","27");

            if (savedInstanceState == null && listFragment != null && this.getChildFragmentManager() != null) {
				Log.i("addtobackstack:","28");

				// If the transaction throws IllegalStateException, it is logged and ignored, so
				// listFragment stays set but is not attached.
				try {
                    Log.i("addtobackstack:","29");
                    this.getChildFragmentManager().beginTransaction().add(R.id.content,listFragment, "list").addToBackStack(null).commit();
                } catch (IllegalStateException e) {
                    Log.i("addtobackstack:","30");

                    e.printStackTrace();
                }
									}
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    	    // attachToRoot is false because the fragment manager adds the returned view to the
    	    // container itself.
    	    return inflater.inflate(R.layout.common_tab_view, container, false);
    }

    /**
     * Holds the list from onCreate, and is null if no fragment is found under the tag.
     */
    private StuffToWatchList listFragment;



    @Override
    public Refreshable getList() {
        return listFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
}
