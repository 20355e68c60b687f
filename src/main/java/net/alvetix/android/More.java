/*
 * Tab container that puts a MoreList into its content area through its child fragment manager, and
 * hands that list out through ListAware as the refreshable list.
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

public class More extends Fragment implements ListAware {
    private MoreList listFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_tab_view, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated with saved state, the child manager has restored the list, so it is not added
        // again.
        listFragment = savedInstanceState == null ? new MoreList() : (MoreList) getChildFragmentManager().findFragmentByTag("list");
        Log.i("addtobackstack:","8");
        // The add runs only on a fresh start. If commit throws IllegalStateException, the error is
        // logged and the tab stays without its list.
        if(savedInstanceState == null && listFragment!=null && getChildFragmentManager()!=null){
            try
            {
                Log.i("addtobackstack:","9");
            getChildFragmentManager().beginTransaction().add(R.id.content, listFragment, "list")
                    .addToBackStack(null)
                    .commit();
            }
            catch(IllegalStateException e)
            {
                Log.i("addtobackstack:","10");
                e.printStackTrace();
            }
        }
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
