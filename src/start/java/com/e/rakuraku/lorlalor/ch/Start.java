/*
 * Runs the Start test class through JUnit from a plain main method and exits with status 0 only
 * when the run succeeds. The test reads the app that Robolectric built from the manifest and
 * prints its info and both module lists. It then builds the activity named by the package's launch
 * intent. Next it has the skin-check module start its camera screen and reads that intent back
 * from the launcher's shadow. Last, it asks the push module for a registration id and waits on a
 * latch for either callback.
 */
package com.e.rakuraku.lorlalor.ch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.gcm.AndroidgcmModule;

import com.lorlalor.ti.module.androidskincheck.AndroidskincheckModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as a phone would: the Application from the manifest, then the
 * launcher activity. Then it plays the JavaScript app's part in one short example and prints what
 * happened. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore honours the class's RunWith runner, so Robolectric sets up the Application
        // before start runs, and failures are collected in the Result rather than thrown.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // A shell can tell a failed start by exit status 1, which covers any failed or erroring
        // test.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        TiApplication app = TiApplication.getInstance();
        ITiAppInfo info = app.getAppInfo();
        System.out.println("App " + info.getId() + ", " + info.getName() + ", version " + info.getVersion() + ", " + info.getDeployType());
        for (KrollModuleInfo module : KrollModule.getCustomModuleInfoList()) {
            System.out.println("Module " + module.getName() + " (" + module.getId() + ") " + module.getVersion());
        }
        // getExternalModules is read from V8Runtime, so the runtime is cast to it; any other
        // runtime class would throw ClassCastException here.
        for (Map.Entry<String, Class<? extends KrollExternalModule>> module : ((V8Runtime) KrollRuntime.getInstance()).getExternalModules().entrySet()) {
            System.out.println("External module " + module.getKey() + ": " + module.getValue().getName());
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the manifest's launch intent. setup runs create, start
        // and resume, so this activity becomes the current one read on the next line.
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("In front: " + TiApplication.getAppCurrentActivity().getClass().getName());

        // The JavaScript app's part: require both modules, set properties, listen and call.
        AndroidskincheckModule skincheck = new AndroidskincheckModule();
        skincheck.setUserid("user01");
        skincheck.setToken("token01");
        skincheck.setMode(1);
        skincheck.addEventListener("tapNextButton", (self, event) -> {
            System.out.println("tapNextButton " + event);
            return null;
        });
        skincheck.openActivity();
        // openActivity launches from the activity in front, so the started intent is recorded on
        // the launcher's shadow, not the application's.
        Intent camera = shadowOf(launcher).getNextStartedActivity();
        System.out.println("openActivity started " + camera.getComponent().getClassName() + " with account_id "
                + camera.getStringExtra("account_id") + ", token " + camera.getStringExtra("token") + ", mode " + camera.getIntExtra("mode", -1));

        // registerId reads the sender id from the app properties, so it must be committed first;
        // without it the error callback fires instead.
        app.getAppProperties().edit().putString(AndroidgcmModule.PROPERTY_SENDER_ID, "123456789").commit();
        AndroidgcmModule gcm = new AndroidgcmModule();
        // Both callbacks count the same latch down, so the wait ends on whichever of success or
        // error comes first.
        CountDownLatch registered = new CountDownLatch(1);
        HashMap<String, Object> callbacks = new HashMap<String, Object>();
        for (String name : new String[] {"success", "error"}) {
            KrollFunction callback = (self, event) -> {
                System.out.println("registerId " + name + " " + event);
                registered.countDown();
                return null;
            };
            callbacks.put(name, callback);
        }
        gcm.registerId(callbacks);
        // The await result is ignored, so after ten seconds the run goes on even if no callback
        // came. Draining the main looper lets anything posted to it run before the test ends.
        registered.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
