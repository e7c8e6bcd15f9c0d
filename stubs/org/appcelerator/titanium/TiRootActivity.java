/*
 * Stand-in for the JavaScript mobile runtime's root activity. It asks the application to verify
 * its custom modules, starts intents for result and hands each result, or a launch failure, to
 * the handler given with it.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

public class TiRootActivity extends Activity implements TiActivitySupport {

	private final HashMap<Integer, TiActivityResultHandler> resultHandlers = new HashMap<Integer, TiActivityResultHandler>();
	private int uniqueResultCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TiApplication.getInstance().verifyCustomModules(this);
	}

	public int getUniqueResultCode() {
		return ++uniqueResultCode;
	}

	public void launchActivityForResult(Intent intent, int code, TiActivityResultHandler handler) {
		resultHandlers.put(code, handler);
		try {
			startActivityForResult(intent, code);
		} catch (Exception e) {
			resultHandlers.remove(code);
			handler.onError(this, code, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TiActivityResultHandler handler = resultHandlers.remove(requestCode);
		if (handler != null) {
			handler.onResult(this, requestCode, resultCode, data);
		}
	}
}
