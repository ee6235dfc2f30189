/*
 * Keeps one app-wide list of registered activities, so that exit() can finish every one of them at
 * once and then empty the list.
 */
package com.alderen.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/** 记录打开的Activity，退出时全部关闭 */
public class ExitApp {

	private static ExitApp instance = new ExitApp();
	private List<Activity> activities = new LinkedList<Activity>();

	public static ExitApp getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
