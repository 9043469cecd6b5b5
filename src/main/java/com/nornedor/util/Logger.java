/*
 * Sends debug, warning and error messages by tag either to a native logging function or to
 * Android's Log. One static flag, on by default, picks the target.
 */
package com.nornedor.util;

import android.util.Log;

public class Logger {
	/**
	 * Read on every call, so changing it redirects all later messages; in native mode the level is
	 * not passed on.
	 */
	public static boolean myNativeLog = true;

	static public void d(String tag, String message) {
		if(myNativeLog) {
			nativeLog(tag, message);
		} else {
			Log.d(tag, message);
		}
	}

	static public void w(String tag, String message) {
		if(myNativeLog) {
			nativeLog(tag, message);
		} else {
			Log.w(tag, message);
		}
	}

	static public void e(String tag, String message) {
		if(myNativeLog) {
			nativeLog(tag, message);
		} else {
			Log.e(tag, message);
		}
	}

	static private native void nativeLog(String tag, String message);
}
