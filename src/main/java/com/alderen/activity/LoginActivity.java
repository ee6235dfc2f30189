/*
 * Signs a user in. Name and password go to the server on a background thread through UrlService,
 * and the raw reply comes back to the UI thread via mHandler, where JsonService turns it into a
 * prompt. On the success prompt, the login flag and user name are saved and the screen finishes
 * with RESULT_OK and isLogin true; any other prompt is shown and both fields are cleared. The
 * login button and the Enter key share this path. The space view is hidden while a field gains
 * focus and shown again on Enter or a touch elsewhere.
 */
package com.alderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.alderen.service.JsonService;
import com.alderen.service.UrlService;
import com.alderen.utils.Const;
import com.alderen.utils.ExitApp;
import com.alderen.utils.SavePreferences;

public class LoginActivity extends Activity {
	private EditText et_name;
	private EditText et_pwd;
	private Button btn_login;
	private Button btn_cancel;

	private LoginActivity TAG = this;
	private boolean isLogin = false; // 标示变量，判断用户是否登录成功
	private FrameLayout space;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ExitApp.getInstance().addActivity(TAG);
		et_name = (EditText) this.findViewById(R.id.et_name);
		et_pwd = (EditText) this.findViewById(R.id.et_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		space  = (FrameLayout) findViewById(R.id.space);
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TAG.finish();
			}
		});
		btn_login.setOnClickListener(new loginListener());

		// Keeps the soft keyboard closed when the window first opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		et_name.setOnFocusChangeListener(new Space());
		et_pwd.setOnFocusChangeListener(new Space());
	}

	/**
	 * 监听键盘
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter is always consumed; its key down starts a login only when both trimmed fields are
		// non-empty. All other keys pass on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(inputMethodManager.isActive()){
				inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
			}
			et_name.clearFocus();
			et_pwd.clearFocus();
			if(space.getVisibility() !=View.VISIBLE){
				space.setVisibility(View.VISIBLE);
			}	
			String name = et_name.getText().toString();
			String pwd = et_pwd.getText().toString();
			name = trimSpaces(name);
			pwd = trimSpaces(pwd);
			if (name == null || "".equals(name) || pwd == null || "".equals(pwd)) {
				
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The listener re-reads and re-checks both fields on its own thread, so the check
				// above only decides whether to start it.
				new loginListener().onClick(btn_login);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * 设置有焦点时,软键盘的显示和隐藏
	 */
	private class Space implements View.OnFocusChangeListener{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				boolean isOpen  = imm.isActive();
				// Space is hidden only when the input method reports active at focus time; losing
				// focus leaves it as it is.
				if(isOpen){
					if(space.getVisibility()!=View.GONE){
					space.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * 去掉空格键
	 */
	private String trimSpaces(String Key) {
		// Each pass also calls trim, so once the first leading space is cut, all other edge
		// whitespace goes too: "  bob " becomes "bob" in one pass. A string that starts with a tab
		// and no space comes back unchanged. Expects a non-null string.
		while (Key.startsWith(" ")) { // 去除两端空格
			Key = Key.substring(1, Key.length()).trim();
		}
		while (Key.endsWith(" ")) {
			Key = Key.substring(0, Key.length() - 1).trim();
		}
		return Key;
	}

	private void finishWithResult(boolean isLogin) {
		Intent intent = new Intent();
		intent.putExtra("isLogin", isLogin);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private class loginListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The request runs off the UI thread, which shows the toasts; the thread ends when done.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Fields are read on the worker thread, and the empty check repeats here
					// because a button click skips the Enter-key check.
					String name = et_name.getText().toString();
					String pwd = et_pwd.getText().toString();
					String oldName = SavePreferences.getStr(TAG, Const.USER);
					String userID = SavePreferences.getStr(TAG, Const.SYSUSERID);
					name = trimSpaces(name);
					pwd = trimSpaces(pwd);
					if (name == null || "".equals(name) || pwd == null
							|| "".equals(pwd)) {
						showToast("用户名或密码不能为空");
					} else {
						// 判断用户是否已登录
						if (oldName.equals(name) && !userID.equals("")) {
							// Reached without any request when the saved user equals the entered
							// name and a system user id is stored.
							showToast("您已登录，无需重复登录！");
						} else {
							// 获取得到网站源码
							UrlService urlService = new UrlService(TAG);
							// html stays null if the request throws, and the null still goes to
							// the handler, where a failure while parsing or comparing shows the
							// connection-failure toast.
							String html = null;
							try {
								html = urlService.connServerForResult(name, pwd);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							msg.what = 1;
							Bundle bundle = new Bundle();
							bundle.putString("html", html);
							msg.setData(bundle);
							mHandler.sendMessage(msg);
						}
					}

				}
			}).start();
		}
	}

	/**
	 * Worker code posts its toasts through runOnUiThread so they are shown on the UI thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(TAG, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 利用handler来更新页面的信息
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Created on the UI thread, so message 1 is handled there, with the reply under the
			// bundle key html.
			switch (msg.what) {
			case 1: {
				try {
					// 获取从服务器返回的数据
					String html = msg.getData().getString("html");
					String prompt = new JsonService(TAG).parseJson(html);
					// Only this exact prompt counts as success; anything else is shown, and both
					// fields are cleared for another try.
					if (prompt.equals("登录成功")) {
						Toast.makeText(TAG, prompt, Toast.LENGTH_SHORT).show();
						// 保存登录信息
						SavePreferences.save(TAG, Const.ISLOGIN, true);
						SavePreferences.save(TAG, Const.USER, et_name
								.getText().toString());
						//隐藏软键盘
						InputMethodManager imm =(InputMethodManager)TAG.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
						imm.hideSoftInputFromWindow(et_pwd.getWindowToken(), 0);
						isLogin = true;
						finishWithResult(isLogin);
						TAG.finish();
					} else {
						Toast.makeText(TAG, prompt, Toast.LENGTH_SHORT).show();
						et_name.setText("");
						et_pwd.setText("");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(TAG, "连接服务器失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumes end editing: the keyboard is hidden, focus is
		// cleared and space is shown again before default handling runs.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(inputMethodManager.isActive()){
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),0);
		}
		et_name.clearFocus();
		et_pwd.clearFocus();
		if(space.getVisibility() !=View.VISIBLE){
			space.setVisibility(View.VISIBLE);
		}
		return super.onTouchEvent(event);
	}
}
