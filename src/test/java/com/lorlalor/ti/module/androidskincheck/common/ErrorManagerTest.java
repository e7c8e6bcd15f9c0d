/*
 * Checks the crash-report flow of ErrorManager: MyUncaughtExceptionHandler writes a report file
 * with CRLF line ends, existsReport and getReportFilePath locate that file, and showReportDialog
 * either deletes it or sends it by HTTP POST or through SendMailActivity. setUp fixes the storage
 * state and the file name before the activity is built, because the report location depends on
 * them, and the file stays in place across the steps of a test until a dialog action removes it. A
 * local HttpServer receives the POST, and a fresh class loader reloads ErrorManager with no card
 * present. A second dialog mails the files of a folder through SendImagesByMailActivity.
 */
package com.lorlalor.ti.module.androidskincheck.common;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorManagerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Mounted storage and a fixed file name are set first because the report path is derived
        // from them; setting the name each time overwrites whatever an earlier test left in
        // ErrorManager's static setting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ErrorManager.setFileName("bugreport.txt");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String writeReport() {
        // Calls the handler directly on the current thread with a fixed IllegalStateException,
        // then returns the report text read back from the file the handler wrote.
        new ErrorManager.MyUncaughtExceptionHandler(activity).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        return ErrorManager.getFileBody(ErrorManager.getReportFilePath());
    }

    /**
     * Clicks a button on the latest dialog, then idles the main looper so the click listener and
     * any work it posts run before the test makes its assertions.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handlerWritesTheReportAndFileBodyJoinsLinesWithCrLf() throws Exception {
        assertFalse(ErrorManager.existsReport());
        // A collecting handler replaces the default one so that forwarding can be observed without
        // ending the test JVM; finally puts the old handler back even if writing the report fails.
        List<Throwable> forwarded = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> forwarded.add(e));
        String report;
        try {
            report = writeReport();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The handler in place before gets the exception, so the app still ends.
        assertEquals("boom", forwarded.get(0).getMessage());
        assertTrue(ErrorManager.existsReport());
        // The report starts with the exception message, then the frame where the exception was
        // created, written as class#method:, followed by the device block with CRLF line ends.
        assertTrue(report.startsWith("MESSAGE:boom\r\n" + getClass().getName() + "#writeReport:"));
        assertTrue(report.contains("\r\nDEVICE:" + Build.DEVICE + "\r\nMODEL:" + Build.MODEL + "\r\nSDK:" + Build.VERSION.SDK + "\r\nAPP VER:4507\r\n"));
        // The report ends with a CRLF line and includes the memory figures.
        assertTrue(report.endsWith("\r\n") && report.contains("\r\nMaxMemory[KB] = "));

        // getFileBody turns each line end into CRLF and adds one after the last line, so a\nb
        // gives a\r\nb\r\n; a null file gives an empty string.
        File file = new File(activity.getFilesDir(), "two.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("a\nb");
        }
        assertEquals("a\r\nb\r\n", ErrorManager.getFileBody(file));
        assertEquals("", ErrorManager.getFileBody(null));
    }

    /** Loads ErrorManager and its handler afresh, so the class is set up under the storage state now in force. */
    private static ClassLoader freshLoader() {
        // Only classes whose names start with ErrorManager's name, meaning the class and its
        // nested classes such as the handler, are defined here from the parent's bytecode. Every
        // other class is delegated, so shared types such as Context stay identical.
        ClassLoader parent = ErrorManager.class.getClassLoader();
        return new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(ErrorManager.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Returning the class already defined avoids a second defineClass for the same
                // name, which would throw a LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) {
                    return loaded;
                }
                // The class file is read as a resource through the parent loader and defined in
                // this loader, so its static fields are set up anew.
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
    }

    @Test
    public void withoutACardTheReportGoesToTheAppFiles() throws Exception {
        // The card is marked removed before the fresh load. The handler is built by reflection
        // from that loader so it uses the reloaded class rather than the one set up with a card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ClassLoader loader = freshLoader();
        Thread.UncaughtExceptionHandler handler = (Thread.UncaughtExceptionHandler) loader
                .loadClass(ErrorManager.class.getName() + "$MyUncaughtExceptionHandler").getConstructor(Context.class).newInstance(activity);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File report = new File(activity.getFilesDir(), "bugreport.txt");
        // The reloaded class gives the app files directory as the report path; the content is read
        // with the normal class because getFileBody only needs the File.
        assertEquals(report, loader.loadClass(ErrorManager.class.getName()).getMethod("getReportFilePath").invoke(null));
        assertTrue(ErrorManager.getFileBody(report).startsWith("MESSAGE:boom\r\n"));
    }

    @Test
    public void reportDialogCancelDeletesAndOkPostsTheReport() throws Exception {
        // When there is no report file, no dialog is shown at all.
        ErrorManager.showReportDialog(activity, "Report", "Send?", "OK", "Cancel", ErrorManager.BY_HTTP);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        writeReport();
        ErrorManager.showReportDialog(activity, "Report", "Send?", "OK", "Cancel", ErrorManager.BY_HTTP);
        // The negative button deletes the report.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ErrorManager.existsReport());

        List<String> posted = new ArrayList<String>();
        // Port 0 lets the system choose a free port; the handler records each request body and
        // answers 200 with no content.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            ErrorManager.setPostUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            String report = writeReport();
            // The seven-argument form is used with a null file. The report is removed only after
            // the POST has run, so the loop checks up to 100 times at 50 ms intervals, five
            // seconds in all.
            ErrorManager.showReportDialog(activity, "Report", "Send?", "OK", "Cancel", null, ErrorManager.BY_HTTP);
            click(AlertDialog.BUTTON_POSITIVE);
            for (int i = 0; i < 100 && ErrorManager.existsReport(); i++) {
                Thread.sleep(50);
            }
            assertFalse(ErrorManager.existsReport());
            // The body is a single form field, report, holding the URL-encoded report; decoding it
            // gives back exactly the text of the file.
            assertEquals(List.of("report=" + java.net.URLEncoder.encode(report, "UTF-8")), posted);
            assertEquals(report, URLDecoder.decode(posted.get(0).substring("report=".length()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void reportByMailSendsTheComposeIntentAndDeletesOnReturn() {
        ErrorManager.setEmailAddress("dev@mail.example");
        ErrorManager.setEmailSubject("Crash");
        ErrorManager.setEmailBody("Hello");
        String report = writeReport();
        ErrorManager.showReportDialog(activity, "Report", "Send?", "OK", "Cancel", ErrorManager.BY_MAIL);
        click(AlertDialog.BUTTON_POSITIVE);
        // In mail mode the positive button starts SendMailActivity, which builds the compose
        // intent once it is set up.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorManager.SendMailActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ErrorManager.SendMailActivity> mail = Robolectric.buildActivity(ErrorManager.SendMailActivity.class, started).setup();
        ShadowActivity.IntentForResult compose = shadowOf(mail.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, compose.intent.getAction());
        // The compose intent names a fixed compose activity component instead of letting the
        // system choose one.
        assertEquals("com.google.android.gm.ComposeActivityGmail", compose.intent.getComponent().getClassName());
        assertArrayEquals(new String[] {"dev@mail.example"}, compose.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Crash", compose.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the configured body, then a -- separator line with CRLF ends, then the
        // report; the report file is also attached as a file Uri.
        assertEquals("Hello\r\n--\r\n" + report, compose.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(ErrorManager.getReportFilePath()), compose.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Coming back from compose deletes the report and finishes the activity, even when the
        // result is RESULT_CANCELED.
        shadowOf(mail.get()).receiveResult(compose.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ErrorManager.existsReport());
        assertTrue(mail.get().isFinishing());

        // The other form attaches the file it is given; writeLogSD writes nothing.
        File attach = new File(activity.getFilesDir(), "attach.txt");
        ErrorManager.writeLogSD(new Exception("x"), attach.getPath());
        assertFalse(attach.exists());
        ErrorManager.showReportDialog(activity, "Report", "Send?", "OK", "Cancel", attach, ErrorManager.BY_MAIL);
        click(AlertDialog.BUTTON_POSITIVE);
        // mSendFile is static, so the file chosen through the dialog can be read straight from the
        // class.
        assertSame(attach, ErrorManager.SendMailActivity.mSendFile);
    }

    @Test
    public void imagesDialogMailsTheFolderPicturesAndNotes() throws Exception {
        File dir = new File(activity.getFilesDir(), "images");
        dir.mkdir();
        // The names mix extensions and letter case, and the result below shows which files are
        // picked.
        for (String name : new String[] {"a.jpg", "b.JPEG", "c.txt", "d.png", "e.Jpg"}) {
            new File(dir, name).createNewFile();
        }
        // The first dialog asks for confirmation; its positive button opens a list, and item 1 of
        // that list starts the mailing activity with the folder path stored under DIRPATH.
        ErrorManager.showSendImagesDialog(activity, "Images", "Send?", "OK", "Cancel", dir.getPath());
        click(AlertDialog.BUTTON_POSITIVE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(dir.getPath(), started.getStringExtra("DIRPATH"));

        ErrorManager.SendImagesByMailActivity mail = Robolectric.buildActivity(ErrorManager.SendImagesByMailActivity.class, started).setup().get();
        // The compose intent carries several streams to a fixed recipient.
        Intent compose = shadowOf(mail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND_MULTIPLE, compose.getAction());
        assertArrayEquals(new String[] {"staff.a@company.example"}, compose.getStringArrayExtra(Intent.EXTRA_EMAIL));
        List<String> sent = new ArrayList<String>();
        for (Object uri : compose.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            sent.add(((Uri) uri).getLastPathSegment());
        }
        // Sorting makes the comparison independent of the order in which the directory is listed.
        // The files sent are a.jpg, b.JPEG and c.txt.
        java.util.Collections.sort(sent);
        assertEquals(List.of("a.jpg", "b.JPEG", "c.txt"), sent);
    }
}
