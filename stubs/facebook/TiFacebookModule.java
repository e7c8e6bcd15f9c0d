/*
 * Plain stand-in for the outside sign-in module (not rebuilt): its app-create hook only logs.
 */
package facebook;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class TiFacebookModule {

	public static void onAppCreate(TiApplication app) {
		Log.d("TiFacebookModule", "inside onAppCreate");
	}
}
