/*
 * Handles incoming GCM intents on the IntentService worker thread and routes plain messages by
 * whether the app process is in the foreground. Send-error and deleted types, and intents with
 * empty extras, are only logged. When the app is not in the foreground, it posts a status-bar
 * notification whose tap starts GCMService with the message, options and background flag. In the
 * foreground, the extras go straight to the module's message callback. isInForeground checks
 * process importance, while isRunning and isInBackground rely on Titanium's current activity.
 */
package android.gcm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.List;

import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiRHelper;

public class GCMIntentService extends IntentService {

  private static final String TAG = "GCMIntentService";

  public GCMIntentService() {
    super("GCMIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    AndroidgcmModule.logD("GCMIntentService: onHandleIntent");

    Bundle extras = intent.getExtras();
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String          messageType = gcm.getMessageType(intent);

    AndroidgcmModule.logD("GCMIntentService: messageType = " + messageType);

    // An intent with no extras skips all handling but still reaches completeWakefulIntent below.
    if (!extras.isEmpty()) {

          AndroidgcmModule.logD("GCMIntentService: messageType: " + messageType + ", body: " + extras.toString());

          if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            AndroidgcmModule.logD("GCMIntentService: send error");

          } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            AndroidgcmModule.logD("GCMIntentService: deleted");

          } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

            // The millisecond clock, truncated to int, serves as both notification ID and
            // PendingIntent request code. Each message therefore gets its own notification and its
            // own PendingIntent, instead of FLAG_UPDATE_CURRENT overwriting the extras of an
            // earlier one still on screen.
            int identifier = (int) System.currentTimeMillis();

            AndroidgcmModule.logD("GCMIntentService: identifier = " + identifier);

            String appName = "Beaut\u00e9cam";

            AndroidgcmModule.logD("GCMIntentService: appName = " + appName);

            String message = extras.getString("message");

            String options = extras.getString("options");

            AndroidgcmModule.logD("GCMIntentService: message = " + message);
            AndroidgcmModule.logD("GCMIntentService: options = " + options);

            // Stays 0 if the drawable resource is not found, and that 0 is then passed to
            // setSmallIcon.
            int appIconId = 0;
            try {
              // TODO: rename icon to something more unique
              appIconId = TiRHelper.getApplicationResource("drawable.status_bar_icon");
            } catch (TiRHelper.ResourceNotFoundException ex) {
              AndroidgcmModule.logE("GCMIntentService: ResourceNotFoundException: " + ex.getMessage());
            }

            // Both values are sampled now. inBackground means the app has a current activity but
            // is not in the foreground, and it is copied into the data sent onward.
            boolean inForeground = isInForeground();
            AndroidgcmModule.logD("GCMIntentService: inForeground = " + inForeground);
            boolean inBackground = isInBackground();
            AndroidgcmModule.logD("GCMIntentService: inBackground = " + inBackground);

            if (!inForeground) {

              // The HashMap travels as a Serializable extra under "gcm", which GCMService reads
              // back with getSerializableExtra.
              Context context = TiApplication.getInstance().getApplicationContext();
              Intent serviceIntent = new Intent(context, GCMService.class);
              HashMap<String, Object> gcmParams = new HashMap<String, Object>();
              gcmParams.put("inBackground", inBackground);
              gcmParams.put("message", message);
              gcmParams.put("options", options);
              serviceIntent.putExtra("gcm", gcmParams);
              PendingIntent pendingIntent = PendingIntent.getService(this, identifier, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

              Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
              notificationBuilder.setTicker(message);
              notificationBuilder.setContentTitle(appName);
              notificationBuilder.setContentText(message);
              notificationBuilder.setSmallIcon(appIconId);
              notificationBuilder.setContentIntent(pendingIntent);

              // getNotification builds the notification, and its flags, vibrate and defaults
              // fields are then set directly. The vibrate pattern alternates off and on times in
              // milliseconds: wait 0, buzz 100, pause 50, buzz 100.
              Notification notification = notificationBuilder.getNotification();

              //The notification should be cancelled when it is clicked by the user.
              notification.flags = Notification.FLAG_AUTO_CANCEL;

              //Vibrate twice briefly
              notification.vibrate = new long[] { 0, 100, 50, 100 };

              //Play the default sound
              notification.defaults |= Notification.DEFAULT_SOUND;

              // Send the notification to the user.
              NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
              // Posted under identifier, so a later message replaces this one only if the
              // truncated clock values collide.
              notificationManager.notify(identifier, notification);

            } else {
              // Every extra is forwarded with a leading "data." stripped. For example,
              // "data.title" becomes "title", because substring(5) drops the five characters of
              // "data.". getString gives null for extras that are not strings.
              HashMap<String, Object> messageData = new HashMap<String, Object>();
              messageData.put("inBackground", inBackground);
              for (String key : extras.keySet()) {
                messageData.put(key.startsWith("data.") ? key.substring(5) : key, extras.getString(key));
              }
              fireMessage(messageData);
            }
          }
      }

    // Reached after every branch, including empty extras and non-message types.
    GCMBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * Static hop to the live module; if no module has been constructed, the message is logged and
   * dropped.
   */
  public static void fireMessage(HashMap<String, Object> messageData) {
    AndroidgcmModule module = AndroidgcmModule.getInstance();
    if (module != null) {
      module.fireMessage(messageData);
    } else {
      AndroidgcmModule.logD("GCMIntentService: module instance not found.");
    }
  }

  /**
   * True whenever Titanium holds a current activity, whether or not the process is in the
   * foreground.
   */
  public static boolean isRunning() {
    boolean running = false;
    Activity appCurrentActivity = TiApplication.getAppCurrentActivity();
    if(appCurrentActivity != null) {
      running = true;
    }
    return running;
  }

  /**
   * Matches this app's process by package name and requires IMPORTANCE_FOREGROUND, so a process
   * that is only visible or cached gives false.
   */
  public static boolean isInForeground() {
    boolean result = false;
    Context context = TiApplication.getInstance().getApplicationContext();
    ActivityManager am = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
    for(ActivityManager.RunningAppProcessInfo info : processInfoList) {
      if(info.processName.equals(context.getPackageName())
         && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Example: a current activity with non-foreground importance gives true; no current activity
   * gives false even when not in the foreground.
   */
  public static boolean isInBackground() {
    return !isInForeground() && isRunning();
  }
}
