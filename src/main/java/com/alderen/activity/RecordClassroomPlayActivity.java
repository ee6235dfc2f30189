/*
 * Plays one recorded lesson in a WebView showing a local HTML page, using the name, id and URL
 * from the launching intent. The page reads those values, the server base URL and the admin flag
 * through the RecordInfo bridge, and can finish the activity or ask for the WebView to be torn
 * down. Fullscreen video from the page takes the WebView's place inside fl_content and forces
 * landscape until it is hidden. Once stopLoading has run, wv_video_paly is null, and onBackPressed
 * and onSaveInstanceState check for that.
 */
package com.alderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alderen.utils.Const;
import com.alderen.utils.ExitApp;
import com.alderen.utils.Loading;
import com.alderen.utils.SavePreferences;

public class RecordClassroomPlayActivity extends Activity {

	private final RecordClassroomPlayActivity TAG = this;
	private String livingName;
	private String cr_id;
	private String living_url;
	private WebView wv_video_paly;
	private FrameLayout fl_content;
	private View myView;
	/**
	 * Set together with myView when fullscreen starts, and called when it ends to tell the WebView
	 * the custom view is gone.
	 */
	private WebChromeClient.CustomViewCallback myCallback = null;
	private Loading ld = null;
	private String livecontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_classroom_play);
		ExitApp.getInstance().addActivity(TAG);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// These keys match the ones RecordClassroomActivity's bridge puts into the bundle; a
		// missing key leaves its field null, and the page gets that null from the getters.
		livingName = bundle.getString("livingName");
		cr_id = bundle.getString("cr_id");
		living_url = bundle.getString("living_url");

		wv_video_paly = (WebView) findViewById(R.id.wv_record_play);
		fl_content = (FrameLayout) findViewById(R.id.fl_content);

		wv_video_paly.loadUrl("file:///android_asset/recordplay.html");
		WebSettings wSetting = wv_video_paly.getSettings();
		wSetting.setJavaScriptEnabled(true);
		wSetting.setJavaScriptCanOpenWindowsAutomatically(true); // JS弹框
		wSetting.setCacheMode(WebSettings.LOAD_NO_CACHE); // 关闭缓存
		wSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wv_video_paly.setHorizontalScrollBarEnabled(false); // 是否显示水平滚动条
		wv_video_paly.setVerticalScrollBarEnabled(false); // 是否显示垂直滚动条
		// Appends a marker to the default user agent so the loaded page can tell it runs inside
		// this app.
		String USER_AGENT_STRING = wSetting.getUserAgentString()
				+ " Rong/2.0";
		wSetting.setUserAgentString(USER_AGENT_STRING);
		wSetting.setSupportZoom(false);
		wSetting.setPluginState(WebSettings.PluginState.ON);
		wSetting.setLoadWithOverviewMode(true);
		wv_video_paly.setWebChromeClient(new myWebChromeClient());
		wv_video_paly.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs ending in skin.html get the default handling; every other URL is loaded
				// into this WebView explicitly.
				if (!url.endsWith("skin.html")) {
					view.loadUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			// 页面开始加载是触发
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (ld == null) {
					ld = Loading.createDialog(TAG);
					ld.show();
				}
			}

			// 页面加载完成后触发
			@Override
			public void onPageFinished(WebView view, String url) {
				if (ld != null) {
					ld.dismiss();
					ld = null;
				}
			}
		});
		// 恢复webview的状态
		if (null != savedInstanceState) {
			// Brings back the page history that onSaveInstanceState stored before the activity was
			// recreated.
			wv_video_paly.restoreState(savedInstanceState);
		}
		wv_video_paly.addJavascriptInterface(new RecordInfo(), "RecordInfo");
	}

	public class myWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Alerts are confirmed at once, and returning true suppresses the default dialog, so
			// the page never waits on an alert.
			result.confirm();
			return true;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one fullscreen view at a time: a second request is refused by telling its
			// callback it is hidden.
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			} else {
				// Swaps the WebView out for the video view and forces landscape until
				// onHideCustomView reverses both.
				fl_content.removeView(wv_video_paly);
				fl_content.addView(view);
				TAG.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				myView = view;
				myCallback = callback;
			}
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				fl_content.removeView(myView);
				myView = null;
				fl_content.addView(wv_video_paly);
				// Hands orientation back to the user's setting and tells the WebView that
				// fullscreen has ended.
				TAG.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				myCallback.onCustomViewHidden();
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d("ZR", consoleMessage.message() + " at "
					+ consoleMessage.sourceId() + ":"
					+ consoleMessage.lineNumber());
			return super.onConsoleMessage(consoleMessage);
		}
	}

	// 点击Back键暂停播放按钮的JS
	@Override
	public void onBackPressed() {
		// In fullscreen, Back only leaves fullscreen; otherwise the page's mpause() is called to
		// pause playback before the activity closes.
		if (myView == null) {
			if (wv_video_paly != null) { // 网页调用stopLoading后已销毁
				wv_video_paly.loadUrl("javascript:mpause()");
			}
			super.onBackPressed();
		} else {
			// A fresh instance works here because onHideCustomView only uses the activity's
			// fields.
			new myWebChromeClient().onHideCustomView();
		}

	}

	// 保存webview
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (wv_video_paly != null) {
			wv_video_paly.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

	public final class RecordInfo {

		@JavascriptInterface
		public String getIP() {
			String ip = SavePreferences.getStr(TAG, Const.IP);
			String port = SavePreferences.getStr(TAG, Const.PORT);
			if (ip == null || "".equals(ip) || port == null || "".equals(port)) {
				ip = "www.classroom-server.example";
				port = "80";
			}
			String mIP = "http://" + ip + ":" + port + "/";
			return mIP;
		}

		@JavascriptInterface
		public String getLivingName() {
			return livingName;
		}

		@JavascriptInterface
		public String getLivingUrl() {
			return living_url;
		}

		@JavascriptInterface
		public String getCRID() {
			return cr_id;
		}

		// 点Back退出
		@JavascriptInterface
		public void back() {
			TAG.finish();
		}

		@JavascriptInterface
		public void stopLoading() {
			// Posts message 0 to mHandler so the WebView is stopped and destroyed on the main
			// thread rather than the bridge thread.
			new Thread(new Runnable() {
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			}).start();
		}
		
		// 测试log是否在执行
		@JavascriptInterface
		public void mLog(String message) {
			Log.i("网页数据", message);
		}
		
		@JavascriptInterface
		public boolean isAdmin() {
			boolean isAdmin = SavePreferences.getBoolean(TAG, Const.ISADMIN);
			return isAdmin;
		}
	}

	private @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// After destroy the field is set to null, so any later use of wv_video_paly must
				// first check for null.
				wv_video_paly.stopLoading();
				wv_video_paly.destroy();
				wv_video_paly = null;
			}
		}
	};
	
	public void addJavaScriptMap(Object obj, String objName) {
		wv_video_paly.addJavascriptInterface(obj, objName);
	}
}
