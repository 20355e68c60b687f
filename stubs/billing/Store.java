// Stand-in for the app-store billing service, which can't be had here: it always answers unpaid.
package billing;

import android.app.Activity;

import java.util.Collections;
import java.util.List;

/**
 * The billing calls Main makes. Nothing here is ever paid: there is no setter for the paid flag.
 */
public class Store {
	/** The one-time upgrade that unlocks tier 3. */
	public static final String PRO = "pro";
	/** The support (patron) product. */
	public static final String PATRON = "patron";

	private static boolean paid = false;

	/** Whether the product was bought. */
	public static boolean isPaid(String product) {
		return paid;
	}

	/** The products bought so far; empty while unpaid. */
	public static List<String> purchases() {
		if (!paid) {
			return Collections.<String>emptyList();
		}
		return Collections.singletonList(PRO);
	}

	/** Starts a purchase; returns whether anything was bought (never, here). */
	public static boolean buy(Activity activity, String product) {
		return false;
	}
}
