package net.alvetix.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

import net.alvetix.android.util.ListAware;
import net.alvetix.android.util.Refreshable;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

import analytics.Tracker;
import billing.Store;

/**
 * Start activity. It hosts the five tab containers under framework action-bar tabs and keeps the
 * account, the settings and the flags that the rest of the app reads as Main.x.
 */
public class Main extends FragmentActivity {

	// The app's own settings file. Set in onCreate before any tab fragment builds its view.
	public static SharedPreferences preferences;

	// URL scheme of every API call. Set here, not in onCreate, because the widget reads it
	// without a Main.
	public static String ishttps = "http";

	// Account
	public static String user_id;
	public static String hash_key;
	// 1 = free, 2 = intermediate, 3 = full. Recomputed by tierCheck.
	public static int tier = 1;

	// Settings, restored from preferences under keys named like the fields
	public static String myShows = "0";
	public static int offset = 0;
	public static int calendarDays = 99;
	public static String hideSpecials = "0";
	public static String onlyActive = "0";
	public static int showhour = 1;
	public static int showChannel = 1;
	public static int calendarSunday = 0;

	// Tooltips: 0 means the tooltip with that id is still shown
	public static int tip1 = 0;
	public static int tip2 = 0;
	public static int tip3 = 0;
	public static int tip4 = 0;
	public static int tip5 = 0;

	// Seconds a list stays idle before it reloads on resume
	public static int timeIdleBeforeRefresh = 30;

	// Only one network alert at a time
	public static boolean globalNetworkAlert = false;

	// The e-mail window opens once while the app runs
	public static boolean emailWindowShown = false;

	// The upgrade offer shown last; an activity shows one at a time
	private static AlertDialog proTeaser;

	// Set by the loaders when the server asks for the upgrade window
	public static volatile boolean shouldShowTeaser = false;

	// From the "showproteaser" extra; consumed by MyShowsList.onResume
	public static boolean shouldshowproteaser = false;

	// From the "show_id" and "tab" extras; the list of tab tabtobe opens that show once
	public static int LaunchWithId = 0;
	public static int tabtobe = 0;

	// "1" when the teaser comes from the free show or movie limit
	public static String isFromLimit = "0";

	// First measured header image height, kept by customImageView
	public static int default_image_height = 0;

	// The shown tab container
	public static Fragment currentFragment;

	private static boolean smallDevice = false;

	// Application context for the widget prefs copy written by setIsPremium
	private static Context appContext;

	private static final String[] TAB_NAMES = { "Recent", "Next", "My Shows", "Episodes", "More" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = getSharedPreferences("NextEpisode", Context.MODE_PRIVATE);
		appContext = getApplicationContext();
		loadSettings();

		// Fragments are never restored here: the five containers are always created anew.
		super.onCreate(null);
		setContentView(R.layout.main_activity);

		smallDevice = getResources().getConfiguration().smallestScreenWidthDp < 360;

		if (preferences.getString("user_id", null) == null) {
			createDeviceAccount(this);
		}

		readExtras(getIntent());
		// The tabs (MoreList's support row) read the tier as they build.
		tierCheck(this);

		Fragment[] containers = { new Recent(), new Next(), new MyShows(), new StuffToWatch(), new More() };
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (Fragment container : containers) {
			ft.add(R.id.main_container, container);
			ft.hide(container);
		}
		ft.commitNow();

		ActionBar.TabListener listener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
				currentFragment = (Fragment) tab.getTag();
				// The containers are androidx fragments, so the framework transaction is not used.
				FragmentTransaction show = getSupportFragmentManager().beginTransaction();
				ActionBar actionBar = getActionBar();
				for (int i = 0; i < actionBar.getTabCount(); i++) {
					Fragment container = (Fragment) actionBar.getTabAt(i).getTag();
					if (container == currentFragment) {
						show.show(container);
					} else {
						show.hide(container);
					}
				}
				show.commitNowAllowingStateLoss();
				Log.i("Main", "tab selected " + tab.getPosition());
				refreshCurrentList();
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
				refreshCurrentList();
			}
		};

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int selected = tabIndex(tabtobe);
		for (int i = 0; i < containers.length; i++) {
			ActionBar.Tab tab = actionBar.newTab().setText(TAB_NAMES[i]).setTag(containers[i])
					.setTabListener(listener);
			actionBar.addTab(tab, i == selected);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readExtras(intent);
		ActionBar actionBar = getActionBar();
		actionBar.selectTab(actionBar.getTabAt(tabIndex(tabtobe)));
	}

	/**
	 * Back pops the shown tab's child back stack down to its list, then refreshes the screen that
	 * shows again. With only the list left, Back leaves the app.
	 */
	@Override
	public void onBackPressed() {
		if (currentFragment != null) {
			FragmentManager fm = currentFragment.getChildFragmentManager();
			if (fm.getBackStackEntryCount() > 1) {
				fm.popBackStack();
				fm.executePendingTransactions();
				Fragment top = topShownFragment(fm);
				Log.i("debugging back", "back to " + (top == null ? "nothing" : top.getClass().getSimpleName()));
				if (top instanceof Refreshable && top.getView() != null) {
					((Refreshable) top).refresh();
				}
				return;
			}
		}
		super.onBackPressed();
	}

	static void loadSettings() {
		user_id = preferences.getString("user_id", null);
		hash_key = preferences.getString("hash_key", null);
		myShows = preferences.getString("myShows", "0");
		offset = preferences.getInt("offset", 0);
		calendarDays = preferences.getInt("calendarDays", 99);
		hideSpecials = preferences.getString("hideSpecials", "0");
		onlyActive = preferences.getString("onlyActive", "0");
		showhour = preferences.getInt("showhour", 1);
		showChannel = preferences.getInt("showChannel", 1);
		calendarSunday = preferences.getInt("calendarSunday", 0);
		tip1 = preferences.getInt("tip1", 0);
		tip2 = preferences.getInt("tip2", 0);
		tip3 = preferences.getInt("tip3", 0);
		tip4 = preferences.getInt("tip4", 0);
		tip5 = preferences.getInt("tip5", 0);
	}

	/**
	 * First launch: a random account for this device, kept in preferences and copied to the
	 * widget.
	 */
	private static void createDeviceAccount(Context ctx) {
		SecureRandom random = new SecureRandom();
		user_id = Long.toString(random.nextLong() & Long.MAX_VALUE);
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		hash_key = hex.toString();
		preferences.edit().putString("user_id", user_id).putString("hash_key", hash_key).apply();
		Log.i("Main", "device account created, user_id " + user_id);
		updateWidgetPrefs(ctx);
	}

	private static void readExtras(Intent intent) {
		if (intent == null) {
			return;
		}
		tabtobe = intent.getIntExtra("tab", 0);
		LaunchWithId = intent.getIntExtra("show_id", 0);
		shouldshowproteaser = intent.getIntExtra("showproteaser", 0) == 1;
		Log.i("Main", "tabtobe " + tabtobe + " LaunchWithId " + LaunchWithId + " showproteaser " + shouldshowproteaser);
	}

	private static int tabIndex(int tab) {
		return tab >= 0 && tab < TAB_NAMES.length ? tab : 0;
	}

	private static void refreshCurrentList() {
		if (!(currentFragment instanceof ListAware)) {
			return;
		}
		Refreshable list = ((ListAware) currentFragment).getList();
		if (list instanceof Fragment && ((Fragment) list).getView() != null) {
			list.refresh();
		}
	}

	/**
	 * The last added child that is not hidden: the screen on top of a tab.
	 */
	private static Fragment topShownFragment(FragmentManager fm) {
		List<Fragment> fragments = fm.getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment f = fragments.get(i);
			if (f != null && f.isAdded() && !f.isHidden() && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	private static Activity activityOf(Context ctx) {
		while (ctx instanceof ContextWrapper) {
			if (ctx instanceof Activity) {
				return (Activity) ctx;
			}
			ctx = ((ContextWrapper) ctx).getBaseContext();
		}
		return null;
	}

	private static boolean usable(Activity a) {
		return a != null && !a.isFinishing();
	}

	// ---------------------------------------------------------------- analytics

	public static void trackEvent(String category, String action, String label, Context ctx) {
		Tracker.log("event " + category + " | " + action + " | " + label);
	}

	public static void trackScreen(String screenName, Context ctx) {
		Tracker.log("screen " + screenName);
	}

	public static void trackSearch(String query, String searchType, int resultCount, Context ctx) {
		Tracker.log("search " + searchType + " | " + query + " | " + resultCount);
	}

	/**
	 * Called right after a child-manager commit; the commit runs first, then this logs the screen
	 * now on top.
	 */
	public static void writeFragmentMovement(final FragmentManager fm) {
		if (fm == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Fragment top = topShownFragment(fm);
				Tracker.log("screen " + (top == null ? "none" : top.getClass().getSimpleName())
						+ " | back stack " + fm.getBackStackEntryCount());
			}
		});
	}

	// ---------------------------------------------------------------- tier and store

	/**
	 * Asks the store: tier 3 when the upgrade is paid, else 1.
	 */
	public static void tierCheck(Activity a) {
		int before = tier;
		tier = Store.isPaid(Store.PRO) ? 3 : 1;
		if (tier != before && a != null) {
			updateWidgetPrefs(a);
		}
	}

	public static boolean isPatron() {
		return Store.isPaid(Store.PATRON);
	}

	/**
	 * Keeps the server's premium flag in preferences and in the widget's copy. Called on worker
	 * threads.
	 */
	public static void setIsPremium(boolean isPremium) {
		boolean before = false;
		if (preferences != null) {
			before = preferences.getBoolean("isPremium", false);
			preferences.edit().putBoolean("isPremium", isPremium).apply();
		}
		if (appContext != null) {
			appContext.getSharedPreferences("NE_WIDGET", Context.MODE_PRIVATE).edit()
					.putBoolean("isPremium", isPremium).apply();
			if (before != isPremium) {
				// The widget shows its upgrade panel by this flag.
				WidgetProvider.configureButtons(appContext, true);
				WidgetProvider.updateWidget(appContext);
			}
		}
	}

	public static void showProTeaser(Context ctx) {
		final Activity activity = activityOf(ctx);
		String message = "Upgrade to Pro to follow as many shows and movies as you like, request new "
				+ "shows and let the widget refresh by itself.";
		if ("1".equals(isFromLimit)) {
			message = "You reached the free limit.\n\n" + message;
		}
		isFromLimit = "0";
		if (!usable(activity) || (proTeaser != null && proTeaser.isShowing() && activityOf(proTeaser.getContext()) == activity)) {
			return;
		}
		proTeaser = new AlertDialog.Builder(activity)
				.setTitle("Go Pro")
				.setMessage(message)
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean bought = Store.buy(activity, Store.PRO);
						tierCheck(activity);
						Toast.makeText(activity, bought && tier == 3 ? "Thank you! Pro is unlocked."
								: "Nothing was bought.", Toast.LENGTH_LONG).show();
					}
				})
				.setNegativeButton("Not now", null)
				.show();
	}

	public static void triggerBigRestore(Activity a) {
		List<String> bought = Store.purchases();
		if (!bought.isEmpty()) {
			tierCheck(a);
		}
		if (!usable(a)) {
			return;
		}
		Toast.makeText(a, bought.isEmpty() ? "No purchase was found to restore."
				: "Your purchase was restored.", Toast.LENGTH_LONG).show();
	}

	// ---------------------------------------------------------------- dialogs

	public static void showHostMessage(Activity a, String message) {
		if (!usable(a) || message == null || message.length() == 0) {
			return;
		}
		new AlertDialog.Builder(a)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Asks for an e-mail address for e-mail notifications and sends it to the server.
	 */
	public static void showEmailWindow(Activity a) {
		if (!usable(a) || emailWindowShown) {
			return;
		}
		emailWindowShown = true;
		final EditText input = new EditText(a);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setHint("you@example.com");
		new AlertDialog.Builder(a)
				.setTitle("E-mail notifications")
				.setMessage("Enter your e-mail address to get notified about new episodes by e-mail.")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						final String email = input.getText().toString().trim();
						if (email.length() == 0) {
							return;
						}
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... args) {
								try {
									HttpClient client = new DefaultHttpClient();
									BasicHttpContext ctx = new BasicHttpContext();
									HttpGet get = new HttpGet(Main.ishttps + "://next-episode.net/api/android/v45/services.php?service=save_email&user_id="
											+ Main.user_id + "&hash_key=" + Main.hash_key + "&email=" + URLEncoder.encode(email, "UTF-8"));
									client.execute(get, ctx);
									// Logs the request without hash_key.
									Log.v("save_email", "service=save_email&user_id=" + Main.user_id);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}
						}.execute();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Shows a short note once per app version.
	 */
	public static void showWhatsNew(Activity a) {
		if (!usable(a)) {
			return;
		}
		int versionCode;
		try {
			versionCode = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		if (preferences.getInt("whatsNewShown", 0) == versionCode) {
			return;
		}
		preferences.edit().putInt("whatsNewShown", versionCode).apply();
		new AlertDialog.Builder(a)
				.setTitle("What's new")
				.setMessage("This version brings fixes and smoother lists.")
				.setPositiveButton("OK", null)
				.show();
	}

	// ---------------------------------------------------------------- widget and device

	/**
	 * Copies the account and the settings the widget reads into its prefs, then refreshes it.
	 */
	public static void updateWidgetPrefs(Context ctx) {
		if (ctx == null) {
			return;
		}
		boolean isPremium = preferences != null && preferences.getBoolean("isPremium", false);
		ctx.getSharedPreferences("NE_WIDGET", Context.MODE_PRIVATE).edit()
				.putString("user_id", user_id)
				.putString("hash_key", hash_key)
				.putInt("tier", tier)
				.putInt("offset", offset)
				.putInt("showhour", showhour)
				.putInt("showchannel", showChannel)
				.putBoolean("isPremium", isPremium)
				.apply();
		WidgetProvider.configureButtons(ctx, true);
		WidgetProvider.updateWidget(ctx);
	}

	public static boolean isSmallDevice() {
		return smallDevice;
	}
}
