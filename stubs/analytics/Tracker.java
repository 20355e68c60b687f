// Stand-in for the analytics service: it only logs.
package analytics;

import android.util.Log;

public class Tracker {
	public static void log(String what) {
		Log.d("Tracker", what);
	}
}
