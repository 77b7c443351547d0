/*
 * Holds two static helpers. One reads the installed package's FLAG_DEBUGGABLE bit and returns
 * false if the package can't be found. The other writes a debug log line only while
 * DPictureMainActivity.debugMode is set.
 */
package jp.velririx.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

//アプリケーションで共通のモジュールです
public class AppUtility {

	// アプリがデバッグ可能（FLAG_DEBUGGABLE）かどうかを判定
	public static boolean isDebuggable(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}
	
	//DEBUGモードでのみログを出力します
	public static void log(String TAG, String Message){
		if(DPictureMainActivity.debugMode){
			Log.d(TAG, Message);
		}
	}
}
