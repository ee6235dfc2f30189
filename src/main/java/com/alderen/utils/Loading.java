/*
 * Builds a centred loading dialog that the Back key and outside touches cannot cancel, using the
 * loading layout. The static field holds the dialog last built by createDialog. Focus changes
 * start the frame animation on that dialog's iv_loading image, so the dialog must come from
 * createDialog for the animation to run.
 */
package com.alderen.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.alderen.activity.R;

public class Loading extends Dialog {

	private Context context = null;
	private static Loading loading = null;

	public Loading(Context context) {
		super(context);
		this.context = context;
	}

	public Loading(Context context, int theme) {
		super(context, theme);
	}

	public Loading(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/** 当窗口焦点改变时调用，启动加载动画 */
	public void onWindowFocusChanged(boolean hasFocus) {
		// Before any createDialog call there is no view to animate; the cast below needs an
		// AnimationDrawable background.
		if (loading == null) {
			return;
		}

		ImageView imageView = (ImageView) loading.findViewById(R.id.iv_loading);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

	public static Loading createDialog(Context context) {
		loading = new Loading(context, R.style.CustomProgressDialog);
		loading.setContentView(R.layout.loading);
		loading.getWindow().getAttributes().gravity = Gravity.CENTER;
		loading.setCancelable(false); // 设置是否可以通过点击Back键取消
		loading.setCanceledOnTouchOutside(false); // 设置在点击Dialog外部任意区域不取消

		return loading;
	}
	
	/**
	 * The text is not used; the shared dialog is returned so calls can chain.
	 */
	public Loading setTitile(String strTitle) {
		return loading;
	}
}
