/*
 * Forwards error and verbose messages to android.util.Log through one lazily created shared
 * instance.
 */
package de.symetix.mappecc.client.android;

public class Log {
	private static Log INSTANCE;

	public static Log instance() {
		if (INSTANCE == null) {
			INSTANCE = new Log();
		}
		return INSTANCE;
	}

	public void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}

	public void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

}
