/*
 * Writes an uncaught exception's message, stack frames, device fields, app version and heap
 * figures into one text file, and on a later screen offers to send it by HTTP POST or through a
 * mail compose screen. The report path, post URL and mail fields are static fields shared by all
 * members; the setters change them. The MyUncaughtExceptionHandler constructor stores the context
 * that saveStackInFile needs. The mail path passes the file to SendMailActivity through its static
 * mSendFile before starting it. A separate dialog picks a recipient and starts
 * SendImagesByMailActivity to attach files from a folder.
 */
package com.lorlalor.ti.module.androidskincheck.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * ErrorManager class.
 *  <ul>
 *   <li>HttpPOSTでクラッシュ時のスタックトレース情報を飛ばす。</li>
 *   <li>GMailで送信する場合、GMailのアカウントを登録する必要がある。</li>
 *   <li>DialogでHttpとGMailのどちらを選んで飛ばす事も出来る。</li>
 *   <li>記録されるのは、以下の情報です。</li>
 *   <li>・Exceptionの原因名と、スタックトレース</li>
 *   <li>・端末名、OSバージョン、端末モデル名、APKバージョン、メモリ容量(Total,Free,Used,Max)等</li>
 *  </ul>
 */
public class ErrorManager {

    /**
     * Values for howToReport in both showReportDialog overloads; with any other value the OK
     * button only closes the dialog.
     */
    public static final int BY_HTTP = 0;
    public static final int BY_MAIL = 1;

    private static final String TAG = "ErrorManager";

    /***
     * 保存してあるErrorファイルをポストするurl
     */
    private static String POST_URL = "http://";

    /**
     *メールアドレス
     */
    private static String MAIL_ADDRESS = "address";

    /**
     *メールタイトル
     */
    private static String MAIL_SUBJECT = "subject";

    /**
     *メール本文
     */
    private static String MAIL_BODY = "body";

    /**
     *Errorファイル名
     */
    private static String FILE_NAME = "bugreport.txt";

    /**
     *送信先メールアドレス1
     */
    private static String TO_ADDRESS_01 = "reports@mail.example";

    /**
     *送信先メールアドレス2
     */
    private static String TO_ADDRESS_02 = "staff.a@company.example";

    /**
     *送信先メールアドレス3
     */
    private static String TO_ADDRESS_03 = "staff.b@company.example";

    /**
     *送信先メールアドレス4
     */
    private static String TO_ADDRESS_04 = "staff.c@company.example";

    /**
     *送信先メールアドレス5
     */
    private static String TO_ADDRESS_05 = "staff.d@company.example";

    /**
     *Errorファイルのパス
     */
    private static File REPORT_FILEPATH = null;

    /**
     * Set only by the MyUncaughtExceptionHandler constructor, and read by saveStackInFile for the
     * package name and version, so the handler must be built with a context before a crash is
     * written.
     */
    private static Context mContext;

    static {
        // The path is fixed once, when the class loads, on the card's root. After that only
        // setFileName and MyUncaughtExceptionHandler change it; without a card the handler moves
        // the file to the app's files folder, since no context is known here.
        String sd = android.os.Environment.getExternalStorageDirectory().getPath();
        // For a storage root of /mnt/sdcard and the default name, the path becomes
        // /mnt/sdcard/bugreport.txt.
        String filepath = sd + File.separator + FILE_NAME;
        REPORT_FILEPATH = new File(filepath);
    }

    /**
     * Errorファイルのパスを返す。
     * @return Errorファイルのパス
     */
    public static File getReportFilePath() {
        // Returns the card path, or a path in the app's files folder when the handler constructor
        // found no writable card; whether the file exists is not checked here.
        return REPORT_FILEPATH;
    }

    /**
     * デバッグ用（エラー発生用）
     */
    public static void makeUncaughtExceptionForDebug(){

        // Index 1 is past the end of a one-element array, so the next line throws
        // ArrayIndexOutOfBoundsException for the installed handler to record.
        String[] test = new String[1];
        String b = test[1];

    }

    /**
     * デバッグ用（エラー発生用）
     */
    public static void makeNullPo() {
        // Calling equals on the null reference throws NullPointerException, a second way to test
        // the handler.
        String str = null;
        if (str.equals("hoge")) {
        }
    }

    /**
     * Overwrites rather than appends, so only the latest crash is kept. Writes a MESSAGE line, one
     * line per frame as class#method:line (e.g. com.x.Foo#bar:42), then device, model, SDK, app
     * version and memory lines. A FileNotFoundException from opening the file goes to the caller.
     */
    private static void saveStackInFile(Throwable e) throws FileNotFoundException {

        StackTraceElement[] elements = e.getStackTrace();

        File file = REPORT_FILEPATH;

        PrintWriter pw = new PrintWriter(new FileOutputStream(file));

        // One builder serves every frame; setLength(0) in the loop clears it so each printed line
        // holds only its own frame.
        StringBuilder sb = new StringBuilder();

        // When getMessage returns null, string concatenation makes this line read MESSAGE:null.
        String errorMsg = "MESSAGE:" + e.getMessage();
        pw.println(errorMsg);

        // Only the frames of this Throwable are written; the frames of its cause are not.
        for (int i = 0; i < elements.length; i++) {

            StackTraceElement element = elements[i];

            sb.setLength(0);

            sb.append(element.getClassName()).append("#");
            sb.append(element.getMethodName()).append(":");
            sb.append(element.getLineNumber());

            pw.println(sb.toString());
        }

        // 端末名(機種：HT-03A等)
        pw.println("DEVICE:" + android.os.Build.DEVICE);
        // 型番
        pw.println("MODEL:" + android.os.Build.MODEL);
        // SDKバージョン
        pw.println("SDK:" + android.os.Build.VERSION.SDK);

        // APKバージョン
        try {
            // The exception is only printed, so a missing package drops the APP VER line while the
            // rest of the report is still written.
            PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            pw.println("APP VER:" + packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // メモリ
        Runtime runtime = Runtime.getRuntime();
        // Runtime figures are in bytes; dividing by 1024 gives KB, e.g. 16777216 bytes prints as
        // 16384.
        pw.println("TotalMemory[KB] = " + (int)(runtime.totalMemory()/1024));
        pw.println("FreeMemory[KB] = " + (int)(runtime.freeMemory()/1024));
        // Used memory is the total heap minus its free part; both are read again here, so they can
        // differ slightly from the two lines above.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        pw.println("UsedMemory[KB] = " + (int)(usedMemory/1024));
        pw.println("MaxMemory[KB] = " + (int)(runtime.maxMemory()/1024));

        // The PrintWriter buffers its output, so closing it is what flushes the lines to the file
        // before the earlier handler ends the crash.
        pw.close();
    }

    /**
     *POSTするか、GMailで送るかの選択ダイアログを表示する。
     * @param context        コンテキスト
     * @param title          ダイアログのタイトル
     * @param message        メッセージ
     * @param nameOkBtn      PosiveButtonラベル名
     * @param nameCancelBtn  NegativeButtonラベル名
     * @param howToReport    レポート送信方法
     */
    public static final void showReportDialog(final Context context, String title, String message, String nameOkBtn, String nameCancelBtn, final int howToReport){
        // Shows nothing when no report file exists, so calling this on every start prompts only
        // after a recorded crash.
        if (existsReport() == true){
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(title);
            ad.setMessage(message);
            // Cancel deletes the report so the same prompt does not appear again on the next
            // start.
            ad.setNegativeButton(nameCancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if (REPORT_FILEPATH.exists() == true) {
                        REPORT_FILEPATH.delete();
                    }
                }
            });
            ad.setPositiveButton(nameOkBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // For BY_MAIL the file is first stored in SendMailActivity.mSendFile, because
                    // that activity reads the static field in onCreate rather than an intent
                    // extra.
                    if (howToReport == BY_HTTP) {
                        //Request
                        reportByHttp();
                    }else if (howToReport == BY_MAIL) {
                        SendMailActivity.mSendFile = REPORT_FILEPATH;
                        reportByEmail(context);
                    }
                }
            });
            AlertDialog alert = ad.create();
            alert.show();
        }
    }

    /**
     *POSTするか、GMailで送るかの選択ダイアログを表示する。
     * @param context        コンテキスト
     * @param title          ダイアログのタイトル
     * @param message        メッセージ
     * @param nameOkBtn      PosiveButtonラベル名
     * @param nameCancelBtn  NegativeButtonラベル名
     * @param attachFile     メールの添付ファイル
     * @param howToReport    レポート送信方法
     */
    public static final void showReportDialog(final Context context, String title, String message, String nameOkBtn, String nameCancelBtn, final File attachFile, final int howToReport){
        // Unlike the other overload, this one opens the dialog even when no report file exists,
        // and the mail path attaches attachFile instead of the report.
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(title);
        ad.setMessage(message);
        // Cancel deletes the crash report file, not attachFile.
        ad.setNegativeButton(nameCancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (REPORT_FILEPATH.exists() == true) {
                    REPORT_FILEPATH.delete();
                }
            }
        });
        ad.setPositiveButton(nameOkBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (howToReport == BY_HTTP) {
                    //Request
                    reportByHttp();
                }else if (howToReport == BY_MAIL) {
                    SendMailActivity.mSendFile = attachFile;
                    reportByEmail(context);
                }
            }
        });
        AlertDialog alert = ad.create();
        alert.show();
    }

    /**
     *GMailで写真を送信するダイアログを表示する。
     * @param context            コンテキスト
     * @param title             ダイアログのタイトル
     * @param message           メッセージ
     * @param nameOkBtn         PosiveButtonラベル名
     * @param nameCancelBtn     NegativeButtonラベル名
     * @param imageDirPath      イメージフォルダのパス
     */
    public static final void showSendImagesDialog(final Context context, String title, String message, String nameOkBtn, String nameCancelBtn, final String imageDirPath){
        // OK closes this dialog and opens a second one listing the five fixed recipient addresses;
        // Cancel only closes it.
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setNegativeButton(nameCancelBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        ad.setPositiveButton(nameOkBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                //送信先をダイアログで選択
                final String[] item_list = { TO_ADDRESS_01, TO_ADDRESS_02, TO_ADDRESS_03, TO_ADDRESS_04, TO_ADDRESS_05 };

                // This builder shadows the outer ad and makes a new dialog after the first one has
                // been dismissed.
                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setTitle("送信先を選んでください");
                ad.setItems(item_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice overwrites the shared MAIL_ADDRESS, so it stays the recipient
                        // for later report mails too, until setEmailAddress or another choice
                        // replaces it.
                        MAIL_ADDRESS = item_list[which];
                        sendImagesByEmail(context, imageDirPath);
                    }
                });
                ad.show();

            }
        });
        AlertDialog alert = ad.create();
        alert.show();

    }

    /**
     * The POST runs on its own thread because Android does not allow network calls on the main
     * thread. The report is deleted only when the server answers 200; otherwise the file stays for
     * a later attempt.
     */
    private static void reportByHttp(){

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();

                // getFileBody returns an empty string for a null path or a file it cannot open, so
                // the POST then carries an empty report field.
                String post_report = getFileBody(REPORT_FILEPATH);

                nvps.add(new BasicNameValuePair("report", post_report));

                try {
                    HttpPost httpPost = new HttpPost(POST_URL);
                    // Form-encodes the body as report=<text> using UTF-8.
                    httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    // Network failures end in the IOException catch below and leave the file in
                    // place, as a non-200 status does.
                    if (httpclient.execute(httpPost).getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        REPORT_FILEPATH.delete();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private static void reportByEmail(Context context){
        // No extras are added; SendMailActivity takes the file from mSendFile and the address,
        // subject and body from the static fields.
        Intent intent = new Intent(context, SendMailActivity.class);
        context.startActivity(intent);
    }

    private static void sendImagesByEmail(Context context, String imageDirPath){
        // The folder path travels as the DIRPATH extra, which SendImagesByMailActivity reads in
        // onCreate.
        Intent intent = new Intent(context, SendImagesByMailActivity.class);
        intent.putExtra("DIRPATH", imageDirPath);
        context.startActivity(intent);
    }

    /**
     * Reads the file line by line and ends every line with CRLF, so lines a and b give a\r\nb\r\n
     * whatever the original line endings. Null gives an empty string; a read error is printed and
     * the text read before it is returned.
     */
    public static String getFileBody(File file) {
        if (file == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;

            while((line = reader.readLine()) != null) {
                builder.append(line).append("\r\n");
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * The handler writes the report file, then hands the exception to the handler that was in place
     * before, which ends the app. existsReport then sees the file on a later start, so
     * showReportDialog can offer to send it.
     */
    public static class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Read when this object is built, before it can be installed, so it holds the handler in
         * place at that moment; if that is null, uncaughtException only writes the file.
         */
        private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        /**
         * Also stores the context in the shared mContext. When CommonFunction.isEnableWriteSD
         * returns false, the report path moves into the app's private files folder.
         */
        public MyUncaughtExceptionHandler(Context context) {
            mContext = context;
            if (!CommonFunction.isEnableWriteSD()) {
                REPORT_FILEPATH = new File(context.getFilesDir(), FILE_NAME);
            }
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

            try {
                Log.d("tag", "Catch an uncaught exception." + ex.getMessage());

                // A failure to open the file is only printed, so the earlier handler below still
                // gets the exception.
                ErrorManager.saveStackInFile(ex);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // With no earlier handler the method simply returns once the file has been written.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * Error File Name
     * @param filename Errorファイル名
     */
    public static void setFileName(String filename) {

        // Always builds the path on external storage, so calling this after the handler
        // constructor moved the path to the files folder puts it back on the card.
        FILE_NAME = filename;
        String sd = android.os.Environment.getExternalStorageDirectory().getPath();
        String filepath = sd + File.separator + FILE_NAME;
        REPORT_FILEPATH = new File(filepath);
    }

    /**
     * Set POST URL
     * @param url 送信URL
     */
    public static void setPostUrl(String url) {
        // reportByHttp reads this when it runs, so a change applies to the next POST.
        POST_URL = url;
    }

    /**
     * Set MAIL Address
     * @param address メールアドレス
     */
    public static void setEmailAddress(String address){
        // The recipient list in showSendImagesDialog also overwrites this value.
        MAIL_ADDRESS = address;
    }

    /**
     * Set MAIL Subject
     * @param subject 送信タイトル
     */
    public static void setEmailSubject(String subject){
        MAIL_SUBJECT = subject;
    }

    /**
     * Set MAIL Body
     * @param body 送信本文
     */
    public static void setEmailBody(String body){
        MAIL_BODY = body;
    }

    /**
     * Checks whatever REPORT_FILEPATH holds now, so after setFileName or the handler constructor
     * it looks only at the new location.
     */
    public static final boolean existsReport() {
        return REPORT_FILEPATH != null & REPORT_FILEPATH.exists();
    }

    /**
     * Logs the exception's message together with the given filename through CommonFunction.MyLog.
     */
    public static void writeLogSD(Throwable e, String filename) {
        CommonFunction.MyLog.d(TAG, "ERROR:messsage=" + e.getMessage() + ", filename=" + filename);
    }

    /**
     * Logs the given message text in the same form as the overload above.
     */
    public static void writeLogSD(Context context, String message, String filename) {
        CommonFunction.MyLog.d(TAG, "ERROR:messsage=" + message + ", filename=" + filename);
    }

    /**
     * レポートファイルをGMailで送るActivity
     */
    public static class SendMailActivity extends Activity {
        /*
         * 送信するファイル
         */
        public static File mSendFile = null;

        /**
         * Checked in onActivityResult so that only the return from the mail screen started here
         * deletes the report.
         */
        static final int REQUEST_MAIL = 1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must come before any content is set; with setVisible(false)
            // this activity shows nothing and only hands off to the mail app.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setVisible(false);

            // The text is MAIL_BODY, a -- separator line, then the file contents, e.g.
            // body\r\n--\r\nMESSAGE:... . mSendFile must be set before this activity starts, as
            // showReportDialog does.
            String report = MAIL_BODY + "\r\n--\r\n" + getFileBody(mSendFile);

            Uri uri = Uri.parse("file://" + mSendFile.getPath());

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { MAIL_ADDRESS });
            intent.putExtra(Intent.EXTRA_SUBJECT, MAIL_SUBJECT);
            intent.putExtra(Intent.EXTRA_TEXT, report);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("text/plain");

            // Names the Gmail compose screen by package and class, so no app chooser is shown.
            intent.setClassName("com.google.android.gm",
                    "com.google.android.gm.ComposeActivityGmail");
            this.startActivityForResult(intent, REQUEST_MAIL);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // キーボードを出ないようにします.
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Runs for any result code, so the report is deleted whether the mail was sent or
            // discarded; finish then closes this invisible activity.
            if (requestCode == REQUEST_MAIL && REPORT_FILEPATH.exists()) {
                REPORT_FILEPATH.delete();
            }
            finish();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }
    }

    /**
     * イメージファイルをすべてGMailで送るActivity
     */
    public static class SendImagesByMailActivity extends Activity {

        /**
         * A separate request code, matched in onActivityResult below.
         */
        static final int REQUEST_MAIL = 2;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setVisible(false);

            Intent intent = getIntent();
            // Expects the DIRPATH extra that sendImagesByEmail adds and passes the path on
            // unchanged.
            String dirPath = intent.getExtras().getString("DIRPATH");
            sendMail(dirPath);

        }

        private void sendMail(String imageDirPath){
            try {
                Log.d("hogehoge", imageDirPath);

                Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { MAIL_ADDRESS });
                intent.putExtra(Intent.EXTRA_SUBJECT, MAIL_SUBJECT);
                intent.putExtra(Intent.EXTRA_TEXT, MAIL_BODY);
                intent.setType("image/*");

                //フォルダを指定
                File outDir = new File(imageDirPath);
                // listFiles gives null when the path is not a readable directory. The exception
                // that follows is caught below, no mail is started and the activity finishes.
                File[] outFile = outDir.listFiles();

                ArrayList<Uri> uris = new ArrayList<Uri>();

                for (int i = 0 ; i < outFile.length ; i++) {

                    String outFilePath = outFile[i].getPath();

                    // Exact suffix matches only: a.JPG and b.txt pass, while c.Jpg and d.png are
                    // skipped.
                    if (outFilePath.endsWith(".jpg") || outFilePath.endsWith(".jpeg") || outFilePath.endsWith(".JPG") || outFilePath.endsWith(".JPEG") || outFilePath.endsWith(".txt") || outFilePath.endsWith(".TXT") ){
                        uris.add(Uri.parse("file://" + outFilePath));
                    }
                }

                // When nothing matched, the list put here is empty.
                intent.putExtra(Intent.EXTRA_STREAM, uris);

                intent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                startActivityForResult(intent, REQUEST_MAIL);
            }catch( Exception e){
                e.printStackTrace();
                finish();
            }

        }

        /**
         * Once the mail screen returns, finish closes this invisible activity.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // キーボードを出ないようにします.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if (requestCode == REQUEST_MAIL && REPORT_FILEPATH.exists()) {
                REPORT_FILEPATH.delete();
            }
            finish();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
        }

    }

}
