/*
 * Checks that the app starts under Robolectric with its own Application class and its version. It
 * also checks four custom modules, the same four ids registered as external modules in a fixed
 * order. It then builds the activity named by the manifest's launch intent and checks that it
 * becomes the current activity.
 */
package com.e.rakuraku.lorlalor.ch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeautecamchApplicationTest {

    @Test
    public void startRegistersAppInfoModulesAndBringsUpTheLauncher() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BeautecamchApplication);
        TiApplication app = TiApplication.getInstance();
        assertEquals("4507", app.getAppInfo().getVersion());

        List<String> ids = new ArrayList<String>();
        for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
            ids.add(info.getId());
        }
        assertTrue(ids.containsAll(List.of("com.lorlalor.ti.module.androidskincheck", "android.gcm", "sg.flurry", "facebook")));
        V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
        // The key set is compared as a list, so this requires the runtime's map to yield the ids
        // in exactly this order.
        assertEquals(List.of("com.lorlalor.ti.module.androidskincheck", "android.gcm", "sg.flurry", "facebook"),
                new ArrayList<String>(runtime.getExternalModules().keySet()));
        // The push module's entry is its bootstrap class, not the module class.
        assertSame(android.gcm.AndroidgcmBootstrap.class, runtime.getExternalModules().get("android.gcm"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BeautecamchActivity.class.getName(), launch.getComponent().getClassName());
        BeautecamchActivity activity = Robolectric.buildActivity(BeautecamchActivity.class, launch).setup().get();
        // setup runs create, start and resume, after which the runtime reports this very activity
        // as current.
        assertSame(activity, TiApplication.getAppCurrentActivity());
    }
}
