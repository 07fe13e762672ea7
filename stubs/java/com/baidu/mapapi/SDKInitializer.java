package com.baidu.mapapi;

import android.content.Context;

/**
 * Stand-in for the BD map SDK's initializer. The stand-in location client needs no set-up, so
 * there is nothing to do here.
 */
public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
