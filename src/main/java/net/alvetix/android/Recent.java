/*
 * Hosts a RecentList as a child fragment in R.id.content under the tag "list" and hands it out
 * through getList as a Refreshable. On first creation it builds the list and adds it with a back
 * stack entry; on recreation the child manager restores it and it is found by tag.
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

public class Recent extends Fragment implements ListAware {

	private RecentList listFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		listFragment = savedInstanceState == null ? new RecentList() : (RecentList) getChildFragmentManager().findFragmentByTag("list");
		Log.i("addtobackstack:","20");
	
	// Recreated with saved state, the restored list is kept and no second one is added.
	if (savedInstanceState == null && listFragment != null && this.getChildFragmentManager() != null) {
		Log.i("addtobackstack:","21");
		try {
			Log.i("addtobackstack:","22");
			// An IllegalStateException from the commit is logged and ignored, leaving the list
			// unadded.
			this.getChildFragmentManager().beginTransaction().add(R.id.content, listFragment, "list").addToBackStack(null).commit();
		} catch (IllegalStateException e) {
			Log.i("addtobackstack:","23");
			e.printStackTrace();
		}
	}
	
	}

	@Override
	public void onDetach() {
        super.onDetach();
    }
	


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_tab_view, container, false);
    }
	
    @Override
    public Refreshable getList() {
    	// May be null if no fragment with the tag "list" was restored.
    	return listFragment;
    }

}
