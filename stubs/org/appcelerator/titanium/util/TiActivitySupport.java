/*
 * Stand-in for the JavaScript mobile runtime's interface of activities that launch for result.
 */
package org.appcelerator.titanium.util;

import android.content.Intent;

public interface TiActivitySupport {
	int getUniqueResultCode();
	void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler);
}
