/*
 * Stand-in for the JavaScript mobile runtime's engine holder. init records the runtime; the
 * engine itself is not rebuilt, so nothing is started here.
 */
package org.appcelerator.kroll;

import android.content.Context;

public abstract class KrollRuntime {

	private static KrollRuntime instance = null;

	public static void init(Context context, KrollRuntime runtime) {
		instance = runtime;
	}

	public static KrollRuntime getInstance() {
		return instance;
	}
}
