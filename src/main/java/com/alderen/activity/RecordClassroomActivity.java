/*
 * Shows the recorded-lessons list as a local HTML page in a WebView, inside a left sliding menu
 * that leads to the other screens. The page calls back through the RecordData bridge to read the
 * server base URL, open the playback screen with a lesson's name, id and URL, show toasts, write
 * logs and ask for the menu. Menu toggles asked for from JavaScript go through mHandler, so the
 * menu is changed on the main thread. Back closes the menu first, then steps back in WebView
 * history, and only then asks whether to quit.
 */
package com.alderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.alderen.utils.Const;
import com.alderen.utils.ExitApp;
import com.alderen.utils.Loading;
import com.alderen.utils.SavePreferences;

public class RecordClassroomActivity extends Activity implements
		GestureDetector.OnGestureListener {

	/**
	 * Holds the activity itself and serves as the Context for intents, dialogs, toasts and
	 * preference reads, including inside the inner bridge and listener classes.
	 */
	private final RecordClassroomActivity TAG = this;
	private SlidingMenu slidingMenu;
	private TextView allClass;
	private TextView livingClass;
	private TextView record;
	private TextView setting;
	private GestureDetector gd;
	private WebView wv_record;
	/**
	 * Loading dialog for the page load in progress; it is null when no dialog is showing, and the
	 * WebView callbacks check this so they never show a second one.
	 */
	private Loading ld = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_classroom);
		ExitApp.getInstance().addActivity(TAG);
		// The activity is its own gesture listener; onTouchEvent feeds touches here so that
		// onFling can close the menu.
		gd = new GestureDetector(TAG);
		initMenu(); // 初始化左侧边栏
		wv_record = (WebView) findViewById(R.id.wv_record);
		wv_record.loadUrl("file:///android_asset/record.html");

		WebSettings wSetting = wv_record.getSettings();
		wSetting.setJavaScriptEnabled(true);
		wv_record.setHorizontalScrollBarEnabled(false); // 是否显示水平滚动条
		wv_record.setVerticalScrollBarEnabled(false); // 是否显示垂直滚动条
		// Network images stay blocked and are not loaded until onPageFinished turns both settings
		// back on.
		wSetting.setBlockNetworkImage(true);
		wSetting.setLoadsImagesAutomatically(false);
		wv_record.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// If a redirect or second start comes while a dialog is already up, that dialog is
				// reused and no second one is stacked.
				if (ld == null) {
					ld = Loading.createDialog(TAG);
					ld.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				wSetting.setBlockNetworkImage(false);
				wSetting.setLoadsImagesAutomatically(true);
				if (ld != null) {
					ld.dismiss();
					// Clearing the field lets the next page load create a fresh dialog.
					ld = null;
				}
				super.onPageFinished(view, url);
			}
		});
		// Exposes RecordData to the page's JavaScript as the global object RecordData; only its
		// @JavascriptInterface methods can be called from the page.
		wv_record.addJavascriptInterface(new RecordData(), "RecordData");
	}

	/**
	 * Builds a left menu that opens by a swipe anywhere over the content and leaves
	 * slidingmenu_offset of the content visible, then wires its four entries to the shared click
	 * handler.
	 */
	private void initMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setMenu(R.layout.slidingmenu);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

		allClass = (TextView) slidingMenu.findViewById(R.id.allClass);
		livingClass = (TextView) slidingMenu.findViewById(R.id.livingClass);
		record = (TextView) slidingMenu.findViewById(R.id.record);
		setting = (TextView) slidingMenu.findViewById(R.id.setting);

		allClass.setOnClickListener(new myOnClickListener());
		livingClass.setOnClickListener(new myOnClickListener());
		record.setOnClickListener(new myOnClickListener());
		setting.setOnClickListener(new myOnClickListener());
	}

	private class myOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.allClass:
				Intent intent_video = new Intent(TAG, MainActivity.class);
				startActivity(intent_video);
				slidingMenu.showContent();
				break;

			case R.id.livingClass:

				slidingMenu.showContent();
				break;

			case R.id.record:
				Intent intent_record = new Intent(TAG, RecordClassroomActivity.class);
				startActivity(intent_record);
				slidingMenu.showContent();
				break;

			case R.id.setting:
				Intent intent_setting = new Intent(TAG, SettingActivity.class);
				startActivity(intent_setting);
				slidingMenu.showContent();
				break;
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else {
				if (wv_record.canGoBack()) {
					wv_record.goBack();
				} else {
					isExit();
				}
			}
			break;

		case KeyEvent.KEYCODE_MENU:
			slidingMenu.toggle(true);
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gd.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	// 关闭菜单栏
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling leftward by more than 50 pixels (start X minus end X, e.g. 300 to 220 gives 80)
		// closes an open menu; every fling is reported as consumed.
		if (slidingMenu.isMenuShowing() && (e1.getX() - e2.getX()) > 50) {
			slidingMenu.showContent();
		}
		return true;
	}

	private @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				slidingMenu.toggle(); // 切换菜单
				break;
			}
		}
	};

	/**
	 * Bridge object whose annotated methods the page calls; WebView runs these calls on its own
	 * background thread, not the main thread.
	 */
	public final class RecordData {
		// 获取IP
		@JavascriptInterface
		public String getIP() {

			String ip = SavePreferences.getStr(TAG, Const.IP);
			String port = SavePreferences.getStr(TAG, Const.PORT);
			// If either value is missing, both fall back together, so a stored IP with no port
			// still yields the default host on port 80.
			if (ip == null || "".equals(ip) || port == null || "".equals(port)) {
				ip = "www.classroom-server.example";
				port = "80";
			}
			String mIP = "http://" + ip + ":" + port + "/";
			return mIP;
		}

		// 跳转到记录播放页面
		@JavascriptInterface
		public void toLivingPlayActivity(String livingName, String cr_id,
				String living_url) {
			// Passes the three values to RecordClassroomPlayActivity under the same keys its
			// onCreate reads back.
			Intent intent = new Intent(TAG, RecordClassroomPlayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("livingName", livingName);// 设置教室名称
			bundle.putString("cr_id", cr_id);// 设置教室ID
			bundle.putString("living_url", living_url);// 设置直播地址
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@JavascriptInterface
		public void myToast(String msg) {
			Toast.makeText(TAG, msg, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void openMenu() {
			// The menu must not be changed from the bridge thread, so message 0 is posted to
			// mHandler, which toggles it on the main thread.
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
			Log.i("WEBINFO", message);
		}
	}

	/**
	 * Rounds to the nearest pixel: 60 dp at density 1.5 gives 90 + 0.5 = 90.5, cast to 90; at
	 * density 2 it gives 120.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Shows a quit confirmation with a 60 dp centered title; confirming calls
	 * ExitApp.getInstance().exit(), with which onCreate registered this activity, and cancelling
	 * only closes the dialog.
	 */
	private void isExit() {
		TextView title = new TextView(TAG);
		title.setText("是否退出微课云？");
		title.setHeight(dip2px(this, 60));
		title.setGravity(Gravity.CENTER);

		final AlertDialog.Builder exitDialog = new AlertDialog.Builder(TAG);
		exitDialog.setCustomTitle(title);

		exitDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ExitApp.getInstance().exit();
					}
				});

		exitDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		exitDialog.show();
	}

}
