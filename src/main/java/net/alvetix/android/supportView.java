/*
 * Shows the support layout in one of two states chosen by Main.isPatron. Patrons see a thank-you
 * text and the button is removed. Everyone else sees the button, which sends an ACTION_VIEW intent
 * for the support page. The layout is inflated in onCreateView and wired in onActivityCreated,
 * because getView() only returns it after inflation. Each time the view is wired, the screen view
 * is reported through Main.trackScreen.
 */
package net.alvetix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Support screen opened from the More tab's support row. Patrons get a thank-you text; everyone
 * else gets a button that opens the support page in the browser.
 */
public class supportView extends Fragment {

    public supportView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.support_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView supportText = (TextView) getView().findViewById(R.id.supportViewText);
        Button supportButton = (Button) getView().findViewById(R.id.supportViewButton);

        if (Main.isPatron()) {
            supportText.setText("You're a Patron. Thank you for supporting us!");
            // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
            supportButton.setVisibility(View.GONE);
        } else {
            // Set explicitly so the button shows whatever visibility the layout file gives it.
            supportButton.setVisibility(View.VISIBLE);
            supportButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Uri uri = Uri.parse(Main.ishttps + "://tvtracker.example/support");
                    Intent goSupport = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // Without an app that handles the URI, startActivity throws
                        // ActivityNotFoundException. getActivity() is null once the fragment is
                        // detached, and then no toast is made.
                        startActivity(goSupport);
                    } catch (ActivityNotFoundException e) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "There is no browser installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        Main.trackScreen("Support Screen", getActivity().getBaseContext());
    }
}
