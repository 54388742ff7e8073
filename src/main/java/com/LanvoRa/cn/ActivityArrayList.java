/*
 * Process-wide mutable static slots for one Activity and a shared Activity list.
 */
package com.LanvoRa.cn;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityArrayList {
	public static Activity NowAcitvity;
	public static ArrayList<Activity> EXIT = new ArrayList<Activity>();
}
