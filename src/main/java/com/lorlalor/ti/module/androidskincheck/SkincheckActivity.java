/*
 * Runs a full-screen camera screen for skin checks inside a Titanium module. It lays out an
 * overlay sized to the display and hosts a CameraView. A photo comes from a tap on the focus
 * image, from the camera button, or from a gallery pick. A successful capture or pick goes to
 * returnPicture, which sends it to AndroidskincheckModule as a "tapNextButton" event with the mode
 * and a brightness value, then finishes. The shared mTakingflg flag blocks overlapping captures
 * and button actions until a capture ends or fails. The "mode" extra chooses the layout and bitmap
 * variants; static bitmaps built in setView are recycled in onDestroy.
 */
package com.lorlalor.ti.module.androidskincheck;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalor.ti.module.androidskincheck.common.CommonFunction;
import com.lorlalor.ti.module.androidskincheck.common.CommonFunction.MyLog;
import com.lorlalor.ti.module.androidskincheck.skincheck.CameraView;

import java.io.File;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.util.TiRHelper;

public class SkincheckActivity extends Activity {

	/** ログタグ */
	private static final String TAG = "SkincheckActivity";
	/** リクエストコード ライブラリから画像** */
	private static final int REQUEST_GALLERY = 0;
	/** リクエストコード スキンチェックプレビュー** */
	private static final int SKINCHECK_PREVIEW = 1;
	/** カメラView ID */
	private static final int VIEWID_CAMERA = 10;

	/** カメラ */
	private Camera mCamera;
	/** カメラView */
	private CameraView mCameraview;
	/** 撮影中判定フラグ */
	private boolean mTakingflg = false;
	/** コンテキスト */
	private Context mContext = null;
	/** フォーカス画像 */
	private ImageView mFocusImage = null;
	/** オーバレイテキスト */
	private TextView mTextOverlay = null;
	/** クローズボタン */
	private ImageButton mImgBtnClose;
	/** 画面幅 */
	int widthPixels = 0;
	/** 画面高さ */
	int heightPixels = 0;
	/** 初回判定フラグ */
	private boolean mIsFirst = true;
	/** ユーザID */
	private String mUserId = "";
	/** ビットマップ*/
	private Bitmap mBitmap = null;
	/** ビットマップオプション */
	private BitmapFactory.Options mBitmapOptions = null;
	/** 撮影写真 */
	public static Bitmap mPicture = null;
	
	public static int mZone = 2;
	/** 背景画像 */
	public static Bitmap mBitmapBack = null;
	/** フォーカス用画像 */
	public static Bitmap mBitmapFocus = null;
	/** スキンチェックボタン */
	public static Bitmap mBitmapSkincheckBtn = null;
	/** スキンチェックアイコン */
	public static Bitmap mBitmapSkincheckIcon = null;
	/** 前画面の種類 */
	private int mode = 1;
	/**
	 * One-shot request flag: takePreviewImage sets it and onPreviewFrame clears it on the next
	 * frame, so only one frame is decoded and saved per request even though the preview callback
	 * stays registered.
	 */
	private boolean mTakingPreview = false;

	/**
	 * 撮影コールバック
	 */
	private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {
		// Turns the captured bytes into a bitmap and passes it to returnPicture. The finally block
		// clears mTakingflg on every exit, including the early returns and caught exceptions, so
		// the capture controls respond again whether or not a picture came out.
		public void onPictureTaken(byte[] data, Camera camera) {
			MyLog.d(TAG, "B02-01 PictureCallback onPictureTaken start");
			try {
				// Stops the blinking focus animation that the touch handler started, now that the
				// shot has arrived.
				mFocusImage.clearAnimation();
				MyLog.d(TAG, "B02-02");
				camera.stopPreview();
				// With no data the preview is restarted, so the user can take another shot on the
				// same screen.
				if (data == null) {
					MyLog.d(TAG, "B02-02 PictureCallback データが取得できませんでした");
					camera.startPreview();
					return;
				}

				MyLog.d(TAG, "B02-03");
				// A null result from resizeImage ends the callback without sending a picture.
				mBitmap = CommonFunction.resizeImage(data);
				if (mBitmap == null) {
					MyLog.d(TAG, "B02-03 エラー");
					mTakingflg = false;
					return;
				}

				MyLog.d(TAG, "B02-04 画像回転");
				// The camera image is always rotated here, unlike the gallery path, which rotates
				// only landscape images.
				mBitmap = CommonFunction.turnImage(mBitmap);

				WindowManager wm = (WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// An image at least as wide as the display skips getAdjustedImageOnScreen and
				// keeps its size.
				if (mBitmap.getWidth() < display.getWidth()) {
					MyLog.d(TAG, "B02-05 PictureCallback 画面幅より画像が小さい場合は画面に合わせてリサイズする");
					mBitmap = CommonFunction.getAdjustedImageOnScreen(mContext, mBitmap);
				}

				MyLog.d(TAG, "B02-06 送信用サイズに変換");
				if (mBitmap == null) {
					MyLog.d(TAG, "B02-06 エラー");
					return;
				}

				MyLog.d(TAG, "B02-07 表示画面へ遷移");
				// returnPicture fires the module event and finishes the activity.
				returnPicture(mBitmap);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				mTakingflg = false;
				MyLog.d(TAG, "B02-08 PictureCallback onPictureTaken end");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MyLog.d(TAG, "A01 onCreate" );
		super.onCreate(savedInstanceState);
		
		Intent intent_ext = this.getIntent();
		// The starting intent must carry extras. A missing "mode" key reads as 0, which selects
		// the default layout and the non-pink resources.
		mode = intent_ext.getExtras().getInt("mode");
		
		try {
			MyLog.d(TAG, "A01 onCreate 02");
			// requestWindowFeature has to come before setContentView, so the title bar is removed
			// before any layout is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow()
					.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// 練習モードから遷移してきた場合
			if (2 == mode || 3 == mode)
				setContentView(getRes("layout.skincheckpractice"));
			else if (4 == mode)
				setContentView(getRes("layout.skincheck_pink"));
			else
				setContentView(getRes("layout.skincheck"));

			// widthPixels and heightPixels must be set before setView, which sizes the header,
			// footer, overlay and camera container from them.
			DisplayMetrics mMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
			
			widthPixels = mMetrics.widthPixels;
			heightPixels = mMetrics.heightPixels;
			MyLog.d(TAG, "A01 onCreate 03");
			MyLog.d(TAG, "A01 xdpi" + String.valueOf(mMetrics.xdpi));
			MyLog.d(TAG, "A01 ydpi" + String.valueOf(mMetrics.ydpi));
			MyLog.d(TAG, "A01 widthPixels" + String.valueOf(mMetrics.widthPixels));
			MyLog.d(TAG, "A01 heightPixels" + String.valueOf(mMetrics.heightPixels));
			MyLog.d(TAG, "A01 density" + String.valueOf(mMetrics.density));
			MyLog.d(TAG, "A01 scaledDensity" + String.valueOf(mMetrics.scaledDensity));
			
			if (savedInstanceState != null) {
				try {
					// A relaunch after onSaveInstanceState carries WAKEUP. onCreate then stops
					// here without building the camera view, and onRestoreInstanceState finishes
					// the activity.
					if (savedInstanceState.getBoolean("WAKEUP", false)) {
						MyLog.d(TAG, "App wake up.");
						return;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			MyLog.d(TAG, "A01 onCreate 04");
			// mContext is used later by the picture callback, failedCamera, changeCameraViewSize
			// and the gallery path.
			mContext = this;

			// These options are reused for every decodeResource call in setView: full size (sample
			// size 1), purgeable, with the density set to the display's density.
			mBitmapOptions = new BitmapFactory.Options();
			mBitmapOptions.inSampleSize = 1;
			mBitmapOptions.inPurgeable = true;
			mBitmapOptions.inDensity = getResources().getDisplayMetrics().densityDpi;
			
			MyLog.d(TAG, "A01 onCreate 05 layout adjust 01");
			// setView must run before the touch listener is attached, because it is what assigns
			// mFocusImage.
			setView();

			LinearLayout containerUpper = (LinearLayout) findViewById(getRes("id.camera"));

			MyLog.d(TAG, "A01 onCreate 06 layout adjust 02");
			// The CameraView receives mPictureCallback, which gets the captured image once
			// takePicture completes.
			mCameraview = new CameraView(SkincheckActivity.this, mCamera,
					mPictureCallback);

			MyLog.d(TAG, "A01 onCreate 07 layout adjust 03");

			mFocusImage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					MyLog.d(TAG, "B01-01 onTouch");
					// Touches are ignored while a capture or gallery pick is running.
					if (mTakingflg) {
						MyLog.d(TAG, "B01 mTakingflg false");
						return false;
					} else {
						// Only ACTION_DOWN starts a capture. The listener returns false in every
						// case.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							MyLog.d(TAG, "B01-02 MotionEvent.ACTION_DOWN");
							mTakingflg = true;
							// setView installs this image with setImageBitmap, so the drawable is
							// a BitmapDrawable. Its size gives the pivot for the scale animation.
							mBitmap = ((BitmapDrawable) mFocusImage.getDrawable())
									.getBitmap();

							// Shrinks the focus image from 1.3x to normal size over 400 ms. The
							// pivot is an absolute pixel point at the bitmap centre, for example
							// (100, 100) for a 200x200 bitmap.
							ScaleAnimation scale = new ScaleAnimation(1.3f, 1f,
									1.3f, 1f, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2 );
							Animation.AnimationListener animationListener = new Animation.AnimationListener() {
								public void onAnimationStart(Animation animation) {
									MyLog.d(TAG, "B01-03 onAnimationStart");
								}

								public void onAnimationRepeat(Animation animation) {
									MyLog.d(TAG, "B01-04 onAnimationRepeat");
								}

								// The picture is taken only when the scale animation ends, about
								// 400 ms after the touch.
								public void onAnimationEnd(Animation animation) {
									MyLog.d(TAG, "B01-05 onAnimationEnd");
									// Fades from full opacity to 0.3 in 50 ms after a 100 ms
									// offset, and restarts indefinitely until cleared.
									AlphaAnimation alpha = new AlphaAnimation(
											1f, 0.3f);
									alpha.setStartOffset(100);
									alpha.setDuration(50);
									alpha.setFillBefore(true);
									alpha.setRepeatMode(AlphaAnimation.RESTART);
									alpha.setRepeatCount(AlphaAnimation.INFINITE);
									MyLog.d(TAG, "B01-06");
									Animation.AnimationListener animationListener = new Animation.AnimationListener() {
										public void onAnimationStart(
												Animation animation) {
											MyLog.d(TAG,
													"B01-06-01 onAnimationStart");
										}

										public void onAnimationRepeat(
												Animation animation) {
											MyLog.d(TAG,
													"B01-06-02 onAnimationRepeat");
											// On each repeat the blinking stops once CameraView
											// reports focus or counts 7 or more autofocus
											// attempts. onPictureTaken also clears it.
											if (mCameraview.m_bIsAutoFocused
													|| mCameraview.m_iAutoFocusCount >= 7) {
												mFocusImage.clearAnimation();
											}
										}

										public void onAnimationEnd(
												Animation animation) {
											MyLog.d(TAG,
													"B01-06-03 onAnimationEnd");
										}
									};
									MyLog.d(TAG, "B01-07");
									alpha.setAnimationListener(animationListener);
									mFocusImage.startAnimation(alpha);
									// The capture starts while the blink runs, so the blinking
									// covers the focus-and-shoot time.
									mCameraview.takePicture();
								}
							};
							scale.setAnimationListener(animationListener);
							scale.setDuration(400);
							mFocusImage.startAnimation(scale);
							MyLog.d(TAG, "B01-09");
						}
						MyLog.d(TAG, "B01-10");
						return false;
					}
				}
			});

			MyLog.d(TAG, "A01 onCreate 08");
			// The camera view gets the fixed id VIEWID_CAMERA before it is added to the container.
			mCameraview.setId(VIEWID_CAMERA);
			containerUpper.addView(mCameraview);
			mTakingflg = false;

		  // 初期はCANCELではなく、空データをセットしておく
		  Intent intent = new Intent();
      Bundle bundle = new Bundle();
      intent.putExtra("URL", "");
      intent.putExtras(bundle);
      // Until onActivityResult replaces it, any finish from this screen, such as close or back,
      // reports RESULT_OK with an empty URL instead of RESULT_CANCELED.
      setResult(RESULT_OK, intent);
			
			
			MyLog.d(TAG, "A01 onCreate 09");
		} catch (Exception e) {
			// Exceptions during setup are only printed, and the activity stays open.
			e.printStackTrace();
		}
		MyLog.d(TAG, "A01 onCreate end" );

	}

	/**
	 * カメラViewのサイズ変更
	 */
	public void changeCameraViewSize(Camera.Size picSize) {
		MyLog.d(TAG, "A02-01 changeCameraViewSize (after C01-16)");

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		MyLog.d(TAG, "A02-02 changeCameraViewSize picSize w = " + picSize.width
				+ " picSize h = " + picSize.height);
		MyLog.d(TAG, "A02-03 changeCameraViewSize display w = "
				+ display.getWidth() + " display h = " + display.getHeight());

		// 幅・高さの宛先比率を算出
		// The preview height is compared with the screen width. A width of 1080 against a height
		// of 720 gives 1.5.
		double rate = ((double) display.getWidth() / (double) picSize.height);
		MyLog.d(TAG, "A02-04 changeCameraViewSize rate = " + rate);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MyLog.d(TAG, "A03 onWindowFocusChanged start");
		// mIsFirst makes this block run once per instance. It only logs.
		if (mIsFirst) {
			MyLog.d(TAG, "A03 01 ");
			MyLog.d(TAG, "A03 02 ");
			MyLog.d(TAG, "A03 03 ");
			mIsFirst = false;
			MyLog.d(TAG, "A03 onWindowFocusChanged finished");
		}
	}

	// 画像選択ダイアログ画面からの戻り処理
	@Override
	  protected void onActivityResult(int requestCode, int resultCode,
	      Intent data) {
	    MyLog.d(TAG, "onActivityResult");

	    // The flag is cleared before the request code is checked. This makes the album and camera
	    // actions usable again whether the picker returned an image, was cancelled or failed.
	    mTakingflg = false;

	    // ギャラリーからの結果
	    if (requestCode == REQUEST_GALLERY) {
	      MyLog.d(TAG, "ギャラリーからの結果");
	      try {
	        String path = "";
	        // Only a data string starting with "content:" takes the normal path; any other scheme
	        // shows the error toast. A cancelled picker gives null data, and the exception that
	        // follows is caught below.
	        int index = data.getDataString().indexOf("content:");

	        // 正常ケース
	        if (index == 0) {
	          Uri uri = data.getData();
	          Cursor cursor = this.getContentResolver().query(uri, new String[] {
	              MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA }, null, null, null);

	          // Only the first row is read. An empty cursor makes getString throw, which the catch
	          // below absorbs.
	          cursor.moveToPosition(0);
	          // The path is read from column 1 of the first row, the DATA column asked for.
	          path = cursor.getString(1);

	          cursor.close();

	          // Here resizeImage is given a file path, while the camera path passes raw bytes.
	          mBitmap = CommonFunction.resizeImage(path);
	              // Landscape images are turned and portrait ones kept; for example, 4000x3000 is
	              // rotated and 3000x4000 is not.
	              if (mBitmap.getWidth() > mBitmap.getHeight()) {
	                mBitmap = CommonFunction.turnImage(mBitmap);
	              }
	              mBitmap = CommonFunction.getAdjustedImageOnScreen(mContext,
	                  mBitmap);
	              // returnPicture sends the event and finishes, just as the camera path does.
	              returnPicture(mBitmap);
	        } else {
	          String err_message = this.getString(getRes("string.msg_skin_error_01"));
	          Toast.makeText(mContext, err_message, Toast.LENGTH_LONG).show();
	        }
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }

	    // スキンチェックプレビューからの戻り
	    else if (requestCode == SKINCHECK_PREVIEW) {
	      MyLog.d(TAG, "スキンチェックプレビューからの結果");
	      // On cancel, the error dialog is shown and the camera screen stays open.
	      if (resultCode == RESULT_CANCELED) {
	        try {
	          // エラーダイアログ
	          CommonFunction.showNontitleAlertDialog(this, null, this.getString(getRes("string.msg_skin_error_01")));
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	      } else {
	        String url = "";
	        String chart_id = "";
	        try {
	        	url = data.getStringExtra("URL");
	        	chart_id = data.getStringExtra("chart_id");
	        	MyLog.d(TAG, "URL = " + url);
	        } catch (Exception e) {
	          e.printStackTrace();
	          return;
	        }

	        // 遷移予定URL
	        if (url.length() != 0) {
	          Intent intent = new Intent();
	          Bundle bundle = new Bundle();
	          intent.putExtra("URL", url);
	          // chart_id is added only when it is non-null and non-empty, but STATUS is always
	          // "SUCCESS".
	          if (chart_id != null && ! "".equals(chart_id))
	            intent.putExtra("chart_id", chart_id);
	          intent.putExtra("STATUS", "SUCCESS");
	          intent.putExtras(bundle);
	          MyLog.d(TAG, "GANTracker: /skin_check/done");

	          setResult(RESULT_OK, intent);
	          try{
	            // Blocks the UI thread for 100 ms before finishing, as returnPicture and
	            // onClick_btn_checkpart also do.
	            Thread.sleep(100);
	          }catch(InterruptedException e){
	          }
	          finish();
	        }
	      }
	    }
	  }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		MyLog.d(TAG, "B04 onSaveInstanceState");
		// onCreate reads this WAKEUP flag to tell a relaunch from a fresh start.
		outState.putBoolean("WAKEUP", true);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		MyLog.d(TAG, "onRestoreInstanceState");
		// Any instance rebuilt from saved state is closed at once instead of showing the camera.
		finish();
	}

	@Override
	protected void onDestroy() {
		MyLog.d(TAG, "onDestroy");
		super.onDestroy();

		// Releases the main layout's views, then recycles every bitmap this class holds and nulls
		// each reference so later checks treat it as gone.
		CommonFunction.cleanupView(findViewById(getRes("id.skincheck_mainlayout")));
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		// The static bitmaps are shared by all instances. After onDestroy, none of them can be
		// used until setView decodes them again.
		if(mBitmapBack != null){
			mBitmapBack.recycle();
			mBitmapBack = null;
		}
		if(mBitmapFocus!= null){
			mBitmapFocus.recycle();
			mBitmapFocus = null;
		}
		if(mBitmapSkincheckBtn != null){
			mBitmapSkincheckBtn.recycle();
			mBitmapSkincheckBtn = null;
		}
		if(mBitmapSkincheckIcon != null){
			mBitmapSkincheckIcon.recycle();
			mBitmapSkincheckIcon = null;
		}
		// mPicture is recycled as well. returnPicture has already passed it to the module before
		// finish, so the module uses it before this point.
		if(mPicture != null){
			mPicture.recycle();
			mPicture = null;
		}

		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MyLog.d(TAG, "onCreateOptionsMenu");
		// Returning false keeps the options menu from being shown.
		return false;
	}


	public void onClick_btn_checkpart(View view) {
		MyLog.d(TAG, "onClick_btn_checkpart");
		// Ignored while a capture or gallery pick is running.
		if (!mTakingflg) {
			// モジュールのオブジェクトを取得
			AndroidskincheckModule module = AndroidskincheckModule.getInstance();
			if (module != null) {

				MyLog.d(TAG, "練習モードのイベントをFire (直接)");

				KrollDict event = new KrollDict();
				// Fires an empty event. If no module instance exists, the screen still closes.
				module.fireEvent("tapPracticeModeButton", event);
			}

			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
			}
			// Finishes with the empty-URL RESULT_OK set in onCreate.
			finish();
		}
	}

	/**
	 * クローズボタンイベント
	 *
	 * @param view
	 */
	public void onClick_btn_skincheck_close(View view) {
		MyLog.d(TAG, "onClick_btn_skincheck_close");
		if (!mTakingflg) {
			// キャンセルするだけなので結果URLは返さない

			// 練習モードから遷移してきた場合は特別処理
			if ( mode == 2 ) {
				if (! this.isAlreadyPractice()) {
					MyLog.d(TAG, "isAlreadyPractice false");
					return;
				}
			}

			finish();
		}
	}

	/**
	 * カメラボタンイベント
	 *
	 * @param view
	 */
	public void onClick_btn_skincheck_camera(View view) {
		MyLog.d(TAG, "onClick_btn_skincheck_camera");
		try {
			if (!mTakingflg) {
				// The flag is set before the shot. It is cleared by onPictureTaken's finally block
				// or by failedCamera. This path has no focus animation.
				mTakingflg = true;
				mCameraview.takePicture();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ライブラリボタンイベント
	 *
	 * @param view
	 */
	public void onClick_btn_skincheck_album(View view) {
		MyLog.d(TAG, "onClick_btn_skincheck_album");
		if (!mTakingflg) {
			// The flag stays set while the picker is open, and onActivityResult clears it.
			mTakingflg = true;

			Intent intent = new Intent();
			// Asks any app that handles ACTION_GET_CONTENT for an image. The answer comes back to
			// onActivityResult with REQUEST_GALLERY.
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(intent, REQUEST_GALLERY);
		}
	}


	/**
	 * キー長押しのイベント処理
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		MyLog.d(TAG, "onKeyLongPress");
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * 画像ファイル保存
	 */
	private void takeScreenShot(){
		MyLog.d(TAG, "takeScreenShot");
		try{
			View mainview = findViewById(getRes("id.skincheck_mainlayout"));
			// Renders the main layout through its drawing cache, so the capture includes the
			// overlay and buttons as they are drawn.
			mainview.setDrawingCacheEnabled( true );
			Bitmap bitmap = Bitmap.createBitmap(mainview.getDrawingCache());

			String savepath = "";
			// Saves to the external storage root when it is mounted, otherwise to the app's files
			// directory. In both cases a "lorlaLor" folder is added.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                savepath = Environment.getExternalStorageDirectory().getPath();
               } else {
                savepath = getFilesDir().getPath();
               }
			savepath = savepath + "/lorlaLor";

			File dir = new File(savepath);
			if (!dir.exists())
			{
				// mkdir creates only this last folder, so its parent must already exist.
				dir.mkdir();
			}

			// The device model is added to the path passed to saveBitmap, which returns the full
			// path of the written file.
			savepath = savepath + "/" + Build.MODEL;

			String filepath = CommonFunction.saveBitmap(bitmap ,savepath , "");

			// Registers the saved file in the media index as image/jpeg, using one timestamp for
			// the added, taken and modified dates.
			ContentValues values = new ContentValues();
			ContentResolver contentResolver = getApplicationContext().getContentResolver();
			long date = System.currentTimeMillis();

			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.ImageColumns.DATA, filepath);
			values.put(Images.ImageColumns.SIZE, new File(filepath).length());
			values.put(Images.ImageColumns.DATE_ADDED, date);
			values.put(Images.ImageColumns.DATE_TAKEN, date);
			values.put(Images.ImageColumns.DATE_MODIFIED, date);
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Toast.makeText(this, "Take a screen shot!", Toast.LENGTH_SHORT ).show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * プレビュー用画像ファイル保存
	 */
	private void takePreviewImage(){
		MyLog.d(TAG, "takePreviewImage");
		// The flag is set before the callback is registered, so the next frame delivered is the
		// one captured.
		mTakingPreview = true;
		mCamera = mCameraview.getCamera();
		mCamera.setPreviewCallback( previewCallback );
	}

	/**
	 * プレビューコールバック
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback(){
		public void onPreviewFrame( byte[] data, Camera camera )
		{
			MyLog.d(TAG, "onPreviewFrame" );
			// Later frames find the flag cleared and do nothing.
			if( mTakingPreview ){
				mTakingPreview = false;
				Camera.Parameters param = camera.getParameters();
				int width = param.getPreviewSize().width;
				int height = param.getPreviewSize().height;

				// One int per pixel, for example 640x480 gives 307200 entries. The array starts as
				// zeros, so a pixel the decoder skips stays transparent black.
				int[] rgb = new int[ width * height ];
				try {
					// The preview is stopped while the frame is converted and saved, and restarted
					// at the end.
					camera.stopPreview();
					Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					decodeYUV420SP( rgb, data, width, height);

					// The stride equals the width, because the rgb array holds rows with no
					// padding.
					bmp.setPixels( rgb, 0, width, 0, 0, width, height );

					bmp = CommonFunction.turnImage(bmp);
					String savepath = "";
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		                savepath = Environment.getExternalStorageDirectory().getPath();
		               } else {
		                savepath = mContext.getFilesDir().getPath();
		               }
					savepath = savepath + "/lorlaLor";

					File dir = new File(savepath);
					if (!dir.exists())
					{
						dir.mkdir();
					}

					savepath = savepath + "/" + Build.MODEL;

					// Save errors are caught here, so the preview still restarts after a failed
					// save.
					try{
						String filepath = CommonFunction.saveBitmap(bmp ,savepath , "");

						ContentValues values = new ContentValues();
						ContentResolver contentResolver = getApplicationContext().getContentResolver();
						long date = System.currentTimeMillis();

						values.put(Images.Media.MIME_TYPE, "image/jpeg");
						values.put(Images.ImageColumns.DATA, filepath);
						values.put(Images.ImageColumns.SIZE, new File(filepath).length());
						values.put(Images.ImageColumns.DATE_ADDED, date);
						values.put(Images.ImageColumns.DATE_TAKEN, date);
						values.put(Images.ImageColumns.DATE_MODIFIED, date);
						contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

						Toast.makeText(mContext, "Take a preview image!", Toast.LENGTH_SHORT ).show();

					}catch(Exception e){
						e.printStackTrace();
						MyLog.d(TAG, "ERR" + e.getMessage());
					}

					camera.startPreview();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		//caller of decodeYUV420SP is onPreviewFrame
	};

		/**
		 * プレビューデコード
		 */
	   	private void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width, int height) {
	    	// Converts a frame with a full-size luma plane followed by an interleaved chroma plane
	    	// into opaque ARGB ints, one per pixel, written in row order.
	    	final int frameSize = width * height;
	    	for (int j = 0, yp = 0; j < height; j++) {
	    	    // Each chroma row is shared by two image rows. For a 640x480 frame, rows 2 and 3
	    	    // both start reading at 307200 + 640 = 307840.
	    	    int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
	    	    for (int i = 0; i < width; i++, yp++) {
	        		try{
	        			// The luma byte is read unsigned and offset by 16, with negative values
	        			// clamped to 0.
	        			int y = (0xff & ((int) yuv420sp[yp])) - 16;
	        			if (y < 0) y = 0;
	        			// Even columns read a new V then U byte pair, and odd columns reuse it, so
	        			// each pair covers two pixels across.
	        			if ((i & 1) == 0) {
	        			    v = (0xff & yuv420sp[uvp++]) - 128;
	        			    u = (0xff & yuv420sp[uvp++]) - 128;
	        			}

	        			// The channel sums are fixed-point values 1024 times larger than 8-bit
	        			// colour.
	        			int y1192 = 1192 * y;
	        			int r = (y1192 + 1634 * v);
	        			int g = (y1192 - 833 * v - 400 * u);
	        			int b = (y1192 + 2066 * u);

	        			// Clamps each channel to 0..262143 (2^18 - 1) so the shifts below keep
	        			// exactly 8 bits.
	        			r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
	        			g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
	        			b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
	        			// Places bits 10 to 17 of each channel into the red, green and blue bytes.
	        			// For example, luma 235 with neutral chroma gives 219 * 1192 = 261048, and
	        			// 261048 >> 10 = 254, so the pixel is 0xFFFEFEFE.
	        			rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
	        		}catch(Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
		    }
		}


	/**
	 * UIのセット
	 */
	private void setView() {
		MyLog.d(TAG, "A01 05 -> setView start");

		mFocusImage = ((ImageView) findViewById(getRes("id.camera_focus")));
		mTextOverlay = ((TextView)findViewById(getRes("id.camera_overlay_text")));
		mImgBtnClose = ((ImageButton) findViewById(getRes("id.btn_close")));

		// Mode 4 uses the pink variants of the background, focus image and button.
		if( 4 == mode )
			mBitmap = BitmapFactory.decodeResource(getResources(), getRes("drawable.camera_background_pink"), mBitmapOptions);
		else
			mBitmap = BitmapFactory.decodeResource(getResources(), getRes("drawable.camera_background"), mBitmapOptions);
		// The scale rate is taken from the background before it is adjusted. It is reused below so
		// the focus image, button and icon keep their proportion to the background.
		double rate = CommonFunction.getRateOfImageOnScreen(this, mBitmap);
		mBitmap = CommonFunction.getAdjustedImageOnScreen(this, mBitmap);
		ImageView mOverlay = ((ImageView) findViewById(getRes("id.camera_overlay")));

		mOverlay.setImageBitmap(mBitmap);
		// An alpha of 220 out of 255 lets the camera preview show faintly through the overlay.
		mOverlay.setAlpha(220);

		// Kept in the static field so onDestroy can recycle it.
		mBitmapBack = mBitmap;

		int w = widthPixels;
		// Height of a 4:3 area at full width. The integer division comes first: 1080 gives 1440,
		// and 1000 gives 333 * 4 = 1332.
		int h = w/ 3 * 4;

		// Half the spare height. For example, a 1080x1920 screen gives (1920 - 1440) / 2 = 240, so
		// reHeight is 200.
		int spaceH = (heightPixels - h) / 2;
		int reHeight = 100;

		if( 200 <= spaceH )
			reHeight = 200;
		else if ( (140 <= spaceH) && (spaceH < 200) )
			reHeight = 180;
		else if ( (100 < spaceH) && (spaceH <140) )
			reHeight = spaceH;

		LinearLayout mLayoutHeader = (LinearLayout) findViewById(getRes("id.layout_header"));
		ViewGroup.LayoutParams params = mLayoutHeader.getLayoutParams();
		// Header and footer heights come from the layout params, that is, the values set in the
		// layout, since nothing has been measured yet.
		int headerHeight = params.height;

		LinearLayout mLayoutFooter  = (LinearLayout) findViewById(getRes("id.layout_footer"));
		params = mLayoutFooter.getLayoutParams();
		// footerHeight is read before the footer may be resized, so overlayHeight below uses the
		// layout's footer height.
		int footerHeight = params.height;

		// On screens with little spare height the footer is resized. For example, 480x800 gives h
		// = 640 and spaceH = 80, so the footer becomes 100 px.
		if( 100 >= spaceH ){
			params.height = reHeight;
			mLayoutFooter.setLayoutParams(params);
		}

		// What is left between header and footer. For example, a 1920 px screen with a 150 px
		// header and a 200 px footer gives 1570.
		int overlayHeight = heightPixels  - headerHeight - footerHeight;

		MyLog.d(TAG, "A01 05 headerHeight = " + headerHeight);
		MyLog.d(TAG, "A01 05 footerHeight = " + footerHeight);
		MyLog.d(TAG, "A01 05 overlayHeight = " + overlayHeight);

		FrameLayout mLayoutOverlay  = (FrameLayout) findViewById(getRes("id.layout_overlay"));
		params = mLayoutOverlay.getLayoutParams();
		// The overlay and the camera container below get the same width and height, so the overlay
		// lies exactly on the preview.
		params.width = widthPixels;
		params.height = overlayHeight;
		mLayoutOverlay.setLayoutParams(params);


		String camera_focus = "drawable.camera_focus";
		if( 4 == mode )
			camera_focus = "drawable.camera_focus_pink";
		mBitmap = BitmapFactory.decodeResource(getResources(), getRes(camera_focus), mBitmapOptions);
		mBitmap = CommonFunction.getAdjustedImageByRate(mBitmap, rate);
		mFocusImage.setImageBitmap(mBitmap);

		mBitmapFocus = mBitmap;

		String skincheck_button = "drawable.skincheck_button";
		if( 4 == mode )
			skincheck_button = "drawable.skincheck_button_pink";
		mBitmap = BitmapFactory.decodeResource(getResources(), getRes(skincheck_button), mBitmapOptions);
		// The button is scaled by rate + 0.05, slightly larger than the other images.
		mBitmapSkincheckBtn = CommonFunction.getAdjustedImageByRate(mBitmap, rate+0.05);

		mBitmap = BitmapFactory.decodeResource(getResources(), getRes("drawable.skincheck_icon"), mBitmapOptions);
		mBitmapSkincheckIcon = CommonFunction.getAdjustedImageByRate(mBitmap, rate);

		// Drops the last temporary decode so mBitmap does not point at a source bitmap. The touch
		// handler assigns it again later.
		mBitmap = null;
		System.gc();

		LinearLayout containerUpper = (LinearLayout) findViewById(getRes("id.camera"));

		params = containerUpper.getLayoutParams();
		params.width = widthPixels;
        // The camera container takes the same size as the overlay, and onCreate adds the
        // CameraView to it.
        params.height = overlayHeight;
        containerUpper.setLayoutParams(params);


		MyLog.d(TAG, "A01 05 -> setView end");
	}


	/**
	 * 撮影した画像をモジュールのイベントで通知して画面を閉じる
	 * 
	 * @param bitmap  撮影した画像
	 */
	private void returnPicture(Bitmap bitmap) {
		try {
			// Stored in the static mPicture, which onDestroy later recycles.
			mPicture = bitmap;
			MyLog.d(TAG, "B05-01 returnPicture start");

			// モジュールのオブジェクトを取得
			AndroidskincheckModule module = AndroidskincheckModule.getInstance();
			if (module != null) {

				MyLog.d(TAG, "B05-02 returnPicture mode = " + Integer.toString(mode));

				// The blob is only logged. The event carries the mode and brightness, not the
				// image.
				TiBlob _skinImage = TiBlob.blobFromImage(mPicture);
				MyLog.d(TAG, "onResult _skinImage = " + _skinImage );

				MyLog.d(TAG, "successCamera start mode = " + mode);

				KrollDict event = new KrollDict();

				// The module works out the brightness from the picture before the event is fired.
				int _brightness = module.setCheckBrightnessResult(mPicture);
				event.put("mode", mode);
				event.put("brightness", _brightness);
				module.fireEvent("tapNextButton", event);

				MyLog.d(TAG, "successCamera end ");
			} else {
				MyLog.d(TAG, "B05-02 returnPicture false ");
			}
			MyLog.d(TAG, "B05-03 returnPicture end");
			mTakingflg = false;

			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
			}

			// The caller gets the result that is already set, which on this path is the empty-URL
			// RESULT_OK from onCreate.
			finish();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写真撮影失敗時のエラー表示
	 */
	public void failedCamera() {
		MyLog.d(TAG, "failedCamera");
		try {
			// mFailedHandler is a field initializer, so it exists before any method runs. It
			// belongs to the thread that created the activity, the UI thread, which lets the toast
			// and preview restart run there.
			mFailedHandler.post(new Runnable() {
				public void run() {
					try {
						String err_message = getString(TiRHelper.getApplicationResource("string.msg_skin_error_02"));
						Toast.makeText(mContext, err_message, Toast.LENGTH_LONG).show();

						// Clears the flag and restarts the preview so another shot can be taken.
						// Exceptions in this runnable are dropped without logging.
						mTakingflg = false;

						mCamera = mCameraview.getCamera();// カメラの停止 & 再起動
						mCamera.stopPreview();
						mCamera.startPreview();
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 撮影失敗時のエラー表示用ハンドラ */
	Handler mFailedHandler = new Handler();

	private int getRes(String id){
		int res = 0;
		try {
			// Looks a resource up by its "type.name" string and returns 0 when the name is not
			// found.
			res = TiRHelper.getApplicationResource(id);
		} catch (TiRHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}

	/*
	 *  dpをpixelに変換
	*/
	private int dpToPixel(float dp)
	{
	    // Truncated pixels are returned: 10 dp at density 2.0 gives 20.
	    int value = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());

	    return value;
	}

	/**
	 * 初回練習完了しているか？
	 *
	 * @return 初回練習完了していればtrue、していなければfalse
	 */
	public boolean isAlreadyPractice() {
	  MyLog.d(TAG, "isAlreadyPractice start");
	  SharedPreferences pref = getSharedPreferences("titanium", MODE_PRIVATE);
	  pref.contains("ALREADY_PRACTICE");
	  // An absent ALREADY_PRACTICE key reads as false, so a fresh install counts as not yet
	  // practised.
	  boolean isAlreadyPractice = pref.getBoolean("ALREADY_PRACTICE", false);
	  MyLog.d(TAG, "isAlreadyPractice " + isAlreadyPractice);
	  return isAlreadyPractice;
	}

}
