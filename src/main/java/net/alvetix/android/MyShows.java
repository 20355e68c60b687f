package net.alvetix.android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.alvetix.android.util.ListAware;
import net.alvetix.android.util.Refreshable;

/**
 * Tab hosting the "My Shows" list.
 */
public class MyShows extends Fragment implements ListAware {
	public MyShowsList listFragment;

	
	/**
	 * The list is added in onCreate under the back stack name "MyShows". A commit after state is
	 * saved throws IllegalStateException, which is logged, and the list is not added. Recreated
	 * with saved state, the tab keeps the restored list instead of adding another.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listFragment = savedInstanceState == null ? new MyShowsList() : (MyShowsList) getChildFragmentManager().findFragmentByTag("list");
        Log.i("addtobackstack:","13");
		if (savedInstanceState == null && listFragment!=null&&getChildFragmentManager()!=null) {
            Log.i("addtobackstack:","14");
            try {
                Log.i("addtobackstack:","15");
                getChildFragmentManager().beginTransaction().add(R.id.content, listFragment, "list").addToBackStack("MyShows").commit();
            }
            catch (IllegalStateException e){
                Log.i("addtobackstack:","16");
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
