/*
 * Stand-in for the SlidingMenu library, which no registry serves: only the members the app calls.
 * It holds the activity's content and the menu layout side by side in one FrameLayout; showing the
 * menu moves the content aside by the menu's width. Dragging is not rebuilt. The menu consumes no
 * touches, so a touch on a menu item reaches the activity's own onTouchEvent.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private View menu;
	private View content;
	private int behindOffset;

	public SlidingMenu(Activity activity) {
		super(activity);
	}

	/** Only LEFT is used: the menu sits at the left edge. */
	public void setMode(int mode) {
	}

	/** Opening by dragging is not rebuilt; the menu opens through toggle. */
	public void setTouchModeAbove(int mode) {
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setMenu(int layoutResId) {
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		menu.setVisibility(View.GONE);
	}

	/** Moves the activity's content into this view, with the menu above it, and puts this in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
		addView(menu, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		parent.addView(this);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void toggle(boolean animate) {
		toggle();
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == View.VISIBLE;
	}

	private void showMenu() {
		menu.setVisibility(View.VISIBLE);
		content.setTranslationX(menu.getLayoutParams().width);
	}

	public void showContent() {
		menu.setVisibility(View.GONE);
		content.setTranslationX(0);
	}
}
