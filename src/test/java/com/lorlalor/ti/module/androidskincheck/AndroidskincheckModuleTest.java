/*
 * Checks the skin-check module as the JavaScript app uses it. It covers the mode and isfirst
 * properties, opening the camera screen with the user's account, the events each result status
 * fires, and the brightness score of a picture. Each test starts with a launcher activity in front
 * and listeners on three events that record the event name and its data in step.
 */
package com.lorlalor.ti.module.androidskincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.e.rakuraku.lorlalor.ch.BeautecamchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidskincheckModuleTest {

    private BeautecamchActivity launcher;
    private AndroidskincheckModule module;
    private final List<String> events = new ArrayList<String>();
    private final List<HashMap> eventData = new ArrayList<HashMap>();

    /**
     * The launcher is set up before the module, because openActivity launches from the activity in
     * front.
     */
    @Before
    public void setUp() {
        launcher = Robolectric.buildActivity(BeautecamchActivity.class).setup().get();
        module = new AndroidskincheckModule();
        for (String name : new String[] {"tapNextButton", "tapPracticeModeButton", "error"}) {
            module.addEventListener(name, (self, event) -> {
                events.add(name);
                eventData.add(event);
                return null;
            });
        }
    }

    /**
     * A single-color bitmap, so every pixel sampled gives the same channel values.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void anyIsfirstSetGivesModeZero() {
        // After setMode(4), isfirst reads false. Setting isfirst to any value, even false, then
        // sets mode to 0 and makes isfirst read true.
        module.setMode(4);
        assertEquals(false, module.getIsfirst());
        module.setIsfirst(false);
        assertEquals(0, module.getMode());
        assertEquals(true, module.getIsfirst());
    }

    @Test
    public void openActivityLaunchesTheCameraScreenOnlyWithAUserId() {
        // No user id, then an empty one: neither call starts an activity.
        module.openActivity();
        module.setUserid("");
        module.openActivity();
        assertNull(shadowOf(launcher).getNextStartedActivity());

        module.setUserid("user01");
        module.setToken("token01");
        module.setMode(2);
        module.openActivity();
        // The camera screen is started for a result with request code 1. It carries the user id as
        // account_id, the token, and the mode as an int.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(SkincheckActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("user01", started.intent.getStringExtra("account_id"));
        assertEquals("token01", started.intent.getStringExtra("token"));
        assertEquals(2, started.intent.getIntExtra("mode", -1));

        // Once another activity is in front, a later call launches from it, and it gets the result.
        BeautecamchActivity front = Robolectric.buildActivity(BeautecamchActivity.class).setup().get();
        // A launch from the newer front activity sends the result to it, and TAP_HELP_BUTTON there
        // fires tapPracticeModeButton.
        module.openActivity();
        shadowOf(front).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("STATUS", "TAP_HELP_BUTTON"));
        assertEquals(List.of("tapPracticeModeButton"), events);
    }

    @Test
    public void resultStatusesGiveTheirEvents() {
        module.setUserid("user01");
        module.openActivity();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // SUCCESS_CAMERA takes its image from this static field, so the picture is placed there
        // before the result arrives.
        SkincheckActivity.mPicture = filled(16, 16, Color.rgb(100, 150, 120));

        // The mode arrives as the string from the result intent; the image handed to the module is
        // the very same bitmap object.
        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("STATUS", "SUCCESS_CAMERA").putExtra("mode", "1"));
        assertEquals(List.of("tapNextButton"), events);
        assertEquals("1", eventData.get(0).get("mode"));
        // RGB 100, 150, 120 scores 0: its brightest channel, 150, lies between the 81 and 179 that
        // the brightness test shows also score 0.
        assertEquals(0, eventData.get(0).get("brightness"));
        assertSame(SkincheckActivity.mPicture, module.getSkinimage().getImage());

        module.openActivity();
        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("STATUS", "TAP_HELP_BUTTON"));
        module.openActivity();
        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("STATUS", "CANCEL_CAMERA"));
        module.openActivity();
        // CANCEL_CAMERA, and a result with only a URL and no status, fire nothing, so the list
        // keeps its two events.
        shadowOf(launcher).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("URL", ""));
        assertEquals(List.of("tapNextButton", "tapPracticeModeButton"), events);
    }

    @Test
    public void failedLaunchGivesErrorEvent() {
        // With activity checks on, an activity missing from the package manager cannot start, so
        // removing the camera screen makes openActivity's launch throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName(RuntimeEnvironment.getApplication(), SkincheckActivity.class));
        module.setUserid("user01");
        module.openActivity();
        // The launch failure arrives as an error event with the exception under exception, rather
        // than escaping openActivity.
        assertEquals(List.of("error"), events);
        assertTrue(eventData.get(0).get("exception") instanceof Exception);
    }

    @Test
    public void brightnessTakesTheBrightestChannelOfTheSampledStrips() {
        // The score follows the brightest channel: 80 gives -1, 81 and 179 give 0, and 180 gives
        // 1.
        assertEquals(-1, module.setCheckBrightnessResult(filled(40, 40, Color.rgb(80, 10, 10))));
        assertEquals(0, module.setCheckBrightnessResult(filled(40, 40, Color.rgb(10, 81, 10))));
        assertEquals(0, module.setCheckBrightnessResult(filled(40, 40, Color.rgb(10, 10, 179))));
        assertEquals(1, module.setCheckBrightnessResult(filled(40, 40, Color.rgb(180, 10, 10))));
        // A picture only 7 pixels tall scores -2 even with a middling color.
        assertEquals(-2, module.setCheckBrightnessResult(filled(40, 7, Color.rgb(120, 120, 120))));

        // Only the top and bottom strips count: a bright middle leaves a dark picture dark.
        Bitmap bitmap = filled(40, 40, Color.rgb(20, 20, 20));
        // Rows 10 to 29 turn white. The sampled strips lie outside them, so their channel of 20
        // still scores -1.
        for (int y = 10; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        assertEquals(-1, module.setCheckBrightnessResult(bitmap));
    }
}
