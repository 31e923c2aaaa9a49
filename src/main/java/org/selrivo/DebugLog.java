/*
 * Writes info and error messages to the Android log under one fixed tag, but only while
 * NetConfiguration.DEBUGLOG is true.
 */
package org.selrivo;

import android.util.Log;

import org.selrivo.net.NetConfiguration;

public class DebugLog {
	private static final String TAG = "wsy";

	public static boolean isDebuggable() {
		return NetConfiguration.DEBUGLOG;
	}

	public static void i(String msg) {
		if (isDebuggable()) Log.i(TAG, msg);
	}

	public static void e(String msg) {
		if (isDebuggable()) Log.e(TAG, msg);
	}
}
