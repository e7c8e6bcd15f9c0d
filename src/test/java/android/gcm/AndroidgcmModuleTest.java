/*
 * Checks the push module under Robolectric. Registration reports a token or an error through
 * callbacks, and receive swaps in only function callbacks. A pushed message becomes a notification
 * or a callback call, depending on whether the process is in front. Also covered are a
 * notification tap through GCMService, pending data handed to the data callback on return to the
 * front, and the unregister callback. Pushes take the full path: a broadcast to
 * GCMBroadcastReceiver, the service intent it starts, then GCMIntentService run by hand. Each
 * callback records its name and argument map in two lists.
 */
package android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.e.rakuraku.lorlalor.ch.BeautecamchActivity;
import com.e.rakuraku.lorlalor.ch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.titanium.TiApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidgcmModuleTest {

    private Application app;
    private AndroidgcmModule module;
    /**
     * Names and argument maps are appended together under the calls lock, so index i in both lists
     * is the same call. Callbacks may run off the test thread, which is why waitForCalls polls.
     */
    private final List<String> calls = new ArrayList<String>();
    private final List<HashMap> callArgs = new ArrayList<HashMap>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new AndroidgcmModule();
    }

    /**
     * Each function records its own key, so an assertion on calls shows which callbacks fired and
     * in what order.
     */
    private HashMap<String, Object> callbacks(String... names) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (String name : names) {
            KrollFunction function = (self, args) -> {
                synchronized (calls) {
                    calls.add(name);
                    callArgs.add(args);
                }
                return null;
            };
            map.put(name, function);
        }
        return map;
    }

    /**
     * Front or back is judged from the running-process list rather than from activities, so this
     * sets a single entry for this pid with foreground or background importance.
     */
    private void setForeground(boolean inFront) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    /** Delivers a push as the system does and runs the service it is handed to. */
    private void push(Intent extras) {
        // The broadcast carries the receive action and the package name as category; the given
        // extras become the push's fields.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it is drained before the service started
        // by the receiver can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handedOn.getComponent().getClassName());
        // The receiver's wake lock must be held between hand-off and handling. It must be released
        // after handleIntent, which checks that the service completes the wakeful intent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The system does not run the IntentService here, so it is built and handled synchronously
        // on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, handedOn).create().handleIntent();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Polls up to 100 times at 50 ms, five seconds in all, and returns without failing; a timeout
     * then shows up as a wrong list in the asserts that follow.
     */
    private void waitForCalls(int count) throws InterruptedException {
        for (int i = 0; i < 100 && calls.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void registerIdGivesTheTokenOrAnError() throws Exception {
        // With sender id 123456, the expected token is the package name, a colon, then 123456.
        TiApplication.getInstance().getAppProperties().edit().putString("GCM_sender_id", "123456").commit();
        module.registerId(callbacks("success", "error"));
        waitForCalls(1);
        assertEquals(List.of("success"), calls);
        assertEquals(app.getPackageName() + ":123456", callArgs.get(0).get("deviceToken"));

        TiApplication.getInstance().getAppProperties().edit().remove("GCM_sender_id").commit();
        // There is no sender id and the callback map is empty, yet the error callback from the
        // first call still fires. registerId therefore keeps earlier callbacks when none are
        // given, and the message it passes starts with "Error: ".
        module.registerId(new HashMap<String, Object>());
        waitForCalls(2);
        assertEquals(List.of("success", "error"), calls);
        assertTrue(((String) callArgs.get(1).get("error")).startsWith("Error: "));
    }

    @Test
    public void receiveReplacesOnlyFunctionCallbacks() {
        // Both keys first get functions. The second receive passes a string and a null for the
        // same keys, and the asserts show that the first functions stay in place.
        module.receive(callbacks("callback", "data"));
        HashMap<String, Object> notFunctions = new HashMap<String, Object>();
        notFunctions.put("callback", "not a function");
        notFunctions.put("data", null);
        module.receive(notFunctions);
        module.fireMessage(new HashMap<String, Object>());
        module.fireData();
        // This module was given no success callback, so fireSuccess must add nothing to calls.
        module.fireSuccess("token");
        assertEquals(List.of("callback", "data"), calls);
    }

    @Test
    public void messageInTheBackPostsANotificationThatStartsGCMService() {
        // With background importance set before the push, the message becomes a notification and
        // the callback is not called.
        setForeground(false);
        module.receive(callbacks("callback"));
        // options is a JSON string that is carried unchanged into the tap intent's gcm map.
        Intent extras = new Intent().putExtra("message", "Hello").putExtra("options", "{\"a\":1}");
        push(extras);

        Notification notification = notifications().get(0);
        assertEquals("Beaut\u00e9cam", shadowOf(notification).getContentTitle());
        assertEquals("Hello", shadowOf(notification).getContentText());
        assertEquals("Hello", notification.tickerText);
        // flags must equal auto-cancel exactly, with no other bit set.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        // Only the vibration pattern's length is checked, four entries, not its timings.
        assertEquals(4, notification.vibrate.length);
        assertEquals(R.drawable.status_bar_icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GCMService.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets GCMService and carries the message fields plus inBackground,
        // which is false while no activity exists.
        assertEquals(Map.of("message", "Hello", "options", "{\"a\":1}", "inBackground", false), tap.getSerializableExtra("gcm"));
        assertTrue(calls.isEmpty());

        // With an activity up but the process not in front, the app counts as in the background.
        Robolectric.buildActivity(BeautecamchActivity.class).setup();
        // Earlier notifications are cancelled so that index 0 below is the one from the second
        // push.
        app.getSystemService(NotificationManager.class).cancelAll();
        push(extras);
        // inBackground is now true: an activity exists while the process importance is still
        // background.
        assertEquals(true, ((Map) shadowOf(notifications().get(0).contentIntent).getSavedIntent().getSerializableExtra("gcm")).get("inBackground"));
    }

    @Test
    public void messageInFrontGoesToTheCallbackAndOtherTypesAreOnlyLogged() {
        // In front the message goes to the callback; the key data.title arrives as title, with the
        // prefix removed, and inBackground is false.
        setForeground(true);
        module.receive(callbacks("callback"));
        push(new Intent().putExtra("data.title", "Hi").putExtra("message", "m"));
        assertEquals(List.of("callback"), calls);
        assertEquals(Map.of("title", "Hi", "message", "m", "inBackground", false), callArgs.get(0));

        // Messages typed send_error or deleted_messages are only logged, whether in front or not,
        // so they give no callback and no notification.
        push(new Intent().putExtra("message_type", "send_error").putExtra("message", "m"));
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "m"));
        setForeground(false);
        push(new Intent().putExtra("message_type", "deleted_messages").putExtra("message", "m"));
        assertEquals(1, calls.size());
        assertTrue(notifications().isEmpty());
    }

    /**
     * Builds the intent a notification tap sends to GCMService, with the push map under the gcm
     * key.
     */
    private static Intent tap(HashMap<String, Object> gcm) {
        return new Intent(RuntimeEnvironment.getApplication(), GCMService.class).putExtra("gcm", gcm);
    }

    @Test
    public void notificationTapBringsTheRunningAppForwardOrStartsTheLauncher() {
        // inBackground is true, as it is for a push that arrived while the app was in the back.
        HashMap<String, Object> gcm = new HashMap<String, Object>(Map.of("message", "Hello", "inBackground", true));
        module.receive(callbacks("callback"));
        ActivityController<BeautecamchActivity> launcher = Robolectric.buildActivity(BeautecamchActivity.class).setup();
        // Start id 1; the service is expected to stop itself once it has handled the intent.
        ServiceController<GCMService> service = Robolectric.buildService(GCMService.class, tap(gcm)).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        // While the launcher lives, the tap restarts the launcher's own intent object, with
        // single-top and new-task flags, and the map also goes to the callback.
        assertSame(launcher.get().getIntent(), started);
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        // The tapped map is kept in the static gcmParams in both cases.
        assertEquals(gcm, AndroidgcmModule.gcmParams);
        assertEquals(List.of(gcm), callArgs);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        launcher.pause().stop().destroy();
        // gcmParams is cleared so the assert below shows that the second tap stores the map again.
        AndroidgcmModule.gcmParams = null;
        service = Robolectric.buildService(GCMService.class, tap(gcm)).create().startCommand(0, 2);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(BeautecamchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(gcm, AndroidgcmModule.gcmParams);
        // The count is still one: with no launcher running, the map is only stored and the
        // callback is skipped.
        assertEquals(1, calls.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pendingDataGoesOnceToTheDataCallbackWhenTheAppComesToTheFront() {
        // The module is made on require, after the launcher is in front, with no listener left from an earlier test.
        ReflectionHelpers.<List<?>>getStaticField(TiApplication.class, "activityTransitionListeners").clear();
        // These statics are cleared by field name, so renaming activityTransitionListeners or
        // appStateListener breaks this test first.
        ReflectionHelpers.setStaticField(AndroidgcmModule.class, "appStateListener", null);
        AppStateListener.appWasNotRunning = true;
        ActivityController<BeautecamchActivity> launcher = Robolectric.buildActivity(BeautecamchActivity.class).setup();
        module = new AndroidgcmModule();
        module.receive(callbacks("data"));
        HashMap<String, Object> data = new HashMap<String, Object>(Map.of("id", "1"));
        // The data reaches the data callback on the next return to the front, as the asserts after
        // resume show.
        module.setData(data);
        launcher.pause().stop();
        // Stopping the only activity makes the transition report background, which sets the flag.
        assertTrue(AppStateListener.appWasNotRunning);
        launcher.restart().resume();
        assertFalse(AppStateListener.appWasNotRunning);
        assertEquals(List.of(data), callArgs);
        // Delivery does not clear the stored data; getData still returns the same map.
        assertSame(data, module.getData());

        launcher.pause().stop().restart().resume();
        launcher.pause().stop();
        // New data is set while in the back, yet the resume below gives no second call, so pending
        // data reaches the callback only once.
        module.setData(new HashMap<String, Object>(Map.of("id", "2")));
        launcher.restart().resume();
        assertEquals(1, calls.size());
    }

    @Test
    public void mainActivityClassNameAndUnregisterCallback() {
        // The main activity class name is the app's launcher activity.
        assertEquals(BeautecamchActivity.class.getName(), module.getMainActivityClassName());
        // registerId also keeps an unregister function, and fireUnregister hands it the token
        // under deviceToken.
        module.registerId(callbacks("unregister"));
        module.fireUnregister("token01");
        assertEquals(List.of("unregister"), calls);
        assertEquals(Map.of("deviceToken", "token01"), callArgs.get(0));
    }
}
