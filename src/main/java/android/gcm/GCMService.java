/*
 * Runs when the user taps a GCM notification: it brings the app's activity forward, publishes the
 * message parameters on AndroidgcmModule, and stops itself. If Titanium still holds a current
 * activity, that activity's own intent is reused and the message callback fires at once. Otherwise
 * the main launcher activity is started and the parameters are only stored.
 */
package android.gcm;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

import org.appcelerator.titanium.TiApplication;

public class GCMService extends Service {

    private static final String TAG = "GCMService";

    @Override
    public IBinder onBind(Intent intent) {
      // Start-only service; binding is not supported.
      return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {

      AndroidgcmModule.logD("GCMService: onStart");

      // The map written by GCMIntentService under "gcm", holding inBackground, message and
      // options.
      HashMap<String, Object> gcmParams = (HashMap<String, Object>) intent.getSerializableExtra("gcm");

      AndroidgcmModule.logD("GCMService: gcmParams = " + gcmParams);

      Activity appCurrentActivity = TiApplication.getAppCurrentActivity();

      AndroidgcmModule.logD("GCMService: appCurrentActivity = " + appCurrentActivity);

      Intent notificationIntent = null;

      boolean resume = false;

      if (appCurrentActivity != null) {

        AndroidgcmModule.logD("GCMService: Resume");
        resume = true;

        Intent appCurrentActivityIntent = appCurrentActivity.getIntent();
        AndroidgcmModule.logD("GCMService: appCurrentActivityIntent = " + appCurrentActivityIntent);
        notificationIntent = appCurrentActivityIntent;
        // SINGLE_TOP lets the existing activity take the intent instead of stacking a copy, and
        // NEW_TASK is required for startActivity from a service context.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

      } else {

        AndroidgcmModule.logD("GCMService: New start-up");

        String packageName = TiApplication.getInstance().getPackageName();
        // Same lookup as getMainActivityClassName in the module.
        String mainActivityClassName = TiApplication.getInstance().getPackageManager().getLaunchIntentForPackage(TiApplication.getInstance().getPackageName()).getComponent().getClassName();

        AndroidgcmModule.logD("GCMService: packageName = " + packageName);
        AndroidgcmModule.logD("GCMService: mainActivityClassName = " + mainActivityClassName);

        notificationIntent = new Intent();
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setClassName(packageName, mainActivityClassName);
      }

      // Stored before startActivity, so the parameters are already in place when the started
      // activity runs.
      AndroidgcmModule.gcmParams = gcmParams;

      startActivity(notificationIntent);

      // On a fresh start nothing fires here, and the message is reachable only through the
      // gcmParams field.
      if(resume) {
        GCMIntentService.fireMessage(gcmParams);
      }

      // Each start handles one notification tap and then ends the service.
      stopSelf();
    }

    @Override
    public void onDestroy() {
      AndroidgcmModule.logD("GCMService: onDestroy");
    }
}
