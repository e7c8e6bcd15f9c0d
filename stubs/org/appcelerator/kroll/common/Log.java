/*
 * Stand-in for the JavaScript mobile runtime's log: it writes to the Android log.
 */
package org.appcelerator.kroll.common;

public class Log {

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
