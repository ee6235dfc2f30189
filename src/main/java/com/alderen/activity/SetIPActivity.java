/*
 * Lets the user edit the server host and port from which the WebView bridges build their base URL.
 * Both fields open filled with the stored values or the defaults. Saving trims both, refuses empty
 * input, stores them, clears the stored credentials and login state, and returns isLogin false to
 * the caller. The space view is hidden while a field has focus with the keyboard active, and shown
 * again when a touch outside the fields hides the keyboard.
 */
package com.alderen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alderen.utils.Const;
import com.alderen.utils.ExitApp;
import com.alderen.utils.SavePreferences;

public class SetIPActivity extends Activity {

	private SetIPActivity TAG = this;// 上下文
	private EditText et_ip;
	private EditText et_port;
	private Button btn_set;
	private Button btn_cancel;
	private FrameLayout space;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_ip);
		ExitApp.getInstance().addActivity(TAG);

		// 获取相应的控件
		et_ip = (EditText) findViewById(R.id.et_ip);
		et_port = (EditText) findViewById(R.id.et_port);
		btn_set = (Button) findViewById(R.id.btn_set);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		space = (FrameLayout) findViewById(R.id.space);

		btn_set.setOnClickListener(new SetIP());
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TAG.finish();
			}
		});

		// 获取保存IP和port的值
		String strIP = SavePreferences.getStr(TAG, Const.IP);
		String strPort = SavePreferences.getStr(TAG, Const.PORT);

		// Empty or missing stored values show the same default host and port 80 that getIP falls
		// back to.
		if (!"".equals(strIP) && strIP != null) {
			et_ip.setText(strIP);
		} else {
			et_ip.setText("www.classroom-server.example");
		}
		if (!"".equals(strPort) && strPort != null) {
			et_port.setText(strPort);
		} else {
			et_port.setText("80");
		}

		// Keeps the keyboard closed on entry until a field is tapped.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		et_ip.setOnFocusChangeListener(new Space());
		et_port.setOnFocusChangeListener(new Space());

	}

	// 去掉字符串两端的空格
	private String trimSpaces(String IP) {
		// 去掉字符串开头的空格
		while (IP.startsWith(" ")) {
			// Each pass drops one leading space and trims, so "  ab " becomes "ab" in one pass,
			// because trim also removes the trailing space.
			IP = IP.substring(1, IP.length()).trim();
		}

		// 去掉字符串结尾的空格
		while (IP.endsWith(" ")) {
			IP = IP.substring(0, IP.length() - 1).trim();
		}
		return IP;
	}

	// 返回结果集
	private void finishWithResult(boolean isLogin) {
		// Returns RESULT_OK with isLogin set to the argument; SetIP always passes false.
		Intent intent = new Intent();
		intent.putExtra("isLogin", isLogin);
		setResult(RESULT_OK, intent);
		finish();
	}

	// 点击空白区域关闭软键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 得到InputMethodManager的实例
		if (inputMethodManager.isActive()) {
			// 如果开启
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
		// Clearing focus from both fields lets the next tap on a field fire onFocusChange again,
		// so space is hidden once more.
		et_ip.clearFocus();
		et_port.clearFocus();
		if (space.getVisibility() != View.VISIBLE) {
			space.setVisibility(View.VISIBLE);
		}
		return super.onTouchEvent(event);
	}

	// 设置IP和Port
	private class SetIP implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			String IP = et_ip.getText().toString();
			String port = et_port.getText().toString();

			IP = trimSpaces(IP);
			port = trimSpaces(port);

			// 如果IP和port都不为空则保存并返回
			if (IP != null && !IP.isEmpty() && port != null && !port.isEmpty()) {
				SavePreferences.save(TAG, Const.IP, IP);
				SavePreferences.save(TAG, Const.PORT, port);
				SavePreferences.save(TAG, Const.USER, "");
				SavePreferences.save(TAG, Const.PASSWORD, "");
				SavePreferences.save(TAG, Const.ISLOGIN, false);
				finishWithResult(false);
				TAG.finish();
			} else {
				Toast.makeText(TAG, "IP或者端口不能为空", Toast.LENGTH_SHORT).show();
			}
		}

	}

	// 点击EditText后把空白区域隐藏
	private class Space implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Hides space only when a field gains focus while the input method reports active;
			// onTouchEvent shows it again.
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				boolean isOpen = imm.isActive();
				if (isOpen) {
					if (space.getVisibility() != View.GONE) {
						space.setVisibility(View.GONE);
					}
				}
			}

		}

	}

}
