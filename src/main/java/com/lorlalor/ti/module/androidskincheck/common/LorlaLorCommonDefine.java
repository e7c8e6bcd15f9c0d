package com.lorlalor.ti.module.androidskincheck.common;

import android.os.Build;

public class LorlaLorCommonDefine {
	/**
	 * These are compile-time constants, so the compiler may drop branches guarded by a false flag.
	 */
	public static final boolean BC_LOG = false;			// ログ出力のON/OFF
	public static final boolean BC_OUTPUT_SD = false;		// SDへのログ出力のON/OFF
	public static final boolean BC_DEBUG          = false;		// デバッグ機能のON/OFF
	public static final boolean BC_AUTOLOGIN    = false;	// 自動ログインのON/OFF
	
	public static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";	// GoogleAnalytics用のトラッキングID
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";		// GCM登録用のSenderID
	
	public static final String BC_SERVER_HOME = "photoapp.example";
	public static final String BC_SERVER_PASS = "";

	/**
	 * Each user id pairs with the PASSWARD constant of the same number.
	 */
	public static final String BC_AUTOLOGIN_USER1 		= "demo_user01";		// 自動ログイン用：ユーザID1
	public static final String BC_AUTOLOGIN_USER2 		= "demo_user02";		// 自動ログイン用：ユーザID2
	public static final String BC_AUTOLOGIN_USER3 		= "demo_user03";		// 自動ログイン用：ユーザID3
	public static final String BC_AUTOLOGIN_USER4 		= "demo_user04";		// 自動ログイン用：ユーザID4
	public static final String BC_AUTOLOGIN_USER5 		= "demo_user05";		// 自動ログイン用：ユーザID5
	public static final String BC_AUTOLOGIN_PASSWARD1 	= "YOUR_PASSWORD";	// 自動ログイン用：パスワード1
	public static final String BC_AUTOLOGIN_PASSWARD2 	= "YOUR_PASSWORD";	// 自動ログイン用：パスワード2
	public static final String BC_AUTOLOGIN_PASSWARD3 	= "YOUR_PASSWORD";	// 自動ログイン用：パスワード3
	public static final String BC_AUTOLOGIN_PASSWARD4 	= "YOUR_PASSWORD";	// 自動ログイン用：パスワード4
	public static final String BC_AUTOLOGIN_PASSWARD5 	= "YOUR_PASSWORD";	// 自動ログイン用：パスワード5
	public static final String BC_FOLDERNAME       	= "lorlaLor";				// SDカードに出力するフォルダ名
	public static final String BC_APP_VERSION		= "4.1.1";		// アプリケーションバージョン
	/**
	 * Includes Build.MODEL, so each device model gets its own folder, e.g.
	 * lorlaLor/<model>/bc_log.txt; the registration id file below follows the same layout.
	 */
	public static final String BC_LOG_FILENAME 			= BC_FOLDERNAME+"/"+Build.MODEL+"/bc_log.txt";	// ログ出力先ファイル名
	public static final String BC_REGISTRATION_ID_FILENAME 			= BC_FOLDERNAME+"/"+Build.MODEL+"/registration_id.txt";	// GCM登録ID出力先ファイル名
	
	// ヘルプ系URL
	public static final String WEB_RESOURCE_FAQ = "/sns/Help/faq"; // FAQ
}
