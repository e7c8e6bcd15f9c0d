/*
 * Static Android helpers that decode, shrink, rotate, round the corners of, rescale and save
 * bitmaps, alongside logging, dialog, storage, device-report and directory utilities. The two
 * resizeImage overloads work in two phases. First they decode only the image bounds, raising the
 * sample size until both sides fall under a limit that depends on the heap ceiling. Then they
 * decode the pixels at that sample size and retry with a larger one on OutOfMemoryError. The
 * screen-fitting methods derive a scale factor from the default display or DisplayMetrics and hand
 * it to Bitmap.createScaledBitmap. The MyLog switch is the only mutable shared state, and most
 * bitmap helpers print exceptions and return null, or 0 for the rate, so callers must check
 * results.
 */
package com.lorlalor.ti.module.androidskincheck.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

/**<PRE>
 * CommonFunction
 *  共通関数クラス
 * </PRE>
 */
public class CommonFunction {
	
	/** 画像最大サイズ */
	public static final int SIZE_MAX = 2000;
	/** 画像最小サイズ */
	public static final int SIZE_MIN = 500;
	/** 画像サイズ(横) */
	public static final int SIZE_W		= 720;
	/** 画像サイズ(縦) */
	public static final int SIZE_H		= 960;
	/** リトライ最大回数 */
    public static final int RETRY_MAX = 10;
	

    /** デバッグ用ログ保持 */
    public static class MyLog {

		/** ログ保持使用区分 */
		private static boolean isAvailable = true;
		
		/**
		 * ログ保持使用区分設定
		 * 
		 * @param isAvailable ログ出力使用区分(true : 使用可, false : 使用不可)
		 */
		public static void setAvailable( boolean isAvailable ) {
		    // The flag is static, so this switches the two-argument log methods on or off for
		    // every caller in the process; the overloads taking a show flag never read it.
		    MyLog.isAvailable = isAvailable;
		}
	    
		/**
		 * デバッグログ
		 * 
		 * @param tag タグ
		 * @param msg 出力文字列
		 */
		public static void d( String tag, String msg ) {
		    // The catch keeps a failing log call from throwing into the image code that called it;
		    // nothing is printed when isAvailable is false.
		    try {
			if( isAvailable ) Log.d( tag, msg );
		    } catch(Exception e) {}
		}
	    
		/**
		 * デバッグログ
		 * 
		 * @param tag 	タグ
		 * @param msg 	出力文字列
		 * @param show	表示区分(true:表示, false:非表示)
		 */
		public static void d( String tag, String msg, boolean show ) {
		    // Output here depends on show alone, so these overloads still log after
		    // setAvailable(false).
		    if( show ) {
		    	try {
		    		Log.d( tag, msg );
		    	} catch(Exception e) {}
		    }
		}
	    
		/**
		 * 冗長ログ
		 * 
		 * @param tag タグ
		 * @param msg 出力文字列
		 */
		public static void v( String tag, String msg ) {
		    try {
			if( isAvailable ) Log.v( tag, msg );
		    } catch(Exception e) {}
		}
	    
		/**
		 * 冗長ログ
		 * 
		 * @param tag 	タグ
		 * @param msg 	出力文字列
		 * @param show	表示区分(true:表示, false:非表示)
		 */
		public static void v( String tag, String msg, boolean show ) {
		    if( show ) {
		    	try {
		    		Log.v( tag, msg );
		    	} catch(Exception e) {}
		    }
		}
	    
		/**
		 * エラーログ
		 * 
		 * @param tag タグ
		 * @param msg 出力文字列
		 */
		public static void e( String tag, String msg ) {
		    try {
			if( isAvailable ) Log.e( tag, msg );
		    } catch(Exception e) {}
		}
	    
		/**
		 * エラーログ
		 * 
		 * @param tag 	タグ
		 * @param msg 	出力文字列
		 * @param show	表示区分(true:表示, false:非表示)
		 */
		public static void e( String tag, String msg, boolean show ) {
		    if( show ) {
		    	try {
		    		Log.e( tag, msg );
		    	} catch(Exception e) {}
		    }
		}
	    
		/**
		 * 警告ログ
		 * 
		 * @param tag タグ
		 * @param msg 出力文字列
		 */
		public static void w( String tag, String msg ) {
		    try {
			if( isAvailable ) Log.w( tag, msg );
		    } catch(Exception e) {}
		}
	    
		/**
		 * 警告ログ
		 *  
		 * @param tag 	タグ
		 * @param msg 	出力文字列
		 * @param show	表示区分(true:表示, false:非表示)
		 */
		public static void w( String tag, String msg, boolean show ) {
		    if( show ) {
		    	try {
		    		Log.w( tag, msg );
		    	} catch(Exception e) {}
		    }
		}
	    
		/**
		 * 情報ログ
		 * 
		 * @param tag タグ
		 * @param msg 出力文字列
		 */
		public static void i( String tag, String msg ) {
		    try {
			if( isAvailable ) Log.i( tag, msg );
		    } catch(Exception e) {}
		}
	    
		/**
		 * 情報ログ
		 * 
		 * @param tag 	タグ
		 * @param msg 	出力文字列
		 * @param show	表示区分(true:表示, false:非表示)
		 */
		public static void i( String tag, String msg, boolean show ) {
		    if( show ) {
		    	try {
		    		Log.i( tag, msg );
		    	} catch(Exception e) {}
		    }
		}
    }
    
	
	
	/**
	 * 画像のサイズを変更(バイト配列版)
	 * （最大指定のサイズ以下に縮小する）
	 * @param data 対象画像データ
	 * @return 変換後Bitmap
	 * @throws Exception
	 */
    public static Bitmap resizeImage( byte[] data ) throws Exception {
    	
    	// Logged through the two-argument overload, so this line is silenced when MyLog is
    	// disabled.
    	MyLog.d( "Skincheck CommonFunction", "resizeImage start" );
    	
		// maxSize starts at SIZE_MAX (2000) and can be lowered in 500-pixel steps by the heap
		// checks below.
		int maxSize = SIZE_MAX;
		int retryCount = 0;
		int retryMax = RETRY_MAX;
		int scale = 1;
		
        //端末のメモリ空き容量に応じて画像リサイズ制限をかける ----- Start -----
        Runtime rt = Runtime.getRuntime();
        // The three tests are independent and cumulative, using the heap ceiling in KB. Example: a
        // 24 MB ceiling passes the 40 MB and 30 MB tests but not the 20 MB one, so maxSize = 2000
        // - 500 - 500 = 1000; below 20 MB it ends at 500.
        if( (rt.maxMemory()/1024) < 40 * 1024 ) { //端末メモリMAXが「空き40MB」以下ＣＨＥＣＫ。
        	maxSize -= 500;
        }
        if( (rt.maxMemory()/1024) < 30 * 1024 ) { //端末メモリMAXが「空き30MB」以下ＣＨＥＣＫ。
        	maxSize -= 500;
        }
        if( (rt.maxMemory()/1024) < 20 * 1024 ) { //端末メモリMAXが「空き20MB」以下ＣＨＥＣＫ。
        	maxSize -= 500;
        }
        //端末のメモリ空き容量に応じて画像リサイズ制限をかける ----- End -----
		
		BitmapFactory.Options optionsOrg = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and allocates
		// no pixels, so the sizing loop below stays cheap.
		optionsOrg.inJustDecodeBounds = true;
		Bitmap img = null;
		
		//サイズがmaxSize未満になるまで縮小率を上げてループさせる
		while( retryCount < retryMax ) {
			
			try{
				
				optionsOrg.inSampleSize = scale;
				// outWidth and outHeight reflect the current inSampleSize, so each pass reports a
				// smaller size. Example: a 3000x2000 image with maxSize 2000 reports 3000 at scale
				// 1, so scale becomes 2, and the next pass reports about 1500x1000, which ends the
				// loop.
				img = BitmapFactory.decodeByteArray( data, 0, data.length, optionsOrg );
				
				//画像の横縦どちらかが、SIZE_MAX以上の場合は縮小処理を行う
		        int orgW = optionsOrg.outWidth;
		        int orgH = optionsOrg.outHeight;
				// A side equal to maxSize also counts as too large. After RETRY_MAX (10) passes
				// the loop stops at whatever scale it reached, even if the size still exceeds the
				// limit.
				if(  orgW >= maxSize || orgH >= maxSize ) {
					scale = scale + 1;
					retryCount = retryCount + 1;
					img = null;
					continue;
				}
				
			} catch( OutOfMemoryError out ) {
				// On this path neither scale nor retryCount changes, so the same bounds decode is
				// attempted again after the memory figures are logged and a collection is
				// requested.
				checkMemory();
				System.gc(); // ガベージコレクションを実行する
				out.printStackTrace();
				continue;
			}
			// Reached only once both sides are below maxSize; scale keeps the value that satisfied
			// the limit.
			break;
		}
		
		//JPEG読み込み結果取得
		optionsOrg.inJustDecodeBounds = false;
		
		//sdcardの場合はoptionsOrg.inJustDecodeBounds = false;の読み込み直後だとエラーになるのでループでリトライさせる処理を入れた
		//画像に対して処理を行う
		retryCount = 0;
		// The pixel decode gets at most two attempts, and each OutOfMemoryError raises scale by
		// one for the next attempt.
		retryMax = 2;
		
		//現在ループで、2回処理してみる(img == null || という条件だと無限ループになることがあり危険)
		while( retryCount < retryMax ) {
			
			try {
				
				optionsOrg.inSampleSize = scale;
				// With inJustDecodeBounds now false, this call allocates the full bitmap at the
				// chosen sample size; a successful decode leaves the loop at once.
				img = BitmapFactory.decodeByteArray( data, 0, data.length, optionsOrg );
				MyLog.d( "tag", "Re Size(w,h) = " + img.getWidth() + "," + img.getHeight() );
				MyLog.d( "tag", "scale = " + scale );
				break;
				
			} catch ( OutOfMemoryError out ) {
				System.gc(); // ガベージコレクションを実行する
				out.printStackTrace();
				img = null;
				scale = scale + 1;
				retryCount = retryCount + 1;
				
				//画像の横縦どちらもSIZE_MIN以上の場合は縮小処理を続ける
		        int orgW = optionsOrg.outWidth;
		        int orgH = optionsOrg.outHeight;
				// A further attempt is made only when both reported sides are at least SIZE_MIN
				// (500); a smaller side ends the loop with img still null.
				if(  orgW >= SIZE_MIN && orgH >= SIZE_MIN ) {
					//処理なし
				}
				else{
					break;
				}
	        }
			
		}
		
        MyLog.d( "Skincheck CommonFunction", "resizeImage end" );
		
		// Null when both pixel attempts ran out of memory or the SIZE_MIN check ended the loop
		// early.
		return img;

    }
	
	
	/**
	 * 画像のサイズを変更
	 * （最大指定のサイズ以下に縮小する）
	 * 
	 * @param path 対象画像有効パス
	 * @return 変換後Bitmap
	 * @throws Exception
	 */
	public static Bitmap resizeImage( String path ) throws Exception {
		
		// Same two-phase sizing as the byte-array overload, but each pass rereads the file at
		// path. Unlike that overload, this one does not log memory figures in the bounds phase and
		// does not request garbage collection in the pixel phase.
		int maxSize = SIZE_MAX;
		int retryCount = 0;
		int retryMax = RETRY_MAX;
		int scale = 1;
		
        //端末のメモリ空き容量に応じて画像リサイズ制限をかける ----- Start -----
        Runtime rt = Runtime.getRuntime();
        if( (rt.maxMemory()/1024) < 40 * 1024 ) { //端末メモリMAXが「空き40MB」以下ＣＨＥＣＫ。
        	maxSize -= 500;
        }
        if( (rt.maxMemory()/1024) < 30 * 1024 ) { //端末メモリMAXが「空き30MB」以下ＣＨＥＣＫ。
        	maxSize -= 500;
        }
        if( (rt.maxMemory()/1024) < 20 * 1024 ) { //端末メモリMAXが「空き20MB」以下ＣＨＥＣＫ。
        	maxSize -= 500;
        }
        //端末のメモリ空き容量に応じて画像リサイズ制限をかける ----- End -----
		
		BitmapFactory.Options optionsOrg = new BitmapFactory.Options();
		optionsOrg.inJustDecodeBounds = true;
		Bitmap img = null;
		
		//サイズがmaxSize未満になるまで縮小率を上げてループさせる
		while( retryCount < retryMax ) {
			
			try{
				
				optionsOrg.inSampleSize = scale;
				// decodeFile opens the file again on every pass, so the path must stay readable
				// through both loops.
				img = BitmapFactory.decodeFile(path, optionsOrg);
				
				//画像の横縦どちらかが、SIZE_MAX以上の場合は縮小処理を行う
		        int orgW = optionsOrg.outWidth;
		        int orgH = optionsOrg.outHeight;
				if(  orgW >= maxSize || orgH >= maxSize ) {
					scale = scale + 1;
					retryCount = retryCount + 1;
					img = null;
					continue;
				}
				
			} catch( OutOfMemoryError out ) {
				System.gc(); // ガベージコレクションを実行する
				out.printStackTrace();
				continue;
			}
			break;
		}
		
		//JPEG読み込み結果取得
		optionsOrg.inJustDecodeBounds = false;
		
		//sdcardの場合はoptionsOrg.inJustDecodeBounds = false;の読み込み直後だとエラーになるのでループでリトライさせる処理を入れた
		//画像に対して処理を行う
		retryCount = 0;
		retryMax = 2;
		
		//現在ループで、2回処理してみる(img == null || という条件だと無限ループになることがあり危険)
		while( retryCount < retryMax ) {
			
			try {
				
				optionsOrg.inSampleSize = scale;
				img = BitmapFactory.decodeFile(path, optionsOrg);
				MyLog.d( "tag", "Re Size(w,h) = " + img.getWidth() + "," + img.getHeight() );
				break;
				
			} catch ( OutOfMemoryError out ) {	
				out.printStackTrace();
				img = null;
				scale = scale + 1;
				retryCount = retryCount + 1;
				
				//画像の横縦どちらもSIZE_MIN以上の場合は縮小処理を続ける
		        int orgW = optionsOrg.outWidth;
		        int orgH = optionsOrg.outHeight;
				// As in the byte-array overload, a further attempt happens only while both sides
				// are at least 500 pixels.
				if(  orgW >= SIZE_MIN && orgH >= SIZE_MIN ) {
					//処理なし
				}
				else{
					break;
				}
	        }
			
		}
		
		return img;
	}
	

    
    /**
     * 画像回転
     * 
     * @param image 回転対象画像
     * @return Bitmap 回転後画像データ
     * @throws Exception
     * 
     */
    public static Bitmap turnImage( Bitmap image ) throws Exception
    {
        MyLog.d( "Skincheck CommonFunction", "turnImage start" );
		
        Bitmap res =null;
        //90度回転
        Matrix matrix = new Matrix();
        // createBitmap with a 90-degree rotation returns the transformed bounds, so a w x h source
        // yields an h x w bitmap.
        matrix.postRotate( 90 );
        
        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();
        
        float rate = 1.0f;
        
        //回転実施(回転時にメモリ不足が頻繁に関知されるのでループで回す)
        for( int i = 0; i < 3 ; i++ ){
        
        	try {
        		// The whole source rectangle is transformed with filtering off; a successful
        		// attempt leaves the loop immediately.
        		res = Bitmap.createBitmap( image , 0 , 0 , imgWidth , imgHeight , matrix , false );
        		break;
        	} catch ( OutOfMemoryError ex ) {
        		System.gc();
        		ex.printStackTrace();
        		// Each retry rebuilds the matrix with a smaller uniform scale before rotating:
        		// 0.67 on the second attempt and 0.34 on the third. The output can therefore be
        		// smaller than the source, and res stays null if all three attempts fail.
        		rate = rate - 0.33f;
        		matrix = new Matrix();
                matrix.setScale(rate, rate);
        		matrix.postRotate( 90 );
        	}
        }
        
        MyLog.d( "Skincheck CommonFunction", "turnImage start" );
        
        return res;
    }
	
	
	
	/**
	 * 丸角角を設定する
	 * 
	 * @param old 対象Drawable
	 * @return 設定後Drawable
	 */
	public static Drawable makeRoundSquareImage( Drawable old ) {
		
		// インスタンス
		Drawable result = null;
		
		// A drawable that is not a BitmapDrawable throws ClassCastException, which the catch below
		// turns into a null result.
		try {
			// 画像処理
			BitmapDrawable dr = (BitmapDrawable)old;
			// Bitmap
			Bitmap image = dr.getBitmap();
			// 画像サイズ取得
			int w = image.getWidth();
			int h = image.getHeight();
			// マスクBitmap
			Bitmap mask = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			// Canvas
			Canvas c1 = new Canvas( mask );
			// 矩形領域
			RectF rect = new RectF( 0, 0, w, h );
			// Paint
			Paint p = new Paint( Paint.ANTI_ALIAS_FLAG );
			// マスク領域描画
			float rx = 10f;
			float ry = 10f;
			// The default Paint is opaque black, so this leaves an opaque rounded rectangle with
			// 10-pixel corner radii on a transparent mask; only the corners stay transparent.
			c1.drawRoundRect( rect, rx, ry, p );
			// 結果Bitmap
			Bitmap newIt = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			// Canvas
			Canvas c2 = new Canvas( newIt );
			// マスク領域を設定
			Paint p2 = new Paint();
			// The mask must be drawn before the image. SRC_IN keeps source pixels only where the
			// destination already has alpha, so drawing the image second cuts it to the mask's
			// rounded shape.
			c2.drawBitmap( mask, 0, 0, p2 );
			// 合成モード
			p2.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			// 矩形指定
			Rect srcRect = new Rect( 0, 0, w, h );
			Rect dstRect = new Rect( 0, 0, w, h );
			// 描画
			c2.drawBitmap( image, srcRect, dstRect, p2 );

			// result is assigned only after every drawing step succeeds, so any Exception or
			// OutOfMemoryError leaves it null.
			result = new BitmapDrawable( newIt );

		} catch( Exception e ) {
			e.printStackTrace();
		} catch( OutOfMemoryError e ) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 丸角角を設定する
	 * 
	 * @param old 対象Bitmap
	 * @return 設定後Bitmap
	 */
	public static Bitmap makeRoundSquareImage( Bitmap old ) {
		
		// インスタンス
		Bitmap result = null;
		
		// Same masking as the Drawable overload, applied to the bitmap directly. The source is
		// only read, and a new ARGB_8888 bitmap of the same size is returned.
		try {
			// 画像処理
			Bitmap image = old;
			// 画像サイズ取得
			int w = image.getWidth();
			int h = image.getHeight();
			// マスクBitmap
			Bitmap mask = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			// Canvas
			Canvas c1 = new Canvas( mask );
			// 矩形領域
			RectF rect = new RectF( 0, 0, w, h );
			// Paint
			Paint p = new Paint( Paint.ANTI_ALIAS_FLAG );
			// マスク領域描画
			float rx = 10f;
			float ry = 10f;
			c1.drawRoundRect( rect, rx, ry, p );
			// 結果Bitmap
			Bitmap newIt = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
			// Canvas
			Canvas c2 = new Canvas( newIt );
			// マスク領域を設定
			Paint p2 = new Paint();
			c2.drawBitmap( mask, 0, 0, p2 );
			// 合成モード
			p2.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
			// 矩形指定
			Rect srcRect = new Rect( 0, 0, w, h );
			Rect dstRect = new Rect( 0, 0, w, h );
			// 描画
			c2.drawBitmap( image, srcRect, dstRect, p2 );

			result = newIt;

		} catch( Exception e ) {
			e.printStackTrace();
		} catch( OutOfMemoryError e ) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * アラートダイアログ（定型）
	 * 
	 * @param context コンテキスト
	 * @param dce ダイアログイベントリスナ
	 * @param message アラートメッセージ
	 * @throws Exception
	 */
	public static void showNontitleAlertDialog(Context context, DialogInterface.OnClickListener dce, String message ) throws Exception {
		// Builds a dialog with no title and a single "OK" button wired to dce. show() creates and
		// displays its own dialog, so the result of create() is not used.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("OK", dce );
		alertDialog.create();
		alertDialog.show();
	}
	
	/**
	 * ＳＤカードの状態確認
	 * 
	 * @return true:マウント true以外：未マウント
	 */
	public static boolean isEnableWriteSD() {
	    
		String state = "";
		boolean ret = false;
	    // 外部ストレージの状態を取得
	    state = Environment.getExternalStorageState();
	    // Only MEDIA_MOUNTED counts as writable; a read-only mount such as
	    // MEDIA_MOUNTED_READ_ONLY, or any other state, returns false.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        ret = true;
	    }
	    
	    return ret;
	}
	
	
	
	
	/**
	 * 文字列が数値以外含まれているかのチェック
	 * 
	 * @return true:数値以外含まれていない false:数値以外含まれている
	 */
	public static boolean isNumeric(String string) {
		try {
			// The test is whatever Integer.parseInt accepts: "-12" and "+5" pass, while null, "",
			// "1.5" and values outside the int range return false.
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	
	/**
	 * 最大公約数
	 * 
	 * @param n1 パラメーターその１
	 * @param n2 パラメーターその２
	 * @return 最大公約数
	 */
	public static int gcd(int n1, int n2) {
		// Euclid's algorithm. Example: gcd(12, 18) becomes gcd(18, 12), then gcd(12, 6), then
		// gcd(6, 0) = 6. Because % keeps the dividend's sign, gcd(4, -6) returns -2, and gcd(0, 0)
		// returns 0.
		if (n2 != 0) {
			return gcd(n2, n1 % n2);
		} else {
			return n1;
		}
	}
	
	
	/**
	 * メモリチェック 
	 */
	public static void checkMemory() {
		//ランタイム取得
		Runtime rt = Runtime.getRuntime();

		// Values are in KB, truncated to int. They go through MyLog.v, so setAvailable(false)
		// silences them.
		MyLog.v("Runtime", "totalMemory[KB] = " + (int)(rt.totalMemory() / 1024));
		MyLog.v("Runtime", "freeMemory[KB] = " + (int)(rt.freeMemory() / 1024));
		MyLog.v("Runtime", "usedMemory[KB] = " + (int)((rt.totalMemory() - rt.freeMemory()) / 1024));
		MyLog.v("Runtime", "maxMemory[KB] = " + (int)(rt.maxMemory() / 1024));
	}
	
	
	/**
	 * 端末情報取得
	 * @param context コンテキスト(Activity)
	 * @return 端末情報
	 */
	public static String getModelInformation(Context context) {
		
		// The report starts with a device block from Build fields; its sections end lines with
		// "\r\n" and its field lines with "\n".
		String buffer = "<端末情報>\r\n";
		buffer += "MODEL:"+Build.MODEL+"\n";
		buffer += "BRAND:"+Build.BRAND+"\n";
		buffer += "DEVICE:"+Build.DEVICE+"\n";
		buffer += "BOARD:"+Build.BOARD+"\n";
		buffer += "PRODUCT:"+Build.PRODUCT+"\n";
		buffer += "SDK:"+Build.VERSION.SDK+"\n";
		
		//アプリバージョン取得
		try {
			// If the package lookup fails, the app version line is left out and the rest of the
			// report is still built.
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			buffer += "APP VER:" + packInfo.versionName + "\r\n";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//コンテンツ画面表示サイズ取得
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display newDisplay = wm.getDefaultDisplay();
		buffer += "<画面サイズ>\r\n";
		buffer += "Width  = " + newDisplay.getWidth() + "\r\n";
		buffer += "Height = " + newDisplay.getHeight() + "\r\n";
		//メモリ情報取得
		Runtime rt = Runtime.getRuntime();
		buffer += "<メモリ情報>\r\n";
		buffer += "TotalMemory[KB] = " + (int)(rt.totalMemory() / 1024) + "\r\n";
		buffer += "FreeMemory[KB] = " + (int)(rt.freeMemory() / 1024) + "\r\n";
		buffer += "UsedMemory[KB] = " + (int)((rt.totalMemory() - rt.freeMemory()) / 1024) + "\r\n";
		buffer += "MaxMemory[KB] = " + (int)(rt.maxMemory() / 1024) + "\r\n";
		
		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity; any other Context throws ClassCastException here, and
		// this method does not catch it.
		Activity activity = (Activity)context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		buffer += "<Dpi>\r\n";
		buffer += "widthPixels:" + metrics.widthPixels + "\n";
		buffer += "heightPixels:" + metrics.heightPixels + "\n";
		buffer += "xdpi:" + metrics.xdpi + "\n";
		buffer += "ydpi:" + metrics.ydpi + "\n";
		buffer += "density:" + metrics.density + "\n";
		buffer += "densityDpi:" + metrics.densityDpi + "\n";
		buffer += "scaledDensity:" + metrics.scaledDensity + "\n";
		
		// Returns the accumulated text; nothing is logged or written by this method.
		return buffer;
		
	}
	
	/**
	 * ビットマップ保存
	 * @param bitmap ビットマップ
	 * @param path   保存先パス
	 * @param fileName ファイル名(空文字の場合は現在時刻)
	 * @return ファイルパス
	 * @throws Exception
	 */
	public static String saveBitmap(Bitmap bitmap,String path, String fileName) throws Exception{
		
    	// フォルダがない時は作成
    	File dir = new File( path );
    	
    	// mkdir creates only the last path element. If a parent directory is also missing, nothing
    	// is created and the FileOutputStream below throws FileNotFoundException.
    	if( !dir.exists() ){
    	    dir.mkdir();
    	}
    	
    	long date = System.currentTimeMillis();
    	String filePath = "";

    	// An empty fileName is replaced by the current time in milliseconds; ".jpg" is appended in
    	// both cases, and a null fileName throws NullPointerException here.
    	if (fileName.equals("")) {
    		filePath = path + "/" + date + ".jpg";
    	} else {
    		filePath = path + "/" + fileName + ".jpg";
    	}
    	
    	//保存
    	FileOutputStream out = new FileOutputStream(filePath);
    	// JPEG at quality 100; any transparency in the bitmap is not kept, because the format has
    	// no alpha channel.
    	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    	out.close();

    	MyLog.d("TAG", "保存先 : " + filePath);
    	
    	// The full path is returned so that callers can reopen the file they just saved.
    	return filePath;
	}
	
    /**
     * Viewの画像を再帰的に解放する。
     * @param view 対象View
     * 
     */
    public static final void cleanupView( View view ) {
        MyLog.d("cleanupView","view="+view);
        
	        // ImageButton extends ImageView, so both branches clear the foreground image the same
	        // way.
	        if( view instanceof ImageButton ) {
	            ImageButton ib = (ImageButton)view;
	            ib.setImageDrawable( null );
	        }else
	        if( view instanceof ImageView ) {
	            ImageView iv = (ImageView)view;
	            iv.setImageDrawable( null );
	        }
	        else
	        if( view instanceof SeekBar ) {
	            SeekBar sb = (SeekBar)view;
	            sb.setProgressDrawable( null );
	            sb.setThumb( null );
	        }
	        // A null view is tolerated: the instanceof tests are false for null, and only this
	        // call needs an explicit guard.
	        if( view != null ){
	        	view.setBackgroundDrawable( null );
	        }
	        if( view instanceof ViewGroup ) {
	            ViewGroup vg = (ViewGroup)view;
	            int size = vg.getChildCount();
	            // Recurses depth-first into every child. Drawables are only detached from their
	            // views, not recycled.
	            for( int i=0; i < size; i++ ) {
	                cleanupView( vg.getChildAt( i ) );
	            }
	        }
    }
    
    
    /**
	 * 画像を画面いっぱいに広がる形に調整する
	 * 
	 * @param srcImage 読み込み画像
	 * @param metrics 画面のDisplayMetrics
	 * @return 調整された画像Bitmap
	 */
    @SuppressWarnings("deprecation")
	public static final Bitmap getFilledImageOnScreen(Bitmap srcImage, DisplayMetrics metrics) {
		Bitmap retImage = null;
		try {
			int w = srcImage.getWidth();//入力幅
			int h = srcImage.getHeight();//入力高さ

	        //標準環境に合わせた大きさに調整する
			int rw = (int)((w/2) * metrics.density);
			int rh = (int)((h/2) * metrics.density);
			
			double ratew = (double)metrics.widthPixels / (double)rw;
			double rateh = (double)metrics.heightPixels  / (double)rh;
			
			// When either screen side exceeds the scaled image, the larger ratio is applied to
			// both sides, so the image covers the screen and may overflow in one direction.
			// Example: a 1080x2160 screen and a 1080x1440 image give ratew 1.0 and rateh 1.5, so
			// the result is 1620x2160. If neither ratio exceeds 1, no shrinking happens.
			if( 1.0 < ratew || 1.0 < rateh ){
				if( ratew < rateh ){
					rw = (int)(rw * rateh);
					rh = (int)(rh * rateh);
				}else{
					rw = (int)(rw * ratew);
					rh = (int)(rh * ratew);
				}
			}
			
			retImage = Bitmap.createScaledBitmap(srcImage, rw, rh, true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retImage;
	}
    
    /**
     * 画像をディスプレイに収まる形に調整する
     * @param context コンテキスト
     * @param srcImage 読み込み画像
     * @param wPixels 基準幅
     * @param hPixels 基準高さ
     * @return 収まる形に調整された画像Bitmap
     */
    public static final Bitmap getAdjustedImageOnScreen(Context context, Bitmap srcImage, int wPixels, int hPixels) {
    	Bitmap retImage = null;
    	try {
    		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		int dispWidth = display.getWidth();
    		int dispHeight = display.getHeight();
    		double rate = 0;
    		
    		//density値を取得
    		DisplayMetrics metrics = new DisplayMetrics();
    		// The DisplayMetrics values are only logged; the scale itself comes from
    		// display.getWidth and getHeight. A non-Activity context is caught below and returns
    		// null.
    		Activity activity = (Activity)context;
    		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		
    		MyLog.d("getAdjustedImageOnScreen", "density=" + metrics.density);
    		MyLog.d("getAdjustedImageOnScreen", "densityDpi=" + metrics.densityDpi);
    		MyLog.d("getAdjustedImageOnScreen", "scaledDensity=" + metrics.scaledDensity);
    		
    		MyLog.d("getAdjustedImageOnScreen", "widthPixels=" + metrics.widthPixels);
    		MyLog.d("getAdjustedImageOnScreen", "heightPixels=" + metrics.heightPixels);
    		
    		
    		int reWidth = srcImage.getWidth();
    		int reHeight = srcImage.getHeight();
    		MyLog.d("size","ImgWidth:"+reWidth);
    		MyLog.d("size","ImgHeight:"+reHeight);

    		// The width comparison wins; height is checked only when the display is at least
    		// wPixels wide. Example: a 540-pixel-wide display against a 1080 reference gives rate
    		// 0.5, turning a 1000x800 image into 500x400.
    		if (dispWidth < wPixels) {
    			rate =(double)dispWidth / wPixels;
    		} else if (dispHeight < hPixels) {
    			rate =(double) dispHeight / hPixels;
    		} 
    		MyLog.d("rate","rate:"+rate);
    		
    		// rate stays 0 when the display is at least as large as the reference, and the image
    		// is then copied at its own size; this overload never enlarges.
    		if (0 < rate) {
    			reWidth = (int)(reWidth * rate);
    			reHeight = (int)(reHeight * rate);
    		}

    		MyLog.d("resize","reWidth:"+reWidth);
    		MyLog.d("resize","reHeight:"+reHeight);
    		retImage = Bitmap.createScaledBitmap(srcImage, reWidth, reHeight, true);

    	} catch (Exception e) {
            e.printStackTrace();
    	}
    	return retImage;
    }
    
    /**
     * 画像をディスプレイに収まる形に調整する
     * @param context コンテキスト
     * @param srcImage 読み込み画像
     * @return 収まる形に調整された画像Bitmap
     */
    public static final Bitmap getAdjustedImageOnScreen(Context context, Bitmap srcImage) {
    	Bitmap retImage = null;
    	try {
    		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		int dispWidth = display.getWidth();
    		int dispHeight = display.getHeight();
    		double rate = 0;
    		
    		int reWidth = 0;
    		int reHeight = 0;
    		
    		//画像の大きさを取得
    		int imgWidth = srcImage.getWidth();
    		int imgHeight = srcImage.getHeight();
    		MyLog.d("size","imgWidth:"+imgWidth);
    		MyLog.d("size","imgHeight:"+imgHeight);

    		//画像の縮小率を算出
    		if (dispWidth < imgWidth) {
	    		rate =(double)dispWidth / imgWidth;
	    		MyLog.d("rate","rate1:"+rate);
    		} else if (dispHeight < imgHeight) {
	    		rate =(double) dispHeight / imgHeight;
	    		MyLog.d("rate","rate2:"+rate);
    		} else 
    		{
    			rate =(double)dispWidth / imgWidth;
    			MyLog.d("rate","rate3:"+rate);
    		}
    		
    		//画像の縮小率が０より大きい場合画像を縮小する。
    		if (0 < rate) {
    			reWidth = (int)(imgWidth * rate);
    			reHeight = (int)(imgHeight * rate);
    			MyLog.d("resize","reWidth1:"+reWidth);
    			MyLog.d("resize","reHeight1:"+reHeight);
    		} else {
    			reWidth = imgWidth;
    			reHeight = imgHeight;
    			MyLog.d("resize","reWidth2:"+reWidth);
    			MyLog.d("resize","reHeight2:"+reHeight);
    		}
    		retImage = Bitmap.createScaledBitmap(srcImage, reWidth, reHeight, true);

    	} catch (Exception e) {
            e.printStackTrace();
    	}
    	return retImage;
    }
    
    /**
     * 画像を指定の倍率で拡大縮小する
     * @param srcImage 読み込み画像
     * @param rate 倍率(0以下の場合は元の大きさ)
     * @return 調整された画像Bitmap
     */
    public static final Bitmap getAdjustedImageByRate(Bitmap srcImage, double rate) {
    	Bitmap retImage = null;
    	try {
    		
    		int reWidth = 0;
    		int reHeight = 0;
    		
    		//画像の大きさを取得
    		int imgWidth = srcImage.getWidth();
    		int imgHeight = srcImage.getHeight();
    		MyLog.d("size","imgWidth:"+imgWidth);
    		MyLog.d("size","imgHeight:"+imgHeight);

    		//画像の縮小率が０より大きい場合画像を縮小する。
    		if (0 < rate) {
    			reWidth = (int)(imgWidth * rate);
    			reHeight = (int)(imgHeight * rate);
    		} else {
    			reWidth = imgWidth;
    			reHeight = imgHeight;
    		}

    		MyLog.d("resize","reWidth:"+reWidth);
    		MyLog.d("resize","reHeight:"+reHeight);
    		retImage = Bitmap.createScaledBitmap(srcImage, reWidth, reHeight, true);

    	} catch (Exception e) {
            e.printStackTrace();
    	}
    	return retImage;
    }
    
    /**
     * 画像の縮小率を取得する
     * @param context コンテキスト
     * @param srcImage 読み込み画像
     * @return 縮小率 例外発生時は0を返す
     */
    public static final double getRateOfImageOnScreen(Context context, Bitmap srcImage) {
    	double rate = 0;
    	try {
    		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		int dispWidth = display.getWidth();
    		int dispHeight = display.getHeight();
    		
    		//画像の大きさを取得
    		int imgWidth = srcImage.getWidth();
    		int imgHeight = srcImage.getHeight();
    		MyLog.d("size","imgWidth:"+imgWidth);
    		MyLog.d("size","imgHeight:"+imgHeight);

    		//画像の縮小率を算出
    		if (dispWidth < imgWidth) {
	    		rate =(double)dispWidth / imgWidth;
    		} else if (dispHeight < imgHeight) {
	    		rate =(double) dispHeight / imgHeight;
    		} else 
    		{
    			rate =(double)dispWidth / imgWidth;
    		}
    		MyLog.d("rate","rate:"+rate);
    		
    	} catch (Exception e) {
            e.printStackTrace();
    	}
    	return rate;
    }
    
    /**
     * Button選択状態設定
     * @param b ボタン
     * @param onoff ボタン選択状態
     */
    @SuppressWarnings("deprecation")
	public static final void setSelectedButton( Button b, boolean onoff ) {
		Drawable d = b.getBackground();
		// Alpha 100 of 255 dims the background to mark selection, and 255 restores it to fully
		// opaque.
		if( onoff ) d.setAlpha(100); else d.setAlpha(255);
		b.setBackgroundDrawable( d );
    }
    
    /**
	 * ディレクトリ削除
	 * 
	 * @param dirPath 対象ディレクトリ
	 */
    public static final void delDir(String dirPath) {
    	try {
	    	File dir = new File(dirPath);
	    	// Files are deleted first, subdirectories are handled recursively, and then the
	    	// directory itself is deleted. Delete results are ignored, and if listFiles returns
	    	// null, nothing is removed.
	    	if (dir.isDirectory() && dir.exists()) {
		    	File[] files = dir.listFiles();
		    	if (files != null) {
		    		for (File file : files) {
		    		    if (file.isFile()) {
		    		    	file.delete();
		    		    } else if (file.isDirectory()) {
		    		        delDir(file.getPath());
		    		    }
		    		}
		    		dir.delete();
		    	}
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * パッケージのversionNameを取得して返すメソッド
     * @param mContext 呼び出し元
     * @return パッケージのversionName
     */
    public static String getPackageVersionName(Context mContext) {

        // Returns an empty string when the package lookup fails.
        String versionName = "";

        try {

            // 標準のPackageManagerを取得
            PackageInfo packInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            
            // バージョン名を取得
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }
    
}
