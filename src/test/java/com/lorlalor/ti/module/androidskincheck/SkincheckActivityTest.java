/*
 * Drives the camera screen under Robolectric with a shadow camera that can refuse to open, fail to
 * shoot, or deliver a chosen JPEG on the main looper. Tests build the screen for a mode and start
 * the CameraView's surface by hand. They press buttons found by their text, then read what reached
 * the module: tapNextButton or tapPracticeModeButton events and the skin image. A small content
 * provider plays the gallery so that an album pick resolves to a file path. The shadow's static
 * flags persist between tests, so setUp resets them.
 */
package com.lorlalor.ti.module.androidskincheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.e.rakuraku.lorlalor.ch.R;
import com.lorlalor.ti.module.androidskincheck.skincheck.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SkincheckActivityTest.ShootingCamera.class)
public class SkincheckActivityTest {

    /** Robolectric's camera, with a picture delivered on the main thread as a device does. */
    @Implements(Camera.class)
    public static class ShootingCamera extends ShadowCamera {
        /**
         * picture is what the next shot delivers, null included; fails makes takePicture throw and
         * busy makes open throw.
         */
        static byte[] picture;
        static boolean fails;
        static boolean busy;
        /**
         * The real Camera behind this shadow, handed back to the picture callback as a device
         * would.
         */
        @RealObject Camera camera;

        @Implementation
        protected static Camera open() {
            // Throwing from open lets the screen meet a camera it cannot connect to.
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            // Throws at the call itself, so the screen's shooting code sees the failure
            // synchronously.
            if (fails) {
                throw new RuntimeException("camera failed");
            }
            // The picture is read at the call, so a later change to picture does not alter this
            // shot.
            final byte[] data = picture;
            // Posted rather than called, the callback runs only when the main looper is drained,
            // as on a device.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(data, camera));
        }
    }

    /** Gallery rows: column 1 holds the file path. */
    public static class Gallery extends ContentProvider {
        /**
         * The one row's file path, set before the provider is created.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query returns one row whose _data column holds the path, so the screen reads
            // the picture from that file.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            cursor.addRow(new Object[] {1, path});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private AndroidskincheckModule module;
    private final List<HashMap> nextEvents = new ArrayList<HashMap>();
    private final List<HashMap> practiceEvents = new ArrayList<HashMap>();

    @Before
    public void setUp() {
        // Statics survive from test to test, so each test starts with a camera that opens, shoots
        // and delivers null.
        ShootingCamera.picture = null;
        ShootingCamera.fails = false;
        ShootingCamera.busy = false;
        module = new AndroidskincheckModule();
        module.addEventListener("tapNextButton", (self, event) -> nextEvents.add(event));
        module.addEventListener("tapPracticeModeButton", (self, event) -> practiceEvents.add(event));
    }

    /**
     * Encodes a single-color bitmap as a quality-100 JPEG, standing in for the bytes a camera
     * delivers.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private ActivityController<SkincheckActivity> open(int mode) {
        // The mode is sent as an int extra, and setup runs create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkincheckActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(SkincheckActivity.class, intent).setup();
    }

    private static CameraView cameraView(Activity activity) {
        // The CameraView is looked up by the view id 10 the screen gives it.
        return (CameraView) activity.findViewById(10);
    }

    private static CameraView startCamera(Activity activity) {
        // Robolectric creates no preview surface, so its callbacks are called by hand with a 320
        // by 400 surface; the camera is opened and configured in them.
        CameraView view = cameraView(activity);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 320, 400);
        return view;
    }

    private static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Finds a button by its visible text anywhere in the window, or returns null when nothing
        // matches.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForShot(CameraView view) throws InterruptedException {
        // Reports a successful autofocus to the camera's pending callback, then waits for the
        // timer to try the shot.
        shadowOf(view.getCamera()).invokeAutoFocusCallback(true, view.getCamera());
        waitForTimer(view);
    }

    /** Waits until the timer has tried the shot it was waiting for, then runs what it posted. */
    private static void waitForTimer(CameraView view) throws InterruptedException {
        // The timer clears m_bIsAutoFocused when it tries the shot, so the loop ends then or after
        // 50 polls of 50 ms.
        for (int i = 0; i < 50 && view.m_bIsAutoFocused; i++) {
            Thread.sleep(50);
        }
        // A further 50 ms lets the timer thread finish posting before the main looper is drained.
        Thread.sleep(50);
        idle();
    }

    private static int centerColor(ImageView view) {
        // Samples only the center pixel, which is enough to tell the focus images apart.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void screenIsBuiltForEachMode() {
        SkincheckActivity activity = open(1).get();
        // Overlay and camera area take the screen height less 60 and 120, so an 800 pixel screen
        // gives 620.
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(height - 60 - 120, activity.findViewById(R.id.layout_overlay).getLayoutParams().height);
        assertEquals(height - 60 - 120, activity.findViewById(R.id.camera).getLayoutParams().height);
        assertEquals(100, activity.findViewById(R.id.layout_footer).getLayoutParams().height);
        // The CameraView is the first child of the camera layout.
        assertSame(cameraView(activity), ((ViewGroup) activity.findViewById(R.id.camera)).getChildAt(0));
        // RESULT_OK with an empty URL is set up front, so leaving without a shot still returns
        // that result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("", shadowOf(activity).getResultIntent().getStringExtra("URL"));
        // The focus image's center color in mode 1 differs from the one in mode 4.
        assertEquals(Color.rgb(79, 195, 247), centerColor((ImageView) activity.findViewById(R.id.camera_focus)));
        // Mode 1 has no Practice button; modes 2 and 3 show one.
        assertNull(button(activity, "Practice"));

        assertEquals(Color.rgb(240, 98, 146), centerColor((ImageView) open(4).get().findViewById(R.id.camera_focus)));
        for (int mode : new int[] {2, 3}) {
            assertEquals("Practice", ((TextView) button(open(mode).get(), "Practice")).getText().toString());
        }
    }

    @Test
    public void recreatedScreenFinishes() {
        ActivityController<SkincheckActivity> controller = open(1);
        // A recreated screen finishes at once rather than building itself again.
        controller.recreate();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cameraPicksPreviewAndPictureSizes() {
        SkincheckActivity activity = open(1).get();
        CameraView view = startCamera(activity);
        Camera.Parameters parameters = view.getCamera().getParameters();
        // With the shadow's default size lists the preview picked is 320 wide and the picture 800
        // wide, shown at orientation 90.
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals(90, shadowOf(view.getCamera()).getDisplayOrientation());
        assertTrue(shadowOf(view.getCamera()).isPreviewing());
        Camera camera = view.getCamera();
        // The old reference is kept because destroying the surface must release that camera.
        view.surfaceDestroyed(view.getHolder());
        assertTrue(shadowOf(camera).isReleased());
    }

    private static Camera.Parameters openWithSizes(String previewSizes, String pictureSizes) {
        // The sizes set here are expected on the camera the screen opens next; this one is
        // released so the screen can open it.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", previewSizes);
        parameters.set("picture-size-values", pictureSizes);
        camera.release();
        return parameters;
    }

    @Test
    public void cameraRanksRatiosAndFallsBackToTheLastPictureOfTheRatio() {
        SkincheckActivity activity = open(1).get();
        // The preview sizes come in 16:9, 5:3 and 9:5, and every picture size is 5:3.
        openWithSizes("1280x720,800x480,1200x720,900x500", "640x384,2000x1200,1000x600");
        Camera.Parameters parameters = startCamera(activity).getCamera().getParameters();
        // 800x480 (5:3) is taken over 1280x720 (16:9) and over 1200x720, which is also 5:3.
        assertEquals("800x480", parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
        assertEquals("2000x1200", parameters.getPictureSize().width + "x" + parameters.getPictureSize().height);

        activity = open(1).get();
        // Only 16:9 is offered for the preview; 3840x2160 is the last 16:9 picture, and 800x600 of
        // another ratio is skipped.
        openWithSizes("1280x720", "640x360,3840x2160,800x600");
        parameters = startCamera(activity).getCamera().getParameters();
        assertEquals("1280x720", parameters.getPreviewSize().width + "x" + parameters.getPreviewSize().height);
        assertEquals("3840x2160", parameters.getPictureSize().width + "x" + parameters.getPictureSize().height);

        // With none of the four ratios the camera keeps its own preview size and the preview is shown.
        activity = open(1).get();
        // 500x500 matches none of the ratios, so the camera's own preview size is read before the
        // screen opens it, for comparison.
        Camera.Size preview = openWithSizes("500x500", "1000x1000").getPreviewSize();
        CameraView view = startCamera(activity);
        parameters = view.getCamera().getParameters();
        assertEquals(preview, parameters.getPreviewSize());
        // The picture size is still set, to the only size offered.
        assertEquals("1000x1000", parameters.getPictureSize().width + "x" + parameters.getPictureSize().height);
        // The preview still runs on the view's holder.
        assertSame(view.getHolder(), shadowOf(view.getCamera()).getPreviewDisplay());
    }

    @Test
    public void cameraThatCannotOpenShowsTheErrorAndLeavesTheButtonsWorking() throws Exception {
        // open throws in this test, and the screen shows the error as a toast once the main looper
        // runs.
        ShootingCamera.busy = true;
        SkincheckActivity activity = open(1).get();
        CameraView view = startCamera(activity);
        idle();
        assertEquals(activity.getString(R.string.msg_skin_error_02), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        button(activity, "Camera").performClick();
        // With no camera to focus, the flag is set by hand so that the timer tries the shot and
        // shows the same error.
        view.m_bIsAutoFocused = true;
        waitForTimer(view);
        assertEquals(activity.getString(R.string.msg_skin_error_02), ShadowToast.getTextOfLatestToast());
        // Close still finishes the screen after the camera error.
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraButtonShootsAndHandsThePictureOn() throws Exception {
        SkincheckActivity activity = open(1).get();
        CameraView view = startCamera(activity);
        // A 200 by 150 gray picture; channel 120 scores 0.
        ShootingCamera.picture = jpeg(200, 150, Color.rgb(120, 120, 120));
        button(activity, "Camera").performClick();
        waitForShot(view);
        assertEquals(1, nextEvents.size());
        assertEquals(1, nextEvents.get(0).get("mode"));
        assertEquals(0, nextEvents.get(0).get("brightness"));
        // Turned to 150x200, then fitted to the screen's width.
        Bitmap picture = module.getSkinimage().getImage();
        // 320 divided by 150 scales the height of 200 to 426.67, and the fraction is dropped,
        // giving 426.
        assertEquals(320, picture.getWidth());
        assertEquals(426, picture.getHeight());
        // A delivered shot finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchOnFocusImageShoots() throws Exception {
        SkincheckActivity activity = open(1).get();
        CameraView view = startCamera(activity);
        ShootingCamera.picture = jpeg(200, 150, Color.rgb(30, 30, 30));
        // A touch on the focus image asks for autofocus; the looper is advanced 100 ms at a time,
        // for up to 2 seconds, until the camera has a focus request.
        activity.findViewById(R.id.camera_focus).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 0; i < 20 && !shadowOf(view.getCamera()).hasRequestedAutoFocus(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        waitForShot(view);
        // Channel 30 is dark and scores -1.
        assertEquals(-1, nextEvents.get(0).get("brightness"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPictureRestartsThePreviewAndFailedShotShowsError() throws Exception {
        SkincheckActivity activity = open(1).get();
        CameraView view = startCamera(activity);
        // With no picture set, the shot delivers null: no event is fired, the screen stays open
        // and the preview runs again.
        button(activity, "Camera").performClick();
        waitForShot(view);
        assertTrue(nextEvents.isEmpty());
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(view.getCamera()).isPreviewing());

        // takePicture now throws, the error toast shows, and the preview keeps running.
        ShootingCamera.fails = true;
        button(activity, "Camera").performClick();
        waitForShot(view);
        assertEquals(activity.getString(R.string.msg_skin_error_02), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(view.getCamera()).isPreviewing());

        ShootingCamera.fails = false;
        // The camera still shoots after both failures, and a white picture scores 1.
        ShootingCamera.picture = jpeg(200, 150, Color.WHITE);
        button(activity, "Camera").performClick();
        waitForShot(view);
        assertEquals(1, nextEvents.get(0).get("brightness"));
    }

    @Test
    public void albumPictureIsHandedOnAndOtherUrisAreRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(300, 200, Color.rgb(120, 120, 120)));
        }
        // A 300 by 200 JPEG is written to a file, and a provider under authority gallery.test
        // returns that file's path.
        Gallery.path = file.getPath();
        ProviderInfo info = new ProviderInfo();
        info.authority = "gallery.test";
        Robolectric.buildContentProvider(Gallery.class).create(info);

        SkincheckActivity activity = open(3).get();
        button(activity, "Album").performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The content URI resolves through the provider to the file, and the event carries mode 3.
        // After turning to 200x300, 320 over 200 gives 1.6, and 300 times 1.6 is 480.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        assertEquals(3, nextEvents.get(0).get("mode"));
        // Landscape, so turned to 200x300, then fitted to the screen's width.
        assertEquals(480, module.getSkinimage().getImage().getHeight());
        assertTrue(activity.isFinishing());

        activity = open(1).get();
        button(activity, "Album").performClick();
        // A file URI is refused with the other error toast; no event is sent and the screen stays
        // open.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(activity.getString(R.string.msg_skin_error_01), ShadowToast.getTextOfLatestToast());
        assertEquals(1, nextEvents.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closeIsIgnoredWhileShootingAndNeedsThePracticeInMode2() throws Exception {
        SkincheckActivity activity = open(1).get();
        CameraView view = startCamera(activity);
        // Close is ignored while the shot is under way; once the shot has been tried, close
        // finishes the screen.
        button(activity, "Camera").performClick();
        activity.findViewById(R.id.btn_close).performClick();
        assertFalse(activity.isFinishing());
        waitForShot(view);
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());

        activity = open(2).get();
        // In mode 2, close does nothing until the titanium preferences hold ALREADY_PRACTICE as
        // true.
        activity.findViewById(R.id.btn_close).performClick();
        assertFalse(activity.isFinishing());
        activity.getSharedPreferences("titanium", Activity.MODE_PRIVATE).edit().putBoolean("ALREADY_PRACTICE", true).commit();
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void practiceButtonFiresItsEventAndCloses() {
        SkincheckActivity activity = open(2).get();
        // The Practice button fires tapPracticeModeButton once and finishes the screen.
        button(activity, "Practice").performClick();
        assertEquals(1, practiceEvents.size());
        assertTrue(activity.isFinishing());
    }
}
