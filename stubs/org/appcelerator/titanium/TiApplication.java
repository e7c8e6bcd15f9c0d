/*
 * Stand-in for the JavaScript mobile runtime's application class (the runtime is a host program
 * that no registry serves). It keeps the instance, tracks the activity in front and tells each
 * ActivityTransitionListener when the app goes to the back (true) or comes to the front (false).
 * App properties are the "titanium" SharedPreferences.
 */
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.common.Log;

/**
 * verifyCustomModules has an empty body in this stub, so nothing is checked, whereas the runtime's
 * application checks the app's custom modules when the root activity is created.
 */
public abstract class TiApplication extends Application {

	private static final String TAG = "TiApplication";

	public interface ActivityTransitionListener {
		void onActivityTransition(boolean state);
	}

	private static TiApplication instance = null;
	private static final List<ActivityTransitionListener> activityTransitionListeners = new ArrayList<ActivityTransitionListener>();
	private static Activity currentActivity = null;

	protected ITiAppInfo appInfo;

	public static TiApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		currentActivity = null;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				boolean cameToFront = (currentActivity == null);
				currentActivity = activity;
				if (cameToFront) {
					fireTransition(false);
				}
			}

			public void onActivityStopped(Activity activity) {
				if (currentActivity == activity) {
					currentActivity = null;
					fireTransition(true);
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	private static void fireTransition(boolean state) {
		for (ActivityTransitionListener listener : new ArrayList<ActivityTransitionListener>(activityTransitionListeners)) {
			listener.onActivityTransition(state);
		}
	}

	public ITiAppInfo getAppInfo() {
		return appInfo;
	}

	public void postAppInfo() {
		Log.i(TAG, "App info: " + appInfo.getId() + " " + appInfo.getName() + " " + appInfo.getVersion() + " (" + appInfo.getDeployType() + ")");
	}

	public void postOnCreate() {
		Log.d(TAG, "postOnCreate");
	}

	public void verifyCustomModules(TiRootActivity rootActivity) {
	}

	public SharedPreferences getAppProperties() {
		return getSharedPreferences("titanium", MODE_PRIVATE);
	}

	public static void addActivityTransitionListener(ActivityTransitionListener listener) {
		activityTransitionListeners.add(listener);
	}

	public static Activity getAppCurrentActivity() {
		return currentActivity;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}
}
