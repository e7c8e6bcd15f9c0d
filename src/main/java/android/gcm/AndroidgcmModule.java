/*
 * Bridges GCM registration and message delivery to JavaScript callbacks in a Titanium app.
 * JavaScript passes callback functions through registerId and receive. The callbacks are kept in
 * static fields shared by every instance, and the fire methods call them with small maps, doing
 * nothing when a callback is unset. registerId obtains a device token on a background thread and
 * reports it through the success or error callback. Message data reach the module through the
 * static instance, data and gcmParams fields, and setData can mark data as pending so
 * executeActionsWhileInForeground delivers it later through the data callback.
 */
package android.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

@Kroll.module
public class AndroidgcmModule extends KrollModule {

  /**
   * Tag for every log line written through logD and logE, which other classes in the package also
   * call.
   */
  private static final String MODULE_NAME = "AndroidgcmModule";

  // Callback properties registered by the JS interface
  private static final String PROPERTY_ON_SUCCESS    = "success";
  private static final String PROPERTY_ON_ERROR      = "error";
  private static final String PROPERTY_ON_MESSAGE    = "callback";
  private static final String PROPERTY_ON_UNREGISTER = "unregister";
  private static final String PROPERTY_ON_DATA       = "data";

  // Event properties passed to the callbacks
  private static final String EVENT_PROPERTY_DEVICE_TOKEN = "deviceToken";
  private static final String EVENT_PROPERTY_ERROR        = "error";

  public static void logD(final String message) {
    Log.d(MODULE_NAME, message);
  }
  public static void logE(final String message) {
    Log.e(MODULE_NAME, message);
  }

  /**
   * Created lazily on the first registerId background run and reused by later registrations on
   * this instance.
   */
  private GoogleCloudMessaging gcm;

  // Register by the user via the JS interface
  private static KrollFunction onSuccessCallback    = null;
  private static KrollFunction onErrorCallback      = null;
  private static KrollFunction onMessageCallback    = null;
  private static KrollFunction onUnregisterCallback = null;
  private static KrollFunction onDataCallback       = null;

  /**
   * Name of the app property that holds the sender ID passed to register; an absent property
   * yields the empty string. It is public and not final, so other code can change which property
   * is read.
   */
  public static String PROPERTY_SENDER_ID="GCM_sender_id";

  /**
   * Points to the most recently constructed module; GCMIntentService reaches the callbacks through
   * getInstance, which returns null before any construction.
   */
  private static AndroidgcmModule instance = null;
  /**
   * Static, so the activity-transition listener is registered only once per process even if the
   * module is constructed again.
   */
  private static AppStateListener appStateListener = null;
  /**
   * Last payload handed to setData; getData and fireData both read it, and it may be null.
   */
  private static HashMap<String, Object> data = null;
  /**
   * Set by setData and cleared by executeActionsWhileInForeground, so one flagging by setData
   * leads to at most one delivery through that method.
   */
  private static boolean pendingData = false;
  /**
   * Written directly by GCMService when a notification is opened, and read back through
   * getGcmParams.
   */
  public static HashMap<String, Object> gcmParams = null;

  public static AndroidgcmModule getInstance() {
    return instance;
  }

  /**
   * Constructing clears every stored callback, so JavaScript must call registerId or receive again
   * after a new instance is made.
   */
  public AndroidgcmModule() {
    super();
    logD("1 constructor");
    onSuccessCallback    = null;
    onErrorCallback      = null;
    onMessageCallback    = null;
    onUnregisterCallback = null;
    onDataCallback       = null;
    instance = this;
    if (appStateListener == null) {
      appStateListener = new AppStateListener();
      TiApplication.addActivityTransitionListener(appStateListener);
    }
  }

  @Kroll.onAppCreate
  public static void onAppCreate(TiApplication app) {
    logD("inside onAppCreate");
  }

  @Kroll.method
  public void receive(Object args){
    logD("7 receive");
    // The cast expects JavaScript to pass an object. Keys that are missing or not functions leave
    // the earlier callback in place, so receive({callback: f}) replaces only the message callback.
    HashMap<String, Object> argMap  = (HashMap<String, Object>) args;
    final Object pOnSuccessCallback    = argMap.get(PROPERTY_ON_SUCCESS);
    final Object pOnErrorCallback      = argMap.get(PROPERTY_ON_ERROR);
    final Object pOnMessageCallback    = argMap.get(PROPERTY_ON_MESSAGE);
    final Object pOnUnregisterCallback = argMap.get(PROPERTY_ON_UNREGISTER);
    final Object pOnDataCallback       = argMap.get(PROPERTY_ON_DATA);

    if (pOnSuccessCallback instanceof KrollFunction) {
      logD("Setting onSuccessCallback.");
      onSuccessCallback = (KrollFunction) pOnSuccessCallback;
    }

    if (pOnErrorCallback instanceof KrollFunction) {
      logD("Setting onErrorCallback.");
      onErrorCallback = (KrollFunction) pOnErrorCallback;
    }

    if (pOnMessageCallback instanceof KrollFunction) {
      logD("8 Setting onMessageCallback.");
      onMessageCallback = (KrollFunction) pOnMessageCallback;
    }

    if (pOnUnregisterCallback instanceof KrollFunction) {
      logD("Setting onUnregisterCallback.");
      onUnregisterCallback = (KrollFunction) pOnUnregisterCallback;
    }

    if (pOnDataCallback instanceof KrollFunction) {
      logD("9 Setting onDataCallback.");
      onDataCallback = (KrollFunction) pOnDataCallback;
    }

  }

  @Kroll.method
  public void registerId(Object args){
    logD("3 registerId");
    // Works like receive but takes only success, error and unregister; the message and data
    // callbacks stay as they were.
    HashMap<String, Object> argMap  = (HashMap<String, Object>) args;
    final Object pOnSuccessCallback    = argMap.get(PROPERTY_ON_SUCCESS);
    final Object pOnErrorCallback      = argMap.get(PROPERTY_ON_ERROR);
    final Object pOnUnregisterCallback = argMap.get(PROPERTY_ON_UNREGISTER);

    if (pOnSuccessCallback instanceof KrollFunction) {
      logD("4 Setting onSuccessCallback.");
      onSuccessCallback = (KrollFunction) pOnSuccessCallback;
    }

    if (pOnErrorCallback instanceof KrollFunction) {
      logD("5 Setting onErrorCallback.");
      onErrorCallback = (KrollFunction) pOnErrorCallback;
    }

    if (pOnUnregisterCallback instanceof KrollFunction) {
      logD("6 Setting onUnregisterCallback.");
      onUnregisterCallback = (KrollFunction) pOnUnregisterCallback;
    }

    // Execute asynchronously
    new AsyncTask<Void, Void, String>() {

      @Override
      protected String doInBackground(Void... arg0) {
        String msg = "";
        String registrationId = "";
        try {
          if (gcm == null) {
            Context context = TiApplication.getInstance().getApplicationContext();
            gcm = GoogleCloudMessaging.getInstance(context);
          }

          // register blocks on the network, which is why it runs in doInBackground, and the
          // callbacks fire from this worker thread, not the UI thread. An IOException becomes
          // "Error: " plus its message for the error callback.
          registrationId = gcm.register(TiApplication.getInstance().getAppProperties().getString(PROPERTY_SENDER_ID, ""));
          msg = "Device registered: registrationId = " + registrationId;
          fireSuccess(registrationId);
        } catch (IOException ex) {
          msg = "Error: " + ex.getMessage();
          fireError(msg);
        }

        logD(msg);
        return msg;
      }

      // Nothing runs on the UI thread afterwards; results reach JavaScript only through
      // fireSuccess and fireError inside doInBackground.
      @Override
      protected void onPostExecute(String msg) {
      }
    }.execute(null, null, null);
  }

  /**
   * Resolves the launch intent of the app's own package and returns the class name of its
   * activity.
   */
  public String getMainActivityClassName() {
    String className = TiApplication.getInstance().getPackageManager().getLaunchIntentForPackage(TiApplication.getInstance().getPackageName()).getComponent().getClassName();
    logD("getMainActivityClassName :" + className);
    return className;
  }

  /**
   * Exposed to JavaScript; returns the static payload last stored by setData, or null if none was
   * set.
   */
  @Kroll.method
  public HashMap getData(){
    logD("2 Getting data.");
    return data;
  }

  /**
   * When AppStateListener reports that the app was not running, the payload is only stored, where
   * getData can read it. Otherwise a non-null payload is flagged so the next
   * executeActionsWhileInForeground pushes it through the data callback.
   */
  public void setData(HashMap pData){
    logD("Setting data.");
    data = pData;
    if (AppStateListener.appWasNotRunning) {
      logD("Setting data while we're in bg.");
    } else if (data != null) {
      logD("Mark pending data.");
      pendingData = true;
    } else {
      logD("No pending data to mark.");
    }
  }

  /**
   * Fires the data callback only when setData has flagged a payload, clearing the flag first.
   */
  public void executeActionsWhileInForeground() {
    logD("Checking for foreground pending actions.");
    if(pendingData) {
      logD("Found pending data.");
      pendingData = false;
      fireData();
    } else {
      logD("No pending data found.");
    }
  }

  public HashMap getGcmParams(){
    logD("Getting GCM parameters.");
    return gcmParams;
  }

  public void setGcmParams(HashMap pGcmParams){
    logD("Setting GCM parameters.");
    gcmParams = pGcmParams;
  }

  /**
   * Each fire method wraps its value in a fresh map under the event keys and calls the callback
   * with this module's Kroll object. With no callback set, the event is dropped, not queued. For
   * example, fireSuccess("abc") calls success with {deviceToken: "abc"}.
   */
  public void fireSuccess(String registrationId) {
    logD("Start firing success.");
    if (onSuccessCallback != null) {
      HashMap<String, String> result = new HashMap<String, String>();
      result.put(EVENT_PROPERTY_DEVICE_TOKEN, registrationId);
      onSuccessCallback.call(getKrollObject(), result);
      logD("Success event should have been fired.");
    }
  }

  public void fireError(String error) {
    logD("Start firing error.");
    if (onErrorCallback != null) {
      HashMap<String, String> result = new HashMap<String, String>();
      result.put(EVENT_PROPERTY_ERROR, error);
      onErrorCallback.call(getKrollObject(), result);
      logD("Error event should have been fired.");
    }
  }

  /**
   * Uses the same deviceToken key as the success event.
   */
  public void fireUnregister(String registrationId) {
    logD("Start firing unregister.");
    if (onUnregisterCallback != null) {
      logD("Should fire unregister.");
      HashMap<String, String> result = new HashMap<String, String>();
      result.put(EVENT_PROPERTY_DEVICE_TOKEN, registrationId);
      onUnregisterCallback.call(getKrollObject(), result);
    }
  }

  /**
   * The map is passed through unchanged, including the inBackground entry added by its senders.
   */
  public void fireMessage(HashMap<String, Object> messageData) {
    logD("Start firing callback.");
    if (onMessageCallback != null) {
      onMessageCallback.call(getKrollObject(), messageData);
      logD("Callback event should have been fired.");
    }
  }

  /**
   * Sends the whole static data map, which may be null.
   */
  public void fireData() {
    logD("Start firing data.");
    if (onDataCallback != null) {
      onDataCallback.call(getKrollObject(), data);
      logD("Data event should have been fired.");
    }
  }
}
