/*
 * Stand-in for the analytics service's client (com.umeng.analytics.MobclickAgent), which cannot be
 * had here. It only logs the events the app reports; it sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
	static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.d(TAG, "onError");
	}

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "onEvent " + event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.d(TAG, "onEvent " + event + " " + label);
	}

	public static void onEvent(Context context, String event, Map<String, String> map) {
		Log.d(TAG, "onEvent " + event + " " + map);
	}
}
