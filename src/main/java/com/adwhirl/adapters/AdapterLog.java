/*
 * Writes debug and error messages to the Android log under one fixed tag, each prefixed with the
 * caller's tag.
 */
package com.adwhirl.adapters;

import android.util.Log;

public class AdapterLog {
	public static void d(String tag, String message) {
		Log.d("AdWhirl SDK", tag + ": " + message);
	}
	
	public static void e(String tag, String message) {
		Log.e("AdWhirl SDK", tag + ": " + message);
	}
}
