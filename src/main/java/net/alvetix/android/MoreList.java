/*
 * Builds the "More" tab as a menu fragment whose rows either open another screen inside the parent
 * fragment or launch an outside activity such as a store page, browser or mail app. In-app rows
 * share one pattern: hide this fragment, add the new one into R.id.content through the parent
 * fragment's child FragmentManager, and put that transaction on the back stack. Account state read
 * from Main (the static tier number and the "isPremium" preference, defaulting to false) decides
 * which rows are shown, how some are coloured, and whether some actions are allowed.
 * onActivityCreated wires every listener and then applies the tier state, and onResume and
 * refresh() re-apply it through checkProButton, which always ends by calling toggleTier.
 */
package net.alvetix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import net.alvetix.android.util.Refreshable;

/**
 * Implementing Refreshable lets outside code call refresh() to re-apply the pro button and tier
 * styling without rebuilding the view.
 */
public class MoreList extends ListFragment implements Refreshable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // returning it here is what makes getView() non-null in onActivityCreated.
        View view = inflater.inflate(R.layout.more, container, false);
        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The framework call runs first, then both branches only log; isVisible() is true only
        // while the fragment is added, not hidden and has an attached view, so the second log
        // fires on fewer calls than the first.
        super.setUserVisibleHint(isVisibleToUser);
        Log.i("more view visible22!!!!", "DFAAA");

        if (this.isVisible()) {
            // we check that the fragment is becoming visible
            Log.i("more view visible!!!!", "DFAAA");

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every lookup in this method goes through getView(), so each id must exist in
        // R.layout.more; findViewById returns null for a missing id and the later
        // setOnClickListener or setText call would then throw.
        RelativeLayout supportParent = (RelativeLayout) getView().findViewById(R.id.supportParent);

        RelativeLayout supportLayout = (RelativeLayout) getView().findViewById(R.id.supportLayout);

        TextView supporttext1 = (TextView) getView().findViewById(R.id.supporttext1);

        TextView supporttext2 = (TextView) getView().findViewById(R.id.supporttext2);


        // For a patron the two support texts are overwritten; the row's visibility is still
        // decided separately below.
        if (Main.isPatron()) {
            supporttext1.setText("You're a Patron");
            supporttext2.setText("thank you!");
        }


        View supportDivider = getView().findViewById(R.id.linesupport);


        // The support row starts hidden and is shown only when tier is exactly 3 and the premium
        // flag is false, e.g. tier 3 with isPremium true stays hidden. The divider is only ever
        // made visible here, so otherwise it keeps whatever visibility the layout gives it.
        supportParent.setVisibility(View.GONE);

        if (Main.tier == 3 && !Main.preferences.getBoolean("isPremium", false)) {
            supportParent.setVisibility(View.VISIBLE);
            supportDivider.setVisibility(View.VISIBLE);
        }


        //prepare support view change
        supportLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // Hiding this fragment and adding the new one in a single back-stacked transaction
                // means a back press reverses both steps, removing the new screen and showing this
                // menu again. The "supportView" tag lets other code find this instance with
                // findFragmentByTag.
                supportView fragment = new supportView();
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, fragment, "supportView").addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
            }
        });

        RelativeLayout settingslayout = (RelativeLayout) getView().findViewById(R.id.settings);

        settingslayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // Settings is handed the clicked row through setSelectedView before it is added.
                // It is added without a tag, so it can only be found by container or back stack.
                Settings fragment = new Settings();

                fragment.setSelectedView(v);


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, fragment).addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
            }
        });

        RelativeLayout mymovies = (RelativeLayout) getView().findViewById(R.id.mymovies);

        mymovies.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The "mymovies" tag makes this fragment findable by tag, as with the support
                // screen.
                MyMoviesList myMoviesList = new MyMoviesList();
                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);

                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, myMoviesList, "mymovies").addToBackStack(null);
                ft.show(myMoviesList);
                ft.commit();
                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

            }
        });

        RelativeLayout hotmovies = (RelativeLayout) getView().findViewById(R.id.hotmovies);

        hotmovies.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The hot, upcoming and trending movie rows build the same MoviesChartsListView
                // and differ only in the key passed to setCurrentList, which must be set before
                // the fragment is added.
                MoviesChartsListView moviesChartsList = new MoviesChartsListView();
                moviesChartsList.setCurrentList("hot");

                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);

                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, moviesChartsList).addToBackStack(null);
                ft.show(moviesChartsList);
                ft.commit();


                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
            }
        });
        RelativeLayout upcomingmovies = (RelativeLayout) getView().findViewById(R.id.upcomingmovies);

        upcomingmovies.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                MoviesChartsListView moviesChartsList = new MoviesChartsListView();
                moviesChartsList.setCurrentList("upcoming");


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);

                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, moviesChartsList).addToBackStack(null);
                ft.show(moviesChartsList);
                ft.commit();
                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

            }
        });
        RelativeLayout trendingmovies = (RelativeLayout) getView().findViewById(R.id.trendingmovies);

        trendingmovies.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                MoviesChartsListView moviesChartsList = new MoviesChartsListView();
                moviesChartsList.setCurrentList("trending");


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);

                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, moviesChartsList).addToBackStack(null);
                ft.show(moviesChartsList);
                ft.commit();
                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());


            }

        });

        RelativeLayout timespent = (RelativeLayout) getView().findViewById(R.id.timespentLayout);


        timespent.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // Tier 3 or higher, or the premium flag, makes allowed true. The event below is
                // tracked and the screen opened in every case.
                boolean allowed = false;

                if (Main.tier >= 3 || Main.preferences.getBoolean("isPremium", false)) {
                    allowed = true;
                }


                //Analytics
                Main.trackEvent("More Tab Items", "Time Spent", "", getActivity());

                // The fragment is created after the analytics call, so an event is recorded even
                // if the transaction later fails.
                timespent fragment = new timespent();

                FragmentManager fm = getParentFragment().getChildFragmentManager();

                FragmentTransaction ft = fm.beginTransaction();

                ft.hide(MoreList.this);

                Log.i("addtobackstack:", "11");
                ft.add(R.id.content, fragment).addToBackStack(null);

                ft.show(fragment);

                ft.commit();
                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());


            }

        });


        RelativeLayout goPRO = (RelativeLayout) getView().findViewById(R.id.proTeaser);

        goPRO.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The teaser gets the clicked view's context, so it works even though the activity
                // is not passed; the analytics call that follows does use getActivity().
                Main.showProTeaser(v.getContext());

                //Analytics
                Main.trackEvent("More Tab Items", "Get Pro", "", getActivity());

            }


        });

        RelativeLayout restoreLayout = (RelativeLayout) getView().findViewById(R.id.restoreLayout);


        restoreLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The restore work is handed to Main with the hosting activity, and the event is
                // tracked after that call returns.
                Main.triggerBigRestore(getActivity());

                //Analytics
                Main.trackEvent("More Tab Items", "Restore", "", getActivity());

            }

        });


        RelativeLayout hotshows = (RelativeLayout) getView().findViewById(R.id.hotShows);

        hotshows.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The row is marked selected before the next screen opens, and that same view is
                // handed to TopList through setSelectedView.
                v.setSelected(true);

                TopList fragment = new TopList();
                fragment.setSelectedView(v);

                // The list type travels as a Serializable enum under the "type" key in the
                // arguments Bundle. The framework keeps that Bundle when it recreates the
                // fragment, which it does not do for values set by a plain setter.
                Bundle b = new Bundle();
                b.putSerializable("type", TopList.ShowType.HOT);
                fragment.setArguments(b);


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                // The log here uses "12" where the movie rows use "11"; the show rows below log
                // nothing.
                Log.i("addtobackstack:", "12");
                ft.add(R.id.content, fragment).addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());
            }
        });

        RelativeLayout trendingshows = (RelativeLayout) getView().findViewById(R.id.trendingShows);

        trendingshows.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                boolean allowed = false;

                // Trending shows use a tier threshold of 2, while upcoming and creators use 3;
                // recommended below also uses 2.
                if (Main.tier >= 2 || Main.preferences.getBoolean("isPremium", false)) {
                    allowed = true;
                }


                v.setSelected(true);

                TopList fragment = new TopList();
                fragment.setSelectedView(v);

                Bundle b = new Bundle();
                b.putSerializable("type", TopList.ShowType.TRENDING);
                fragment.setArguments(b);


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                ft.add(R.id.content, fragment).addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

            }
        });

        RelativeLayout upcomingshows = (RelativeLayout) getView().findViewById(R.id.upcomingShows);

        upcomingshows.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                boolean allowed = false;

                if (Main.tier >= 3 || Main.preferences.getBoolean("isPremium", false)) {
                    allowed = true;
                }


                v.setSelected(true);

                TopList fragment = new TopList();
                fragment.setSelectedView(v);

                Bundle b = new Bundle();
                b.putSerializable("type", TopList.ShowType.UPCOMING);
                fragment.setArguments(b);


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                ft.add(R.id.content, fragment).addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

            }
        });

        RelativeLayout creatorshows = (RelativeLayout) getView().findViewById(R.id.creatorsShows);

        creatorshows.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                boolean allowed = false;

                if (Main.tier >= 3 || Main.preferences.getBoolean("isPremium", false)) {
                    allowed = true;
                }


                v.setSelected(true);

                TopList fragment = new TopList();
                fragment.setSelectedView(v);

                Bundle b = new Bundle();
                b.putSerializable("type", TopList.ShowType.CREATORS);
                fragment.setArguments(b);


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                ft.add(R.id.content, fragment).addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

            }
        });

        RelativeLayout recommendedshows = (RelativeLayout) getView().findViewById(R.id.recommendedShows);

        recommendedshows.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                boolean allowed = false;

                if (Main.tier >= 2 || Main.preferences.getBoolean("isPremium", false)) {
                    allowed = true;
                }


                v.setSelected(true);

                TopList fragment = new TopList();
                fragment.setSelectedView(v);

                Bundle b = new Bundle();
                b.putSerializable("type", TopList.ShowType.RECOMMENDED);
                fragment.setArguments(b);


                FragmentManager fm = getParentFragment().getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(MoreList.this);
                ft.add(R.id.content, fragment).addToBackStack(null);
                ft.show(fragment);
                ft.commit();

                //Track Pageviews
                Main.writeFragmentMovement(getParentFragment().getChildFragmentManager());

            }
        });

        RelativeLayout ratelayout = (RelativeLayout) getView().findViewById(R.id.rateApp);
        ratelayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setSelected(true);
                // The market: scheme is tried first. If no installed app handles it,
                // ActivityNotFoundException leads to the web store address with the same package
                // name. The finally block clears the selection whichever path runs, and it also
                // runs if the fallback throws, before that exception propagates.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                } finally {
                    v.setSelected(false);
                }

                //Analytics
                Main.trackEvent("More Tab Items", "Rate", "", getActivity());
            }
        });

        RelativeLayout nextepisodelinklayout = (RelativeLayout) getView().findViewById(R.id.nextEpisodeLink);

        nextepisodelinklayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setSelected(true);
                // Main.ishttps supplies the scheme text placed before "://". This call has no
                // catch, so if no browser resolves the intent the exception leaves the method
                // before the selection is cleared and before the event is tracked.
                Uri uri = Uri.parse(Main.ishttps + "://tvtracker.example");
                Intent goNextEpisode = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goNextEpisode);
                v.setSelected(false);
                //Analytics
                Main.trackEvent("More Tab Items", "Next Episode link clicked", "", getActivity());
            }
        });

        RelativeLayout requestShow = (RelativeLayout) getView().findViewById(R.id.requestShow);


        requestShow.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Request Show needs tier 2 or more, or the premium flag. For example, tier 1
                // without premium opens the pro teaser and returns before any analytics call or
                // mail intent.
                boolean allowed = false;

                if (Main.tier >= 2 || Main.preferences.getBoolean("isPremium", false)) {
                    allowed = true;
                }

                    if (!allowed) {
                        Main.showProTeaser(v.getContext());
                        return;
                    }


                //Analytics
                Main.trackEvent("More Tab Items", "Request Show", "", getActivity());

                v.setSelected(true);
                String[] TO = {"contact@tvtracker.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New Show Request");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I want the following show added: ");


                emailIntent.setType("message/rfc822");

                try {
                    // The intent is wrapped in a chooser titled "Send mail...". If starting it
                    // throws ActivityNotFoundException, a short toast is shown, but only while the
                    // fragment is still attached, because Toast needs a non-null context.
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));

                } catch (android.content.ActivityNotFoundException ex) {
                    if (getActivity() != null) {
                        Toast toast = Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } finally {
                    v.setSelected(false);
                }

            }
        });


        RelativeLayout fbLink = (RelativeLayout) getView().findViewById(R.id.facebookLink);

        fbLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setSelected(true);
                Uri uri = Uri.parse("https://www.facebook.com/tvtrackerapp");
                Intent goFacebook = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(goFacebook);
                v.setSelected(false);
                //Analytics
                Main.trackEvent("More Tab Items", "Facebook link clicked", "", getActivity());
            }
        });

        RelativeLayout feedback = (RelativeLayout) getView().findViewById(R.id.feedback);

        feedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                v.setSelected(true);
                String[] TO = {"contact@tvtracker.example"};
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // Same sequence as the show request: the final setType leaves the intent with type
                // "message/rfc822" and no data, with an empty body and a fixed subject.
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Next Episode Feedback");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");


                emailIntent.setType("message/rfc822");

                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    // Unlike the request handler, this toast is built without checking
                    // getActivity(). The analytics call after the finally block runs even when no
                    // mail client was found.
                    Toast toast = Toast.makeText(getActivity(), "There is no email client installed.", Toast.LENGTH_SHORT);
                    toast.show();
                } finally {

                    v.setSelected(false);
                }
                //Analytics
                Main.trackEvent("More Tab Items", "Feedback email send", "", getActivity());
            }
        });

        Button proButton = (Button) getView().findViewById(R.id.probutton);

        proButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                // The standalone pro button does the same as the pro teaser row: it shows the
                // teaser and records the same "Get Pro" event.
                Main.showProTeaser(v.getContext());
                //Analytics
                Main.trackEvent("More Tab Items", "Get Pro", "", getActivity());
            }
        });


        // toggleTier runs here and then again from inside checkProButton, so tier styling is
        // applied twice when the view is created; neither call changes a result already set.
        toggleTier();

        checkProButton();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * On each resume the tier is rechecked with the activity, then the pro button and tier styling
     * are re-applied, so a purchase made elsewhere shows up when the user returns.
     */
    public void onResume() {

        super.onResume();

        if (getActivity() != null) {
            Main.tierCheck(getActivity());
        }

        checkProButton();


        // What's-new is shown only when the activity's action bar reports selected navigation
        // index 4. getActivity() is checked before that chain is reached.
        if (getActivity() != null && getActivity().getActionBar().getSelectedNavigationIndex() == 4) {
            Main.showWhatsNew(getActivity());
        }

    }

    @Override
    public void refresh() {

        // Delegates to checkProButton, which in turn re-runs toggleTier.
        checkProButton();
    }


    /**
     * Views are found through the activity's whole view tree rather than getView(), so this works
     * only while this fragment's layout is attached to the activity. It returns early with no
     * activity. Each row shares the child id text1, so every label is looked up inside its own
     * parent row to reach the right one.
     */
    public void toggleTier() {

        if (getActivity() == null) {
            return;
        }

        View upcomingShows = getActivity().findViewById(R.id.upcomingShowsParent);
        View trendingShows = getActivity().findViewById(R.id.trendingShowsParent);
        View creatorsShows = getActivity().findViewById(R.id.creatorsShowsParent);
        View recommendedShows = getActivity().findViewById(R.id.recommendedShowsParent);

        View requestShow = getActivity().findViewById(R.id.showRequestParent);

        View trendingshowsline = getActivity().findViewById(R.id.lineHotShows);

        View timespent = getActivity().findViewById(R.id.timespentParent);

        View restoreLayout = getActivity().findViewById(R.id.restoreParent);

        View goPRO = getActivity().findViewById(R.id.proParent);


        // Each text1 lookup depends on its parent lookup above having found a view; a null parent
        // would throw here.
        TextView upcomingShowstext = (TextView) upcomingShows.findViewById(R.id.text1);

        TextView creatorsShowstext = (TextView) creatorsShows.findViewById(R.id.text1);

        TextView trendingShowstext = (TextView) trendingShows.findViewById(R.id.text1);

        TextView recommendedShowstext = (TextView) recommendedShows.findViewById(R.id.text1);

        TextView timespentText = (TextView) timespent.findViewById(R.id.text1);

        TextView requestShowText = (TextView) requestShow.findViewById(R.id.text1);


        // There are three cases. Tier 3 or premium gives every listed label the normal title
        // colour and hides restore and pro. Tier 2 recolours only the request-show label and shows
        // restore and pro. Any other tier gives request-show a hard-coded colour. For example,
        // tier 2 without premium shows both restore and pro, and its request label takes the
        // normal colour, matching the tier-2 gate in the request handler.
        if (Main.tier == 3 || Main.preferences.getBoolean("isPremium", false)) {// tier 3 or premium: every item uses the normal title colour
            upcomingShowstext.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));

            creatorsShowstext.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));

            trendingShowstext.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));
            recommendedShowstext.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));

            timespentText.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));

            requestShowText.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));

            restoreLayout.setVisibility(View.GONE);

            goPRO.setVisibility(View.GONE);

        } else if (Main.tier == 2) {
            requestShowText.setTextColor(ContextCompat.getColor(getActivity(), R.color.showTitleTextcolor));
            restoreLayout.setVisibility(View.VISIBLE);
            goPRO.setVisibility(View.VISIBLE);
        } else {
            // Color.parseColor reads the literal hex string at run time; the other branches take
            // their colour from resources through ContextCompat.
            requestShowText.setTextColor(Color.parseColor("#FE8335"));
            restoreLayout.setVisibility(View.VISIBLE);
            goPRO.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Hides the pro button for tier 3 or premium accounts, checking getView() first because
     * refresh() can be called when no view exists. Nothing here makes the button visible again,
     * and toggleTier runs in every case.
     */
    public void checkProButton() {

        if (Main.tier == 3 || Main.preferences.getBoolean("isPremium", false)) {
            if (getView() != null) {
                Button proButton = (Button) getView().findViewById(R.id.probutton);
                proButton.setVisibility(View.GONE);
            }
        }
        toggleTier();
    }

}
