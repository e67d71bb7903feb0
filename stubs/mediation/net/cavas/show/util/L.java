// Stand-in for the mediation SDK that loads AderOfferAdapter (no registry serves it); named in README.md.
package net.cavas.show.util;

import android.util.Log;

/**
 * Stand-in for the mediation SDK's logger: Android's log.
 */
public class L {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
