package net.alvetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import net.alvetix.android.dto.Details;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home-screen widget as the system drives it: placed through AppWidgetManager, its buttons'
 * broadcasts, its list through WidgetService, its refresh alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	@Test
	public void paidWidgetListsTodayWhoseRowsOpenTheirShowAndAFreeOneOffersTheUpgrade() throws Exception {
		Replacement.newAccount(1, 2, 4, 6);
		pay(true);
		int widget;
		try {
			Replacement.startMain();
			widget = placed();
			ListView words = host(widget, list());
			assertEquals("[Sweet Tooth, Fog Bell]", rows(words));
			words.performItemClick(words.getChildAt(0), 0, 0);
			Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
			assertEquals(1, Main.tabtobe);
			FragmentManager tab = Main.currentFragment.getChildFragmentManager();
			Replacement.waitUntil(() -> Replacement.shown(tab) instanceof DetailedView);
			assertEquals(Integer.valueOf(6), ((Details) Replacement.shown(tab).getArguments().getSerializable("details")).getShowId());
		} finally {
			pay(false);
		}

		Replacement.startMain();
		Replacement.waitUntil(() -> shows(widget, R.id.upgradeView));
		view(widget).findViewById(R.id.upgradeButton).performClick();
		ShadowDialog.reset();
		Main main = Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Go Pro", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle());
	}

	@Test
	public void dayButtonsChangeTheDayAndItsHighlight() throws Exception {
		Replacement.newAccount(1, 2, 4, 6);
		pay(true);
		try {
			Replacement.startMain();
			int widget = placed();
			RemoteViewsFactory list = list();
			int[][] buttons = {{R.id.button2, R.id.button22}, {R.id.button3, R.id.button33},
					{R.id.button4, R.id.button44}, {R.id.button1, R.id.button11}};
			String[] days = {"[Frost Night, Double Trouble]", "[Glitch]",
					"[Sweet Tooth, Fog Bell, Frost Night, Two Player]", "[Sweet Tooth, Fog Bell]"};
			for (int day = 0; day < 4; day++) {
				view(widget).findViewById(buttons[day][0]).performClick();
				assertEquals(days[day], rows(host(widget, list)));
				int[] selected = buttons[day];
				Replacement.waitUntil(() -> shows(widget, selected[1]));
				for (int[] button : buttons) {
					assertEquals(button == buttons[day], shows(widget, button[1]));
					assertEquals(button != buttons[day], shows(widget, button[0]));
				}
			}
		} finally {
			pay(false);
		}
	}

	@Test
	public void enablingSetsTheRefreshAlarmWhichRefreshesAPaidWidgetAndDisablingCancelsIt() {
		Replacement.newAccount(1);
		int widget = placed();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(3 * 60 * 60 * 1000, alarm.interval);

		// What Main writes after a paid store answer; the widget shows it from its next refresh.
		app.getSharedPreferences("NE_WIDGET", 0).edit().putInt("tier", 3).commit();
		assertTrue(shows(widget, R.id.upgradeView));
		alarms.fireAlarm(alarm);
		Replacement.waitUntil(() -> shows(widget, R.id.widgetView));

		broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	/**
	 * Only test code may make the store stand-in answer paid. Main learns it at its next tier
	 * check; the check here only brings Main's tier up to the store's answer so far.
	 */
	private static void pay(boolean paid) throws Exception {
		Main.tierCheck(null);
		Replacement.setPaid(paid);
	}

	/** Places the widget on the home screen; its views come once its provider pushed them. */
	private int placed() {
		int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
		Replacement.waitUntil(() -> shows(widget, R.id.button11));
		return widget;
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, WidgetProvider.class)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The widget as the home screen shows it. */
	private View view(int widget) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(manager).getViewFor(widget);
	}

	private boolean shows(int widget, int id) {
		return view(widget).findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The widget's list, as the system gets it from WidgetService. */
	private static RemoteViewsFactory list() {
		return Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
	}

	/**
	 * The host's part, as the home screen does it once WidgetProvider asked for the list's data
	 * again: the widget's list loads the rows of its RemoteViewsFactory and shows them. (The view
	 * Robolectric applies the widget to is no AppWidgetHostView, so setRemoteAdapter binds nothing.)
	 */
	private ListView host(int widget, RemoteViewsFactory rows) {
		shadowOf(Looper.getMainLooper()).idle();
		rows.onDataSetChanged();
		ListView words = view(widget).findViewById(R.id.words);
		words.setAdapter(new BaseAdapter() {
			public int getCount() {
				return rows.getCount();
			}

			public Object getItem(int i) {
				return i;
			}

			public long getItemId(int i) {
				return i;
			}

			public View getView(int i, View old, ViewGroup parent) {
				RemoteViews row = rows.getViewAt(i);
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(app, parent);
			}
		});
		words.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		words.layout(0, 0, 480, 1600);
		return words;
	}

	/** The episode names the widget's list shows. */
	private static String rows(ListView words) {
		List<CharSequence> names = new ArrayList<CharSequence>();
		for (int i = 0; i < words.getChildCount(); i++) {
			names.add(((TextView) words.getChildAt(i).findViewById(R.id.episodeName)).getText());
		}
		return names.toString();
	}
}
