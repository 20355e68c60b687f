/*
 * Builds and refreshes a home-screen widget that shows a list for one of four day tabs.
 * configureButtons reads the NE_WIDGET preferences, rebuilds the static request url and
 * currentTab, then for every widget instance builds a RemoteViews whose list is backed by
 * WidgetService, wires the tab buttons to UPDATE_LIST broadcasts back to this class, and shows
 * either an upgrade panel or the list. onReceive handles those broadcasts by storing the chosen
 * day offset, rebuilding url and asking the list to reload through updateWidget. Intents carrying
 * isauto=1 rerun onUpdate for tier 3 or premium users, and onEnabled/onDisabled start and stop
 * AppWidgetAlarm.
 */
package net.alvetix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Action set on the tab-button broadcasts and matched in onReceive to recognise a tab click.
	 */
	public static String UPDATE_LIST = "UPDATE_LIST";
	public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
	public static final String ACTION_ALARM_RECEIVER = "ZAVO";
	static AppWidgetManager appWidgetManager;
	/**
	 * Last request address built by configureButtons or by a tab click; each rebuild replaces it.
	 */
	static String url;
	/**
	 * Copies of the showchannel and showhour preferences, refreshed on every configureButtons run
	 * and every tab click.
	 */
	public static int showchannelGlobal = 0;
	public static int showhourGlobal = 0;
	/**
	 * Shared across calls; when isInitial is false, its emptiness decides between the empty-state
	 * label and the list.
	 */
	public static List<Card> list = new ArrayList<Card>();
	/**
	 * Day offset of the selected tab as a string; it is parsed with Integer.parseInt, so a
	 * non-numeric value throws NumberFormatException.
	 */
	public static String currentTab;

	/**
	 * Passes isInitial=true, so the list/empty-state labels keep their layout defaults;
	 * configureButtons rebuilds every instance of this provider, not only those in appWidgetIds.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		Log.i("WidgetDebug", "widget onUpdate");
		configureButtons(context, true);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Rebuilds and pushes the whole RemoteViews for each instance; when isInitial is false it also
	 * picks between the empty-state label and the list from the shared list.
	 */
	public static void configureButtons(final Context finalContext, boolean isInitial) {
		Log.i("WidgetDebug", "configureButtons");
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(finalContext);
		ComponentName thisWidget = new ComponentName(finalContext,
				WidgetProvider.class);
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		SharedPreferences prefs = finalContext.getSharedPreferences("NE_WIDGET",
				Context.MODE_PRIVATE);
		// Defaults apply when preferences were never written: user "1", key "2", tier 1, day
		// offset "0".
		String user_id = prefs.getString("user_id", "1");
		String hash_key = prefs.getString("hash_key", "2");
		int level = prefs.getInt("tier", 1);
		String dateOffset = prefs.getString("dayoffset", "0");

		int showhour = prefs.getInt("showhour", 0);
		showhourGlobal = showhour;
		int showchannel = prefs.getInt("showchannel", 0);
		showchannelGlobal = showchannel;

		// hourformat is 0 when the device uses a 24-hour clock and 1 otherwise; the day offset
		// comes from the stored preference.
		url = Main.ishttps + "://tvlistings.example/api/android/v45/services.php?"
				+ "service=today&user_id=" + user_id + "&hash_key=" + hash_key
				+ "&dayoffset=" + dateOffset + "&hourformat="
				+ (DateFormat.is24HourFormat(finalContext) ? 0 : 1);

		currentTab = dateOffset;
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			Log.i("WidgetDebug", "updating count in FOR loop: " + i);

			Intent intent_t = new Intent(finalContext, WidgetService.class);
			intent_t.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Turning the intent into a data URI makes intents for different widget ids unequal,
			// since extras alone are ignored when intents are compared, so each instance gets its
			// own list binding.
			intent_t.setData(Uri.parse(intent_t.toUri(Intent.URI_INTENT_SCHEME)));

			final RemoteViews finalWidget = new RemoteViews(
					finalContext.getPackageName(), R.layout.widget);

			finalWidget.setRemoteAdapter(appWidgetId, R.id.words, intent_t);

			Log.i("zavo", "onUpdate  words1");

			Intent i2 = new Intent(finalContext, Main.class);

			PendingIntent listClickablePI = PendingIntent.getActivity(finalContext, 0, i2,
					PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);

			SharedPreferences sharedPrefs = finalContext.getSharedPreferences(
					"NE_WIDGET", Context.MODE_PRIVATE);
			boolean ispremium4 = sharedPrefs.getBoolean("isPremium", false);

			// The upgrade panel replaces the list unless the tier is 3 or the premium flag is set;
			// for example tier 1 with isPremium false shows the upgrade panel.
			if (level != 3 && !ispremium4) {

				Log.v("AZAZ", "TIERA NE 3:" + level);
				finalWidget.setViewVisibility(R.id.upgradeView, View.VISIBLE);
				finalWidget.setViewVisibility(R.id.widgetView, View.GONE);

				// upgradeButton

				Intent intent = new Intent(finalContext, Main.class);
				intent.putExtra("showproteaser", 1);
				intent.putExtra("tab", 2); /// da lizne na proteasera
				PendingIntent upgradeIntent = PendingIntent.getActivity(finalContext, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_MUTABLE);

				finalWidget.setOnClickPendingIntent(R.id.upgradeButton,
						upgradeIntent);

			} else {

				Log.v("AZAZ", "TIERA E 3:" + level);
				finalWidget.setViewVisibility(R.id.upgradeView, View.GONE);
				finalWidget.setViewVisibility(R.id.widgetView, View.VISIBLE);

			}

			Intent listChangeClickIntent0 = new Intent(finalContext,
					WidgetProvider.class);
			listChangeClickIntent0.setAction(UPDATE_LIST);
			listChangeClickIntent0.putExtra("number", "0");
			// Request codes 10 to 13 keep the four broadcasts separate; with one shared code the
			// intents, equal except for extras, would map to one PendingIntent and
			// FLAG_UPDATE_CURRENT would leave only the last "number".
			PendingIntent changePendingIntent0 = PendingIntent.getBroadcast(finalContext, 10,
					listChangeClickIntent0, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);

			Intent listChangeClickIntent1 = new Intent(finalContext,
					WidgetProvider.class);
			listChangeClickIntent1.setAction(UPDATE_LIST);
			listChangeClickIntent1.putExtra("number", "1");

			PendingIntent changePendingIntent1 = PendingIntent.getBroadcast(finalContext, 11,
					listChangeClickIntent1, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);

			Intent listChangeClickIntent2 = new Intent(finalContext,
					WidgetProvider.class);
			listChangeClickIntent2.setAction(UPDATE_LIST);
			listChangeClickIntent2.putExtra("number", "2");

			PendingIntent changePendingIntent2 = PendingIntent.getBroadcast(finalContext, 12,
					listChangeClickIntent2, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);

			Intent listChangeClickIntent3 = new Intent(finalContext,
					WidgetProvider.class);
			listChangeClickIntent3.setAction(UPDATE_LIST);
			listChangeClickIntent3.putExtra("number", "3");

			PendingIntent changePendingIntent3 = PendingIntent.getBroadcast(finalContext, 13,
					listChangeClickIntent3, PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE);

			Log.i("zavo", "onUpdate  words2");

			// Template for clicks on list rows, which open Main; rows supply their own fill-in
			// intents.
			finalWidget.setPendingIntentTemplate(R.id.words, listClickablePI);

			// The normal and selected variant of each tab get the same broadcast, so clicking
			// either reloads that tab.
			finalWidget.setOnClickPendingIntent(R.id.button1, changePendingIntent0);
			finalWidget.setOnClickPendingIntent(R.id.button2, changePendingIntent1);
			finalWidget.setOnClickPendingIntent(R.id.button3, changePendingIntent2);
			finalWidget.setOnClickPendingIntent(R.id.button4, changePendingIntent3);

			finalWidget.setOnClickPendingIntent(R.id.button11, changePendingIntent0);
			finalWidget.setOnClickPendingIntent(R.id.button22, changePendingIntent1);
			finalWidget.setOnClickPendingIntent(R.id.button33, changePendingIntent2);
			finalWidget.setOnClickPendingIntent(R.id.button44, changePendingIntent3);

			// Each tab has a normal and a selected button; show the selected one for the current tab
			finalWidget.setViewVisibility(R.id.button1, View.VISIBLE);
			finalWidget.setViewVisibility(R.id.button2, View.VISIBLE);
			finalWidget.setViewVisibility(R.id.button3, View.VISIBLE);
			finalWidget.setViewVisibility(R.id.button4, View.VISIBLE);
			finalWidget.setViewVisibility(R.id.button11, View.GONE);
			finalWidget.setViewVisibility(R.id.button22, View.GONE);
			finalWidget.setViewVisibility(R.id.button33, View.GONE);
			finalWidget.setViewVisibility(R.id.button44, View.GONE);

			// Only offsets 0 to 3 select a tab; for example "2" hides button3 and shows button33,
			// while any other number leaves all four normal buttons visible.
			if (Integer.parseInt(currentTab) == 0) {
				finalWidget.setViewVisibility(R.id.button1, View.GONE);
				finalWidget.setViewVisibility(R.id.button11, View.VISIBLE);
			}
			if (Integer.parseInt(currentTab) == 1) {
				finalWidget.setViewVisibility(R.id.button2, View.GONE);
				finalWidget.setViewVisibility(R.id.button22, View.VISIBLE);
			}
			if (Integer.parseInt(currentTab) == 2) {
				finalWidget.setViewVisibility(R.id.button3, View.GONE);
				finalWidget.setViewVisibility(R.id.button33, View.VISIBLE);
			}
			if (Integer.parseInt(currentTab) == 3) {
				finalWidget.setViewVisibility(R.id.button4, View.GONE);
				finalWidget.setViewVisibility(R.id.button44, View.VISIBLE);
			}

			// The error and initial labels are hidden only on non-initial rebuilds; an empty
			// shared list shows textlabel in place of the words list.
			if (!isInitial) {
				finalWidget.setViewVisibility(R.id.networkerror, View.GONE);
				finalWidget.setViewVisibility(R.id.initlabel, View.GONE);

				if (list.isEmpty()) {
					finalWidget.setViewVisibility(R.id.textlabel, View.VISIBLE);
					finalWidget.setViewVisibility(R.id.words, View.GONE);
				} else {
					finalWidget.setViewVisibility(R.id.textlabel, View.GONE);
					finalWidget.setViewVisibility(R.id.words, View.VISIBLE);
				}

			}

			// Update widget in a background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d("WidgetDebug", "About to update widget in background thread");
					// Each instance gets its own thread, which captures its appWidgetId and
					// finalWidget; the threads may finish in any order.
					AppWidgetManager.getInstance(finalContext).updateAppWidget(
							appWidgetId, finalWidget);
					Log.d("WidgetDebug", "Widget update completed in background thread");
				}
			}).start();

		}
	}

	/**
	 * Called when the first instance of this widget is added; the application context is used so
	 * the alarm does not depend on the receiver's context.
	 */
	@Override
	public void onEnabled(Context context) {
		AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(
				context.getApplicationContext());
		appWidgetAlarm.startAlarm();
		Log.v("ALARM!", "onEnabled");
	}

	/**
	 * Called when the last instance is removed, stopping the alarm started in onEnabled.
	 */
	@Override
	public void onDisabled(Context context) {
		AppWidgetAlarm appWidgetAlarm = new AppWidgetAlarm(
				context.getApplicationContext());
		appWidgetAlarm.stopAlarm();
		Log.v("ALARM!", "onDisabled");
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled before the custom handling below.
		super.onReceive(context, intent);
		int isAuto = intent.getIntExtra("isauto", 0); /// kato store tuk znachi, che e auto refresh

		// The isauto and UPDATE_LIST blocks are independent checks, so one intent can run both;
		// auto refreshes for users below tier 3 without the premium flag do nothing here.
		if (isAuto == 1) {
			SharedPreferences prefs = context.getSharedPreferences("NE_WIDGET",
					Context.MODE_PRIVATE);
			int level = prefs.getInt("tier", 1);

			Log.v("ALARM!", "onReceive");
			if (level == 3 || prefs.getBoolean("isPremium", false)) {
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				ComponentName componentName = new ComponentName(context,
						WidgetProvider.class);
				int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
				// A fresh provider instance is enough because onUpdate works only through
				// configureButtons and static state.
				WidgetProvider myWidget = new WidgetProvider();
				myWidget.onUpdate(context, widgetManager, appWidgetIds);
				updateWidget(context);
				String tabName = "";
				String dateOffset0 = prefs.getString("dayoffset", "0");
				// Maps the stored offset to an event label; offsets outside 0 to 3 send an empty
				// label.
				if (dateOffset0.equals("0")) {
					tabName = "Today";
				}

				if (dateOffset0.equals("1")) {
					tabName = "Tomorrow";
				}
				if (dateOffset0.equals("2")) {
					tabName = "Yesterday";
				}
				if (dateOffset0.equals("3")) {
					tabName = "What's Next";
				}
				Main.trackEvent("Widget", "Tab reloaded by timer", tabName, context);
			}

		}
		Log.i("onReceive widget", "onReceive");

		if (UPDATE_LIST.equals(intent.getAction())) {

			SharedPreferences prefs0 = context.getSharedPreferences("NE_WIDGET",
					Context.MODE_PRIVATE);
			String user_id = prefs0.getString("user_id", "1");
			String hash_key = prefs0.getString("hash_key", "2");

			int showhour = prefs0.getInt("showhour", 0);
			showhourGlobal = showhour;

			String dateOffset = prefs0.getString("dayoffset", "0");

			int showchannel = prefs0.getInt("showchannel", 0);
			showchannelGlobal = showchannel;

			// "number" is the offset string set on the tab button's broadcast, for example "1" for
			// button2 or button22.
			String listnumber = intent.getStringExtra("number");

			url = Main.ishttps + "://tvlistings.example/api/android/v45/services.php?"
					+ "service=today&user_id=" + user_id + "&hash_key=" + hash_key
					+ "&dayoffset=" + listnumber + "&hourformat="
					+ (DateFormat.is24HourFormat(context) ? 0 : 1);

			Log.i("clicked, url-a e:", "dayoffset=" + listnumber);

			// Notifies every instance's list that its data changed, after url already holds the
			// clicked offset.
			updateWidget(context);
			Log.i("prezarejda !", "da");
			// A present offset clears the ViewsFactory cache, stores it as the new dayoffset and
			// sets updateFromButton; commit writes synchronously, so later reads of these keys see
			// the new values.
			if (listnumber != null && !listnumber.isEmpty()) {

				ViewsFactory.invalidateCache();
				Log.i("prezarejda buttona e clicknat, zapazwame!", "da");
				SharedPreferences prefs2 = context.getSharedPreferences("NE_WIDGET",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs2.edit();
				editor.putString("dayoffset", listnumber);
				editor.putInt("updateFromButton", 1);
				editor.commit();

				currentTab = listnumber;

				// Same offset-to-label mapping as the timer branch, sent with the "Tab clicked"
				// event.
				String tabName0 = "";
				if (listnumber.equals("0")) {
					tabName0 = "Today";
				}
				if (listnumber.equals("1")) {
					tabName0 = "Tomorrow";
				}
				if (listnumber.equals("2")) {
					tabName0 = "Yesterday";
				}
				if (listnumber.equals("3")) {
					tabName0 = "What's Next";
				}
				Main.trackEvent("Widget", "Tab clicked", tabName0, context);

			} else {
				// Without a "number" extra the stored offset stays the selected tab.
				currentTab = dateOffset;
			}

			RemoteViews widget = new RemoteViews(context.getPackageName(),
					R.layout.widget);

			widget.setViewVisibility(R.id.button1, View.VISIBLE);
			widget.setViewVisibility(R.id.button2, View.VISIBLE);
			widget.setViewVisibility(R.id.button3, View.VISIBLE);
			widget.setViewVisibility(R.id.button4, View.VISIBLE);
			widget.setViewVisibility(R.id.button11, View.GONE);
			widget.setViewVisibility(R.id.button22, View.GONE);
			widget.setViewVisibility(R.id.button33, View.GONE);
			widget.setViewVisibility(R.id.button44, View.GONE);

			// Same selection rule as in configureButtons: offsets 0 to 3 swap that tab to its
			// selected variant.
			if (Integer.parseInt(currentTab) == 0) {
				widget.setViewVisibility(R.id.button1, View.GONE);
				widget.setViewVisibility(R.id.button11, View.VISIBLE);
			}
			if (Integer.parseInt(currentTab) == 1) {
				widget.setViewVisibility(R.id.button2, View.GONE);
				widget.setViewVisibility(R.id.button22, View.VISIBLE);
			}
			if (Integer.parseInt(currentTab) == 2) {
				widget.setViewVisibility(R.id.button3, View.GONE);
				widget.setViewVisibility(R.id.button33, View.VISIBLE);
			}
			if (Integer.parseInt(currentTab) == 3) {
				widget.setViewVisibility(R.id.button4, View.GONE);
				widget.setViewVisibility(R.id.button44, View.VISIBLE);
			}

			Log.i("zavo", "update app widget 2");
		}

	}

	/**
	 * Asks the framework to call the list factory's data-changed hook for the words collection of
	 * every instance of this provider.
	 */
	public static void updateWidget(Context context) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, WidgetProvider.class);
		mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.words);
		Log.i("zavo", "updateWidget notifyAppWidgetViewDataChanged");
	}

}
