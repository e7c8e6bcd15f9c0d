/*
 * Exercises the static helpers of CommonFunction under Robolectric, using a real Activity built in
 * setUp whose display size is read before each test and used to derive the expected pixel sizes
 * for the screen-fitting helpers. Small bitmaps made by filled and jpeg feed image resizing,
 * rotation, rounding and saving. The other checks cover deleting a folder tree, clearing views,
 * marking a button as selected, device info text, storage state, numeric parsing, gcd, a message
 * dialog and the switchable logger. Only the activity and the display size are shared between
 * tests; each test builds its own inputs.
 */
package com.lorlalor.ti.module.androidskincheck.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommonFunctionTest {

    private Activity activity;
    /**
     * Display width and height in pixels, captured before each test; the fit assertions state
     * expected sizes as fractions of these so they hold for whatever display Robolectric sets up.
     */
    private int dispWidth;
    private int dispHeight;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its window manager and
        // files directory are usable.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        dispWidth = display.getWidth();
        dispHeight = display.getHeight();
    }

    /**
     * Makes an ARGB_8888 bitmap of the given size with every pixel set to color; eraseColor
     * overwrites the whole buffer, so the alpha also comes from color.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Encodes a plain gray bitmap as JPEG at quality 90 and returns the bytes, giving resizeImage
     * a decodable input of known size without any resource files.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        filled(width, height, Color.GRAY).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void resizeKeepsBothSidesUnderTheLimitAndTurnTurnsAQuarter() throws Exception {
        // A 2400x1000 JPEG comes back as 1200x500, so both sides are scaled by the same factor of
        // one half and the 12:5 ratio is kept.
        Bitmap resized = CommonFunction.resizeImage(jpeg(2400, 1000));
        assertEquals(1200, resized.getWidth());
        assertEquals(500, resized.getHeight());
        // A 300x200 image is small enough that it keeps its width of 300.
        assertEquals(300, CommonFunction.resizeImage(jpeg(300, 200)).getWidth());

        // The path overload is checked with a portrait file: 1000x2400 becomes 500x1200, so the
        // same halving applies when the long side is the height.
        File file = new File(activity.getFilesDir(), "big.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(1000, 2400));
        }
        resized = CommonFunction.resizeImage(file.getPath());
        assertEquals(500, resized.getWidth());
        assertEquals(1200, resized.getHeight());

        // The red pixel in the top-left corner shows which way the rotation went.
        Bitmap image = filled(30, 20, Color.BLUE);
        image.setPixel(0, 0, Color.RED);
        Bitmap turned = CommonFunction.turnImage(image);
        assertEquals(20, turned.getWidth());
        assertEquals(30, turned.getHeight());
        // After turning, the 30x20 image is 20x30 and its old top-left pixel sits at the top-right
        // (19, 0), which makes it a clockwise quarter turn; the new (0, 0) comes from the old
        // bottom-left and stays blue.
        assertEquals(Color.RED, turned.getPixel(19, 0));
        assertEquals(Color.BLUE, turned.getPixel(0, 0));
    }

    /**
     * Formats a bitmap as WIDTHxHEIGHT, so one string comparison checks both sides and a failure
     * shows both.
     */
    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void fitHelpersScaleToTheScreen() {
        // The two-argument form scales the image so its width equals the display width W: 2W by
        // W/2 becomes W by W/4, and W/2 by W/4 is enlarged to W by W/2. The expected values use
        // integer division.
        assertEquals(dispWidth + "x" + dispWidth / 4, size(CommonFunction.getAdjustedImageOnScreen(activity, filled(dispWidth * 2, dispWidth / 2, Color.RED))));
        assertEquals(dispWidth + "x" + dispWidth / 2, size(CommonFunction.getAdjustedImageOnScreen(activity, filled(dispWidth / 2, dispWidth / 4, Color.RED))));
        // A very tall image is limited by height instead: W/4 by 2H is scaled by one half to fit
        // H, which leaves a width of W/8.
        assertEquals(dispWidth / 8 + "x" + dispHeight, size(CommonFunction.getAdjustedImageOnScreen(activity, filled(dispWidth / 4, dispHeight * 2, Color.RED))));
        // The rate is the display width divided by the image width, so 2W gives 0.5 and W/2 gives
        // 2.0; a null bitmap gives 0 rather than throwing.
        assertEquals(0.5, CommonFunction.getRateOfImageOnScreen(activity, filled(dispWidth * 2, 10, Color.RED)), 1e-9);
        assertEquals(2.0, CommonFunction.getRateOfImageOnScreen(activity, filled(dispWidth / 2, 10, Color.RED)), 1e-9);
        assertEquals(0.0, CommonFunction.getRateOfImageOnScreen(activity, null), 1e-9);

        // The four-argument form scales by the reference size against the display.
        assertEquals("50x25", size(CommonFunction.getAdjustedImageOnScreen(activity, filled(100, 50, Color.RED), dispWidth * 2, 10)));
        // When the reference size equals the display size the factor is 1, so 100x50 stays 100x50;
        // a reference width of 2W gives half size, 50x25.
        assertEquals("100x50", size(CommonFunction.getAdjustedImageOnScreen(activity, filled(100, 50, Color.RED), dispWidth, dispHeight)));

        // Both sides are multiplied by the rate, so 100x60 times 1.5 gives 150x90; a rate of 0
        // returns the bitmap at its own size instead of shrinking it to nothing.
        assertEquals("150x90", size(CommonFunction.getAdjustedImageByRate(filled(100, 60, Color.RED), 1.5)));
        assertEquals("100x60", size(CommonFunction.getAdjustedImageByRate(filled(100, 60, Color.RED), 0)));

        // Metrics built by hand make the fill case independent of the emulated display: 1080x1920
        // at density 2.
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        metrics.widthPixels = 1080;
        metrics.heightPixels = 1920;
        // 720x960 needs a factor of 1.5 to reach the screen width and 2 to reach the height; the
        // larger factor is used, giving 1440x1920, which fills the height and overflows the 1080
        // width.
        assertEquals("1440x1920", size(CommonFunction.getFilledImageOnScreen(filled(720, 960, Color.RED), metrics)));
        // An image already larger than both screen sides comes back at its own size, so this
        // helper does not shrink images.
        assertEquals("2000x2000", size(CommonFunction.getFilledImageOnScreen(filled(2000, 2000, Color.RED), metrics)));
    }

    @Test
    public void roundSquareImagesHaveTransparentCorners() {
        // The rounded corners are checked through alpha: the corner pixel is fully transparent,
        // while the center keeps the opaque source color.
        Bitmap round = CommonFunction.makeRoundSquareImage(filled(40, 40, Color.RED));
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
        assertEquals(Color.RED, round.getPixel(20, 20));
        // The Drawable overload returns a BitmapDrawable and is checked at the opposite corner
        // (39, 39); a ColorDrawable, which has no bitmap behind it, gives null.
        BitmapDrawable drawable = (BitmapDrawable) CommonFunction.makeRoundSquareImage(new BitmapDrawable(activity.getResources(), filled(40, 40, Color.RED)));
        assertEquals(0, Color.alpha(drawable.getBitmap().getPixel(39, 39)));
        assertEquals(Color.RED, drawable.getBitmap().getPixel(20, 20));
        assertNull(CommonFunction.makeRoundSquareImage(new ColorDrawable(Color.RED)));
    }

    @Test
    public void saveDeleteCleanupAndSelection() throws Exception {
        // The shots folder is not created beforehand, so saveBitmap must create it for the decode
        // below to work.
        File dir = new File(activity.getFilesDir(), "shots");
        // When a name is given the file is dir/name.jpg and decodes back to a width of 30; with an
        // empty name the file name is all digits plus .jpg.
        String named = CommonFunction.saveBitmap(filled(30, 20, Color.RED), dir.getPath(), "face");
        assertEquals(new File(dir, "face.jpg").getPath(), named);
        assertEquals(30, BitmapFactory.decodeFile(named).getWidth());
        assertTrue(new File(CommonFunction.saveBitmap(filled(30, 20, Color.RED), dir.getPath(), "")).getName().matches("\\d+\\.jpg"));
        // A nested folder holding a file checks that delDir removes the contents recursively
        // before it removes the directory itself.
        new File(dir, "inner").mkdir();
        new File(dir, "inner/notes.txt").createNewFile();
        CommonFunction.delDir(dir.getPath());
        assertFalse(dir.exists());

        // cleanupView walks the layout's children and clears image drawables and backgrounds; the
        // ImageButton shows that ImageView subclasses are cleared too.
        LinearLayout layout = new LinearLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new ColorDrawable(Color.RED));
        image.setBackgroundColor(Color.BLUE);
        ImageButton imageButton = new ImageButton(activity);
        imageButton.setImageDrawable(new ColorDrawable(Color.RED));
        layout.addView(image);
        layout.addView(imageButton);
        CommonFunction.cleanupView(layout);
        assertNull(image.getDrawable());
        assertNull(image.getBackground());
        assertNull(imageButton.getDrawable());

        // Selection is shown through the alpha of the background drawable: 100 when selected and
        // 255, fully opaque, when not.
        Button button = new Button(activity);
        button.setBackground(new BitmapDrawable(activity.getResources(), filled(4, 4, Color.RED)));
        CommonFunction.setSelectedButton(button, true);
        assertEquals(100, button.getBackground().getAlpha());
        CommonFunction.setSelectedButton(button, false);
        assertEquals(255, button.getBackground().getAlpha());
    }

    @Test
    public void deviceInfoChecksAndDialog() throws Exception {
        // The model text ends most lines with LF but puts CRLF after the app version, and it
        // includes the display width in pixels.
        String info = CommonFunction.getModelInformation(activity);
        assertTrue(info.contains("MODEL:" + Build.MODEL + "\n"));
        assertTrue(info.contains("APP VER:4507\r\n"));
        assertTrue(info.contains("widthPixels:" + dispWidth + "\n"));
        assertEquals("4507", CommonFunction.getPackageVersionName(activity));

        // Only MEDIA_MOUNTED counts as writable; a read-only mount is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CommonFunction.isEnableWriteSD());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(CommonFunction.isEnableWriteSD());

        // isNumeric accepts a leading minus and rejects empty and mixed strings, and it also
        // rejects an all-digit string that is beyond the int range.
        assertTrue(CommonFunction.isNumeric("-12"));
        assertFalse(CommonFunction.isNumeric(""));
        assertFalse(CommonFunction.isNumeric("1a"));
        assertFalse(CommonFunction.isNumeric("99999999999"));
        // The gcd reduces each resolution to its aspect ratio: 1920x1080 over 120 gives 16:9, and
        // 480x800 over 160 gives 3:5.
        assertEquals(120, CommonFunction.gcd(1920, 1080));
        assertEquals(160, CommonFunction.gcd(480, 800));

        // A null title is allowed; the dialog is showing at once, and its message is read through
        // the Robolectric shadow.
        CommonFunction.showNontitleAlertDialog(activity, null, "Saved");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());

        // With logging off, d is suppressed but i with true as its third argument still logs, so
        // exactly one entry reaches ShadowLog under that tag. Logging is turned back on so later
        // tests are not affected.
        CommonFunction.MyLog.setAvailable(false);
        CommonFunction.MyLog.d("MyLogTest", "hidden");
        CommonFunction.MyLog.i("MyLogTest", "shown", true);
        CommonFunction.MyLog.setAvailable(true);
        assertEquals(1, ShadowLog.getLogsForTag("MyLogTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("MyLogTest").get(0).msg);
    }
}
