/*
 * Shows a live camera preview on a surface and takes one auto-focused picture on request. When the
 * surface is created, the view opens the camera and picks a preview size by aspect-ratio
 * preference. It then picks a picture size of the same ratio, reports it to the hosting
 * SkincheckActivity and binds the preview to the surface. surfaceChanged sets the orientation and
 * starts the preview, and surfaceDestroyed stops and releases the camera. takePicture starts
 * auto-focus and polls a timer until focus succeeds or times out, then hands the image to the
 * picture callback given at construction; setup and capture failures go to the activity through
 * failedCamera.
 */
package com.lorlalor.ti.module.androidskincheck.skincheck;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorlalor.ti.module.androidskincheck.SkincheckActivity;
import com.lorlalor.ti.module.androidskincheck.common.CommonFunction;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraView extends SurfaceView implements
        SurfaceHolder.Callback {
    private static final String TAG = "Skincheck CameraView";

    /**
     * Replaced in surfaceCreated by a newly opened camera, and set to null in surfaceDestroyed, so
     * getCamera returns null once the surface is gone.
     */
    protected Camera m_camera;
    private SurfaceHolder m_holder;
    private Camera.PictureCallback m_PictureListener;
    /**
     * Starts as the chosen preview size, but surfaceCreated then overwrites it with the chosen
     * picture size, which surfaceChanged passes to setPreviewSize on older platforms.
     */
    public Camera.Size mPreSize;
    private DisplayMetrics mMetrics;
    private SkincheckActivity mParent = null;
    /**
     * Written by the auto-focus callback and by the polling timer task; the task takes the picture
     * once this is true.
     */
    public boolean m_bIsAutoFocused = false;
    /**
     * Counts timer ticks since the shot was requested; reset to zero after each capture attempt.
     */
    public int m_iAutoFocusCount = 0;
    private Timer m_timerTakePicture = null;

    /**
     * Only records whether focus succeeded; the picture itself is taken by the timer task in
     * takePicture.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            CommonFunction.MyLog.d(TAG, "onAutoFocus start");
            m_bIsAutoFocused = success;
        }
    };

    private Camera.ShutterCallback _fnShutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            CommonFunction.MyLog.d(TAG, "onShutter start");
        }
    };

    public CameraView(Context context, Camera camera,
                      Camera.PictureCallback pictureCallback) {
        super(context);
        CommonFunction.MyLog.d(TAG, "A01-06 -> コンストラクタ start");
        // The context must be a SkincheckActivity, since the cast throws otherwise; the activity
        // receives the chosen size and failure reports.
        mParent = (SkincheckActivity) context;
        m_camera = camera;
        m_PictureListener = pictureCallback;
        m_holder = getHolder();
        // Registers this view for the surface lifecycle, so the camera is set up and torn down in
        // the three callbacks below.
        m_holder.addCallback(this);
        m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay()
                .getMetrics(mMetrics);
        CommonFunction.MyLog.d(TAG, "A01-06 -> コンストラクタ end");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        CommonFunction.MyLog.d(TAG, "C01 01 surfaceCreated start");
        try {
            CommonFunction.MyLog.d(TAG, "C01 02 カメラインスタンスの生成");
            m_camera = Camera.open();

            CommonFunction.MyLog.d(TAG, "C01 03 撮影可能なサイズをセット");
            Camera.Parameters parameters = m_camera.getParameters();
            List<Camera.Size> previewSizeList = Reflect.getSupportedPreviewSizes(parameters);
            List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
            Camera.Size picSize = null;
            // Rank of the chosen ratio: 1 is 4:3, 2 is 5:3, 3 is 9:5, 4 is 16:9, and 5 means none
            // found yet; a lower rank wins.
            int previewMode = 5;
            Camera.Size tmpSize = null;
            if (previewSizeList != null) {
                if (previewSizeList.size() > 0) {
                    CommonFunction.MyLog.d(TAG, "C01 04 一旦セット");
                    for (int i = 0; i < previewSizeList.size(); i++) {
                        int w = previewSizeList.get(i).width;
                        int h = previewSizeList.get(i).height;
                        // Reduces the size to its simplest ratio, e.g. 1280x720 has gcd 80 and
                        // gives 16:9, and 800x480 has gcd 160 and gives 5:3.
                        int aspect_w = w / CommonFunction.gcd(w, h);
                        int aspect_h = h / CommonFunction.gcd(w, h);

                        CommonFunction.MyLog.d(TAG, "C01 05 Support Size " + i + " (w,h) = " + w + "," + h);
                        CommonFunction.MyLog.d(TAG, "C01 06 preview ratio " + i + " (w,h) = " + aspect_w + "," + aspect_h);

                        if (aspect_w == 4 && aspect_h == 3) {
                            CommonFunction.MyLog.d(TAG, "C01 07 第1候補の 4:3 に設定");
                            mPreSize = previewSizeList.get(i);
                            previewMode = 1;
                            break;      // 4:3の場合他は無視
                        } else if (aspect_w == 5 && aspect_h == 3 && previewMode > 2) {
                            CommonFunction.MyLog.d(TAG, "C01 08 第2候補の 5:3 に設定");
                            mPreSize = previewSizeList.get(i);
                            previewMode = 2;
                        } else if (aspect_w == 9 && aspect_h == 5 && previewMode > 3) {
                            CommonFunction.MyLog.d(TAG, "C01 09 第3候補の 9:5 に設定");
                            mPreSize = previewSizeList.get(i);
                            previewMode = 3;
                        } else if (aspect_w == 16 && aspect_h == 9 && previewMode > 4) {
                            CommonFunction.MyLog.d(TAG, "C01 10 第4候補の 16:9 に設定");
                            mPreSize = previewSizeList.get(i);
                            previewMode = 4;
                        }
                    }
                    // With none of the four ratios the camera's own preview size is kept.
                    if (previewMode == 5) mPreSize = parameters.getPreviewSize();
                    CommonFunction.MyLog.d(TAG, "C01 11 Preview Size (w,h) = " + mPreSize.width + "," + mPreSize.height);
                    parameters.setPreviewSize(mPreSize.width, mPreSize.height);

                    // Takes the first picture size of the preview's ratio with both sides within
                    // 600..3000, e.g. with preview 4:3 and list [4000x3000, 2048x1536] it skips
                    // 4000x3000 and stops at 2048x1536.
                    for (int i = 0; i < pictureSizeList.size(); i++) {
                        try {
                            picSize = pictureSizeList.get(i);
                            int w = picSize.width;
                            int h = picSize.height;
                            int aspect_w = w / CommonFunction.gcd(w, h);
                            int aspect_h = h / CommonFunction.gcd(w, h);
                            CommonFunction.MyLog.d(TAG, "C01 12 pic size w:" + w + " pic size h:" + h);
                            CommonFunction.MyLog.d(TAG, "C01 13 pic ratio " + i + " (w,h) = " + aspect_w + "," + aspect_h);
                            CommonFunction.MyLog.d(TAG, "C01 14 プレビューの画面比率に合わせて撮影画像サイズのアスペクト比を決める");
                            if ((aspect_w == 4 && aspect_h == 3 && previewMode == 1)
                                    || (aspect_w == 5 && aspect_h == 3 && previewMode == 2)
                                    || (aspect_w == 9 && aspect_h == 5 && previewMode == 3)
                                    || (aspect_w == 16 && aspect_h == 9 && previewMode == 4)) {
                                tmpSize = picSize;
                                if (600 <= picSize.width && 600 <= picSize.height
                                        && 3000 >= picSize.width && 3000 >= picSize.height) {
                                    CommonFunction.MyLog.d(TAG, "C01 15 規定サイズ内ならサイズ決定");
                                    break; // サイズ決定
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Without a break, picSize ends as the list's last entry, so it falls back to
                    // the last size of the matching ratio; with no matching ratio the last entry
                    // of the list is used as is.
                    if (tmpSize != null)
                        if (!tmpSize.equals(picSize)) picSize = tmpSize;

                    // With an empty picture size list picSize is still null here, and the
                    // exception goes to the outer catch and failedCamera.
                    parameters.setPictureSize(picSize.width, picSize.height);
                    CommonFunction.MyLog.d(TAG, "C01 16 カメラ設定");
                    m_camera.setParameters(parameters);

                    // カメラサイズを取得してViewに適用
                    CommonFunction.MyLog.d(TAG, "C01 17 カメラViewサイズ変更");
                    // Lets the activity size this view from the chosen picture size.
                    mParent.changeCameraViewSize(picSize);
                    mPreSize = picSize;
                }
            }

            CommonFunction.MyLog.d(TAG, "C01 18 プレビュー設定");
            // Only binds the surface; the preview starts in surfaceChanged, which follows
            // creation.
            m_camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
            // The screen shows the error, and its buttons stay usable.
            mParent.failedCamera();
        }

        CommonFunction.MyLog.d(TAG, "C01 19 surfaceCreated end");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        CommonFunction.MyLog.d(TAG, "C02-01 surfaceChanged start");

        try {
            // The preview is stopped before changing orientation and restarted at the end, because
            // orientation and preview size are changed while it is stopped.
            m_camera.stopPreview();
            boolean isPortrait = is_portrait();
            // setDisplayOrientation exists only from API level 8 (FROYO), so earlier platforms get
            // a string "orientation" parameter instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                CommonFunction.MyLog.d(TAG, "C02-02 2.1 and before");
                Camera.Parameters parameters = m_camera.getParameters();
                if (isPortrait) {
                    // 縦
                    parameters.set("orientation", "portrait");
                } else {
                    // 横
                    parameters.set("orientation", "landscape");
                }
                parameters.setPreviewSize(mPreSize.width, mPreSize.height);
                m_camera.setParameters(parameters);
            } else {
                CommonFunction.MyLog.d(TAG, "C02-03 2.2 and later");
                if (isPortrait) {
                    // 縦
                    m_camera.setDisplayOrientation(90);
                } else {
                    // 横
                    m_camera.setDisplayOrientation(0);
                }
            }
            CommonFunction.MyLog.d(TAG, "C02-04 プレビュー設定");
            m_camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonFunction.MyLog.d(TAG, "C02-05 surfaceChanged end");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        CommonFunction.MyLog.d(TAG, "surfaceDestroyed start");
        if (m_camera != null) {
            // Guarded by the null check, so a second call or a camera that failed to open does
            // nothing.
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
            CommonFunction.MyLog.d(TAG, "surfaceDestroyed end");
        }
    }

    public void takePicture() {
        CommonFunction.MyLog.d(TAG, "C03-01 takePicture start");

        // Made lazily, because a cancelled Timer cannot schedule again and is dropped after each
        // capture.
        if (m_timerTakePicture == null)
            m_timerTakePicture = new Timer();

        CommonFunction.MyLog.d(TAG, "C03-02 takePicture AutoFocus 開始");
        // A failed focus leaves m_bIsAutoFocused false, so the shot then waits for the timeout.
        // Without a camera the shot fails, and failedCamera shows the error.
        if (m_camera != null) m_camera.autoFocus(autoFocusCallback);
        CommonFunction.MyLog.d(TAG, "C03-03 takePicture AutoFocus 監視タイマー起動");

        // Polls every 200 ms from 200 ms onward on the timer's own thread; the 10th tick, about
        // 2000 ms after the request, forces the shot even without focus.
        m_timerTakePicture.schedule(new TimerTask() {
            public void run() {
                CommonFunction.MyLog.d(TAG, "C04-01 TimerTask run start");

                m_iAutoFocusCount++;
                CommonFunction.MyLog.d(TAG, "C04-02 TimerTask m_bIsAutoFocused:" + m_bIsAutoFocused + " m_iAutoFocusCount:" + m_iAutoFocusCount);
                if (m_iAutoFocusCount >= 10) {
                    m_bIsAutoFocused = true;
                    CommonFunction.MyLog.d(TAG, "C04 TimerTask timeout");
                }

                if (m_bIsAutoFocused) {
                    boolean isFailed = false;
                    try {
                        CommonFunction.MyLog.d(TAG, "C04-04 TimerTask 撮影処理");
                        m_camera.takePicture(_fnShutterCallback, null, m_PictureListener);
                    } catch (Exception e) {
                        CommonFunction.MyLog.d(TAG, "Exception: " + e.getMessage());
                        e.printStackTrace();
                        isFailed = true;
                    }

                    CommonFunction.MyLog.d(TAG, "C04-05 TimerTask");
                    if (m_timerTakePicture != null) {
                        // Stops further ticks so the picture is taken only once per request; the
                        // next takePicture builds a new timer.
                        m_timerTakePicture.cancel();
                        m_timerTakePicture = null;
                    }

                    // Cleared so the next request waits for a fresh focus result and a full
                    // timeout.
                    m_bIsAutoFocused = false;
                    m_iAutoFocusCount = 0;

                    if (isFailed) {
                        mParent.failedCamera();
                        CommonFunction.MyLog.d(TAG, "C04-06 TimerTask  failedCamera()");
                    }
                } else {
                    CommonFunction.MyLog.d(TAG, "C04-03 AutoFocus中");
                }

                CommonFunction.MyLog.d(TAG, "C04 takePicture run end");
            }
        }, 200, 200);
        CommonFunction.MyLog.d(TAG, "C03 takePicture end");
    }

    /**
     * Only ORIENTATION_PORTRAIT counts as portrait; any other configuration value is treated as
     * landscape.
     */
    private boolean is_portrait() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) { //縦向き
            return true;
        }
        return false;
    }

    public Camera getCamera() {
        return m_camera;
    }
}
