/*
 * Shows a bundled live-class page in a WebView, with a left sliding menu that opens the other
 * screens. The page calls back into Java through the LivingData bridge to get the server base URL,
 * open the play screen, show toasts and open the menu. Links on the asset path, or on the
 * configured server's scheme, host and port, load in place; any other link goes to an external
 * viewer. Menu items record the touched view on touch-down, and onTouchEvent acts on it at release
 * only for a near-still tap while the menu shows.
 */
package com.alderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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

public class LivingActivity extends Activity implements OnTouchListener {

	private TextView allClass; // 全部课程
	private TextView livingClass; // 在线直播
	private TextView setting; // 设置
	private TextView record; // 最近播放
	private WebView wv_living;
	/**
	 * Menu item last touched down; onTouch sets it and every release in onTouchEvent clears it.
	 */
	private View mView;

	private final LivingActivity TAG = this;
	/**
	 * Loading dialog of the current page load, null when none is showing, so onPageStarted never
	 * stacks a second one.
	 */
	private Loading ld = null;
	private float startX = 0;

	private SlidingMenu slidingMenu;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_living);
		ExitApp.getInstance().addActivity(TAG);
		initMenu();
		wv_living = (WebView) findViewById(R.id.wv_living);
		wv_living.loadUrl("file:///android_asset/living.html");
		final WebSettings wSetting = wv_living.getSettings();
		wSetting.setJavaScriptEnabled(true);
		wv_living.setHorizontalScrollBarEnabled(false);
		wv_living.setVerticalScrollBarEnabled(false);
		// Network images stay blocked and are not loaded automatically until onPageFinished lifts
		// both settings.
		wSetting.setBlockNetworkImage(true);
		wSetting.setLoadsImagesAutomatically(false);
		wv_living.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// In-app URLs are loaded by this WebView itself and others go to openExternal;
				// true is returned either way because the load is handled here.
				if (!isAppUrl(url)) {
					openExternal(url);
					return true;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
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
					ld = null;
				}
				super.onPageFinished(view, url);
			}
		});
		// Page script reaches this object as LivingData; its methods run on a WebView thread, not
		// the UI thread.
		wv_living.addJavascriptInterface(new LivingData(), "LivingData");
	}

	private boolean isAppUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:///android_asset/")) {
			return true;
		}
		Uri target = Uri.parse(url);
		Uri server = Uri.parse(new LivingData().getIP());
		return server.getScheme() != null
				&& server.getScheme().equalsIgnoreCase(target.getScheme())
				&& server.getHost() != null
				&& server.getHost().equalsIgnoreCase(target.getHost())
				&& portOf(server) == portOf(target);
	}

	private static int portOf(Uri uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	/**
	 * If no app handles ACTION_VIEW for the URL, the exception is only logged and the click does
	 * nothing.
	 */
	private void openExternal(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The menu must be attached before its item views can be looked up through it; all four items
	 * share this activity's onTouch.
	 */
	private void initMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);// 设置左右滑菜单
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);// 设置要使菜单滑动，触碰屏幕的范围
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);// 设置slidingMenu的宽度属性
		slidingMenu.setMenu(R.layout.slidingmenu);// 设置slideMenu的布局layout
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		allClass = (TextView) slidingMenu.findViewById(R.id.allClass);
		livingClass = (TextView) slidingMenu.findViewById(R.id.livingClass);
		record = (TextView) slidingMenu.findViewById(R.id.record);
		setting = (TextView) slidingMenu.findViewById(R.id.setting);
		allClass.setOnTouchListener(this);
		livingClass.setOnTouchListener(this);
		record.setOnTouchListener(this);
		setting.setOnTouchListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the menu with animation. Back first closes an open menu, then steps back in
		// WebView history, and asks to exit only when no history is left. Every key returns false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			slidingMenu.toggle(true);
			break;
		case KeyEvent.KEYCODE_BACK:
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else if (wv_living.canGoBack()) {
				wv_living.goBack();
			} else {
				isExit();
			}
			break;
		default:
			break;
		}
		return false;
	}

	// 重写onTouchEvent方法，是手指向左边滑动时，sidn_menu关闭
	public boolean onTouchEvent(MotionEvent event) {
		// Example: down at x=200 and up at x=150 is a 50 px leftward swipe that closes the menu;
		// up at x=190 moves 10 px and counts as a tap on the recorded item. A move of exactly 30
		// px, or of 30 px or more to the right, does neither.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = event.getX();
			Log.i("Main", "starx---" + startX);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (startX - event.getX() > 30) {
				if (slidingMenu.isMenuShowing()) {
					slidingMenu.showContent();
				}
			} else if (Math.abs(event.getX() - startX) < 30) {
				if (mView != null && slidingMenu.isMenuShowing()) {
					slideOrClick(mView);
				}
			}
			// The recorded item serves one release only.
			mView = null;
		}
		return false;
	}

	// dp转px
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 2.0, 60 dp gives
		// 120.5, so 120 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Confirming ends every activity registered with ExitApp; cancelling only closes the dialog.
	 */
	private void isExit() {
		TextView title = new TextView(TAG);
		title.setText("是否退出微课云？");
		title.setHeight(dip2px(LivingActivity.this, 60f));
		title.setGravity(Gravity.CENTER);

		AlertDialog.Builder exitDialog = new AlertDialog.Builder(TAG);
		exitDialog.setCustomTitle(title);
		exitDialog.setPositiveButton("确定",
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ExitApp.getInstance().exit();
					}
				});
		exitDialog.setNegativeButton("取消",
				new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		exitDialog.show();
	}

	private class myOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.allClass: {
				Intent intent_video = new Intent(TAG, MainActivity.class);
				startActivity(intent_video);
				slidingMenu.showContent();
				break;
			}
			case R.id.livingClass: {
				slidingMenu.showContent();
				break;
			}
			case R.id.record: {
				Intent intent_record = new Intent(TAG, RecordClassroomActivity.class);
				startActivity(intent_record);
				slidingMenu.showContent();
				break;
			}
			case R.id.setting: {
				Intent intent_setting = new Intent(TAG, SettingActivity.class);
				startActivity(intent_setting);
				slidingMenu.showContent();
				break;
			}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mView = v;
		}
		return false;
	}

	/**
	 * All courses, recent records and settings each start their screen and then close the menu;
	 * the live item is this screen, so it only closes the menu.
	 */
	private void slideOrClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.allClass: {
			Intent intent_video = new Intent(TAG, MainActivity.class);
			startActivity(intent_video);
			slidingMenu.showContent();
			break;
		}
		case R.id.livingClass: {
			slidingMenu.showContent();
			break;
		}
		case R.id.record: {
			Intent intent_record = new Intent(TAG, RecordClassroomActivity.class);
			startActivity(intent_record);
			slidingMenu.showContent();
			break;
		}
		case R.id.setting: {
			Intent intent_setting = new Intent(TAG, SettingActivity.class);
			startActivity(intent_setting);
			slidingMenu.showContent();
			break;
		}
		}
	}

	/**
	 * Created on the UI thread, so a message with what 0 toggles the menu there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				slidingMenu.toggle();
				break;
			}
			}
		}

	};

	public final class LivingData {

		@JavascriptInterface
		public String getIP() {
			String ip_ = SavePreferences.getStr(TAG, Const.IP);
			String port_ = SavePreferences.getStr(TAG, Const.PORT);
			if (ip_ == null || "".equals(ip_) || port_ == null || "".equals(port_)) {
				ip_ = "www.courses.example";
				port_ = "80";
			}
			String mIP = "http://" + ip_ + ":" + port_ + "/";
			return mIP;
		}

		@JavascriptInterface
		public void toLivingPlayActivity(String livingName, String livecontent,String living_url,String author) {
			Intent intent = new Intent(TAG, LivingPlayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("livingName", livingName);
			bundle.putString("livecontent", livecontent);
			bundle.putString("living_url", living_url);
			bundle.putString("author", author);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@JavascriptInterface
		public void myToast(String msg) {
			Toast.makeText(TAG, msg, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void openMenu() {
			// Bridge calls arrive off the UI thread, so the toggle is posted through mHandler
			// rather than touching the menu here.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}
}
