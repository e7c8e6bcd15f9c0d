/*
 * Titanium module that opens SkincheckActivity and reports its outcome to JavaScript through
 * events. JavaScript sets userid, and optionally token and mode or isfirst, before calling
 * openActivity. openActivity launches the screen for a result from whichever activity is in front.
 * onResult then branches on the STATUS extra. After a successful capture, it wraps the static
 * SkincheckActivity.mPicture in a TiBlob, exposed as skinimage. It also rates the photo's
 * brightness and fires tapNextButton. A help tap fires tapPracticeModeButton, and launch failures
 * fire error.
 */
package com.lorlalor.ti.module.androidskincheck;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.util.Arrays;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBlob;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;

@Kroll.module(name="Androidskincheck", id="com.lorlalor.ti.module.androidskincheck")
public class AndroidskincheckModule extends KrollModule implements TiActivityResultHandler
{
	private static final String TAG = "Skincheck AndroidskincheckModule";
	
	/**
	 * Static handle to the most recently constructed module, returned by getInstance; each
	 * constructor call overwrites it.
	 */
	private static AndroidskincheckModule instance = null; 
	
	private String _token = null;
	private String _userid = null;
	/**
	 * Sent to the screen as the "mode" extra; 0 is the value the isfirst property reads and
	 * writes.
	 */
	private int _mode = 1;
	private TiBlob _skinImage = null;
	/**
	 * Last brightness code, using the same values as setCheckBrightnessResult; it stays -2 until a
	 * successful capture has been checked.
	 */
	private int _brightness = -2;
	private Activity _toBackActivity = null;


	public static AndroidskincheckModule getInstance() {
		return instance;
	}
	
    public AndroidskincheckModule()
    {
        super();
   		instance = this; 
    }

    @Kroll.onAppCreate
    public static void onAppCreate(TiApplication app)
    {
        Log.d(TAG, "inside onAppCreate");
 
    }
    
    @Kroll.getProperty @Kroll.method
    public String getToken() { return _token; }
        
    @Kroll.setProperty @Kroll.method
    public void setToken(String token) { _token = token; }
    
    @Kroll.getProperty @Kroll.method
    public String getUserid() { return _userid; }
        
    @Kroll.setProperty @Kroll.method
    public void setUserid(String userid) { _userid = userid; }

    @Kroll.getProperty @Kroll.method
    public int getMode() { return _mode; }
        
    @Kroll.setProperty @Kroll.method
    public void setMode(int mode) { _mode = mode; }

    @Kroll.getProperty @Kroll.method
    public Boolean getIsfirst() { return (_mode == 0); }
        
    /**
     * The argument is ignored: setting isfirst to either true or false sets mode to 0.
     */
    @Kroll.setProperty @Kroll.method
    public void setIsfirst(Boolean value) { _mode = 0; }

    @Kroll.getProperty @Kroll.method
    public TiBlob getSkinimage() { return _skinImage; }
        
    // Methods
    @Kroll.method
    public void openActivity() {
    	// Without a non-empty userid nothing is launched and no event fires.
    	if( _userid != null && !"".equals(_userid) ) {
    		Log.i(TAG, "openActivity _userid = "+_userid + ", _token set = "+(_token != null) + ", _mode = "+_mode);
    		
    		// The activity in front at each call launches the screen and gets its result.
    		_toBackActivity = this.getTiContext().getTiApp().getCurrentActivity();
    		Log.i(TAG, "_toBackActivity.getLocalClassName() = " + _toBackActivity.getLocalClassName());
    		// That activity must implement TiActivitySupport, or this cast throws
    		// ClassCastException.
    		TiActivitySupport support = (TiActivitySupport) _toBackActivity;
    		Log.i(TAG, "support = " + support);
    		support.getUniqueResultCode();
    		
            Intent intent = new Intent(_toBackActivity, SkincheckActivity.class);
            // If a SkincheckActivity is already in the task, the activities above it are cleared
            // and it is brought forward instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("account_id", _userid);
            intent.putExtra("token", _token);
            intent.putExtra("mode", _mode);
            
            // Fixed request code 1
            support.launchActivityForResult(intent, 1, this);
    	}
    }



	@Override
	public void onResult(Activity activity, int thisRequestCode, int resultCode, Intent intent) {
		// The screen reports its outcome in the STATUS extra and echoes mode back as a string; the
		// request code is not checked, so every result routed here is handled the same way.
		String status = intent.getStringExtra("STATUS"); 
		String mode = intent.getStringExtra("mode"); 
		Log.i(TAG, "onResult Called" + " resultCode = " + Integer.toString(resultCode) + ", thisRequestCode = " + Integer.toString(thisRequestCode) + ", STATUS = " + status + ", mode = " + mode);
		if( "SUCCESS_CAMERA".equals(status) ) {
			// 正常終了時のみ TiBlob をセット
			_skinImage = TiBlob.blobFromImage(SkincheckActivity.mPicture);
			Log.i(TAG, "onResult _skinImage = " + _skinImage);
			successCamera(mode);
		} else if( "TAP_HELP_BUTTON".equals(status) ) {
			KrollDict event = new KrollDict();
			fireEvent("tapPracticeModeButton", event);
		} else if( "CANCEL_CAMERA".equals(status) ) {
		}
	}
	
	private void successCamera(String mode) {
		Log.i(TAG, "successCamera start mode = " + mode);
		KrollDict event = new KrollDict();
		// Analyses the same static picture that was just wrapped, storing the code in _brightness
		// before it goes out with the event.
		_brightness = setCheckBrightnessResult(SkincheckActivity.mPicture);
		event.put("mode", mode);
		event.put("brightness", _brightness);
		// JavaScript receives, for example, {mode: "1", brightness: 0} for a well-lit photo.
		fireEvent("tapNextButton", event);
		Log.i(TAG, "successCamera end ");
	}

	private void openHelp() {
		Log.i(TAG, "openHelp " );
		KrollDict event = new KrollDict();
		fireEvent("tapPracticeModeButton", event);
	}
	private void closeCamera() {
		Log.i(TAG, "closeCamera " );
		KrollDict event = new KrollDict();
		fireEvent("close", event);
	}
	private void cancelCamera() {
		Log.i(TAG, "cancelCamera " );
		KrollDict event = new KrollDict();
		fireEvent("close", event);
	}

	@Override
	public void onError(Activity activity, int requestCode, Exception e) {
		Log.i(TAG, "onError Called");
		KrollDict event = new KrollDict();
		// The exception object itself is passed to JavaScript listeners under "exception".
		event.put("exception", e);
		fireEvent("error", event);
	}	
	
	/**
	 * 明るさチェック・結果取得
	 * 
	 * @param bmp 分析する写真画像
	 * 
	 * @return 明るさチェック結果(-2=エラー、-1=暗すぎ、0=OK、1=明るすぎ)
	 */
	public int setCheckBrightnessResult(Bitmap bmp){
		Log.i(TAG,"D02-01 明るさチェック開始");

		// Overwrites _skinImage from SkincheckActivity.mPicture whatever bmp is, so the stored
		// blob matches that static picture.
		_skinImage = TiBlob.blobFromImage( SkincheckActivity.mPicture );

	    // Stays -2 if anything below throws, since the catch only prints the trace.
	    int mBrightnessResult = -2;
		
		try {
			int pixels[];
			int divide = 8;//何分割して処理をするか
			int color[] = new int[3];
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// 1/8だけ読み込む
			pixels = new int[w * (h / divide)];
			// Reads the top h/8 rows; a bitmap under 8 rows tall gives an empty array, so the
			// indexing below throws and -2 is returned.
			bmp.getPixels(pixels, 0, w, 0, 0, w, (h / divide));
			// Only the first w/2 pixels, the left half of the band's first row, are summed per
			// channel.
			for (int i = 0; i < w / 2; i++) {
				color[0] = color[0] + ((pixels[i] & 0xFF0000) >>> 16);
				color[1] = color[1] + ((pixels[i] & 0xFF00) >>> 8);
				color[2] = color[2] + (pixels[i] & 0xFF);
			}
			// Reuses the buffer for the bottom h/8 rows, again summing only the left half of their
			// first row.
			bmp.getPixels(pixels, 0, w, 0, h - (h / divide), w, (h / divide));
			for (int i = 0; i < w / 2; i++) {
				color[0] = color[0] + ((pixels[i] & 0xFF0000) >>> 16);
				color[1] = color[1] + ((pixels[i] & 0xFF00) >>> 8);
				color[2] = color[2] + (pixels[i] & 0xFF);
			}

			// The two half-rows give w pixels in all, so dividing by w yields each channel's mean;
			// e.g. w=100 with every sampled pixel at R=200, G=150, B=90 gives 200, 150, 90.
			color[0] = color[0] / w;
			color[1] = color[1] / w;
			color[2] = color[2] / w;
			
			// Sorting drops which channel is which; color[2] becomes the largest mean, 200 in that
			// example, which is rated too bright (1).
			Arrays.sort(color);
			
			//一番明るい部分を参照する
			int brightness = color[2];
			Log.i(TAG,"D02-09 RGB=" + color[0] + "," + color[1] + "," + color[2]+ " brightness= " + brightness);
			
			// 明るさから取得結果を判定
			if(brightness <= 80){
				mBrightnessResult = -1;
				Log.i(TAG,"D02-10 setCheckBrightnessResult 暗すぎ");
				
			}else if(brightness >= 180){
				mBrightnessResult = 1;
				Log.i(TAG,"D02-11 setCheckBrightnessResult 明るすぎ");
				
			}else{
				mBrightnessResult = 0;
				Log.i(TAG,"D02-12 setCheckBrightnessResult 明るさOK");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.i(TAG,"D02-13 setCheckBrightnessResult end");
		
	    return mBrightnessResult;
	}

}
