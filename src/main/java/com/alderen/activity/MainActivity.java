/*
 * Hosts the main screen: a WebView showing a bundled HTML video list, with a left sliding menu and
 * a JavaScript bridge. Links inside the app load in the WebView and other links go to an external
 * app; a loading dialog covers each page load. The page's script calls VideoData methods for the
 * server address, saved user id, toasts and opening video playback. Menu toggling and clearing
 * back history are posted through mHandler. A menu item acts on a tap only when onTouch has
 * recorded it on press and onTouchEvent later sees a short finger movement.
 */
package com.alderen.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ActivityNotFoundException;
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

public class MainActivity extends Activity implements View.OnTouchListener {

	/**
	 * The activity itself, used as the Context for dialogs, intents, toasts and preference reads.
	 */
	private final MainActivity TAG = this;
	/**
	 * Non-null only while a page is loading, so a second onPageStarted before onPageFinished does
	 * not open another dialog.
	 */
	private Loading ld = null;						// 加载提示
	private float startX = 0;						// 获取手指按下左滑屏的X坐标值
	private TextView allClass;						//菜单
	private TextView livingClass;
	private TextView record;
	private TextView setting;
	/**
	 * Menu item that received the last ACTION_DOWN, set by onTouch; onTouchEvent reads it on
	 * ACTION_UP and then clears it.
	 */
	private View mView = null;
	/**
	 * Read once in onCreate; loginTip saves false, so its check runs at most once per stored true
	 * value.
	 */
	private boolean isAfterJuly;					// 是否首次运行升级版后
	
	private WebView wv_video;						// 视频列表WebView控件
	private SlidingMenu slidingMenu;				// SlidingMenu控件
	
	//匿名内部类临时提供一个Message对象,handleMessage方法。
	private Handler mHandler = new Handler() {
		
		// Built in a field initializer on the main thread, so it runs there; what 0 toggles the
		// menu and what 1 clears WebView history, both sent by the bridge methods whose calls
		// arrive off the main thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				slidingMenu.toggle();				// 切换菜单显示状态
				break;
			case 1:
				wv_video.clearHistory();			// 清除wv的返回历史
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 添加Activity
		ExitApp.getInstance().addActivity(TAG);
		initMenu();
		// 获取视频列表Html的WebView
		wv_video = (WebView) findViewById(R.id.wv_video);
		wv_video.loadUrl("file:///android_asset/video.html");
		final WebSettings wSetting = wv_video.getSettings();
		wSetting.setJavaScriptEnabled(true);// 设置WebView是否支持Js
		wv_video.setHorizontalScrollBarEnabled(false);// 水平不显示滚动条
		wv_video.setVerticalScrollBarEnabled(false);// 垂直不显示滚动条
		// 关闭加载图片以减少加载量
		wSetting.setBlockNetworkImage(true);
		// Images stay off only until the first onPageFinished turns them on; nothing turns them
		// off again for later pages.
		wSetting.setLoadsImagesAutomatically(false);
		wv_video.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// In-app URLs load in this WebView. Anything else goes to an external app; if no
				// app can handle it, the failure is only logged. Either way the link is consumed by
				// returning true.
				if (isAppUrl(url)) {
					view.loadUrl(url);// 使用当前WebView处理跳转
					return true;
				}
				// 其他地址交给系统浏览器打开
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.e("Main", e.toString());
				}
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 显示加载提示
				if (ld == null) {
					// Created with the activity as its context and dismissed in onPageFinished,
					// which also resets the field to null.
					ld = Loading.createDialog(TAG);
					ld.show();
				}
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// 取消加载提示
				if (ld != null) {
					ld.dismiss();
					ld = null;
				}
				// 打开加载图片以显示
				wSetting.setBlockNetworkImage(false);
				wSetting.setLoadsImagesAutomatically(true);
				super.onPageFinished(view, url);
			}
		});
		// Each bridge method runs when the page's script calls it, on a WebView thread rather than
		// the main thread.
		wv_video.addJavascriptInterface(new VideoData(), "VideoData");//添加JS调用函数类
		// When the stored flag is true, loginTip may show a re-login toast and then saves the flag
		// as false.
		isAfterJuly = SavePreferences.getBoolean2(TAG, Const.ISAFTERJULY);
		if(isAfterJuly){
			loginTip();
		}
	}
	
	// 是否为本地页面或已设置的服务器地址
	private boolean isAppUrl(String url) {
		// Bundled asset pages always count as in-app; other URLs count only if their scheme is
		// http or https and host and port match the address from getIP.
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:///android_asset/")) {
			return true;
		}
		Uri target = Uri.parse(url);
		Uri server = Uri.parse(new VideoData().getIP());
		String scheme = target.getScheme();
		if (scheme == null || server.getHost() == null || target.getHost() == null) {
			return false;
		}
		int port = target.getPort();
		if (port == -1) {
			if ("http".equalsIgnoreCase(scheme)) {
				port = 80;
			} else if ("https".equalsIgnoreCase(scheme)) {
				port = 443;
			}
		}
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& server.getHost().equalsIgnoreCase(target.getHost())
				&& port == server.getPort();
	}

	// 初始化侧滑菜单
	private void initMenu() {
		// Attaches a left menu over the whole content, with a full-screen swipe area, then wires
		// the four menu TextViews.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN); // 设置全屏可划出
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset); // 设置内容与抽屉宽度
		slidingMenu.setMenu(R.layout.slidingmenu);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		allClass = (TextView) slidingMenu.findViewById(R.id.allClass);
		livingClass = (TextView) slidingMenu.findViewById(R.id.livingClass);
		record = (TextView) slidingMenu.findViewById(R.id.record);
		setting = (TextView) slidingMenu.findViewById(R.id.setting);

		//入侵式处理
		allClass.setOnTouchListener(this);
		// The touch listener only records the pressed item; the tap itself is decided later in
		// onTouchEvent.
		livingClass.setOnTouchListener(this);
		record.setOnTouchListener(this);
		setting.setOnTouchListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open menu, then steps back through WebView history, and only
			// with neither asks to exit.
			if (slidingMenu.isMenuShowing()) { // 如果Menu打开就自动关闭
				slidingMenu.showContent();
			} else {
				if (wv_video.canGoBack()) {
					// WebView中是否有可返回历史
					wv_video.goBack();
				} else {
					// 弹出退出提示
					isExit();
				}
			}
			break;

		case KeyEvent.KEYCODE_MENU: // 打开与关闭Menu
			slidingMenu.toggle(true);
			break;
		default:
			break;
		}

		// Every key, handled or not, returns false.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// startX is set on every down press, so each gesture compares against its own start.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			 startX = event.getX();
			 Log.i("Main", startX+"");//打印按下时的X坐标
		}

		//当手指抬起时
		if(event.getAction() == MotionEvent.ACTION_UP){
			Log.i("Main", "开始X坐标"+startX);//打印按下时的X坐标
			// Finger moved left more than 30 px, e.g. down at 200 and up at 150, gives 50, so the
			// menu closes and no item is activated.
			if(startX - event.getX() > 30){
				mView = null;
				if(slidingMenu.isMenuShowing()){//如果菜单为展开，则收缩
					slidingMenu.showContent();
					return false;
				}else{
					return false;
				}
			}else if(Math.abs(event.getX() - startX) < 30){//左右误差小于30px不算滑动
				if(mView != null){//滑动无效
					if(slidingMenu.isMenuShowing()){//如果菜单为展开，则点击
						slideOrClick(mView);
					}
				}
			}
			mView = null;// 每次抬起后清除，下次只认新按下的菜单项
		}
		return false;
	}
	
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		// Rounds to nearest: 60 dp at density 2.0 gives 120.5, cast to 120 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 退出提示
	private void isExit() {
		TextView title = new TextView(TAG);
		title.setText("是否退出微课云？");
		title.setHeight(dip2px(this, 60));
		title.setGravity(Gravity.CENTER);
		final AlertDialog.Builder exitDialog = new AlertDialog.Builder(TAG);
		exitDialog.setCustomTitle(title);
		exitDialog.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Closes every activity registered with ExitApp, this one included.
						ExitApp.getInstance().exit();
					}
				});
		exitDialog.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		exitDialog.show();
	}

	// 设置监听器
	private class myOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.allClass:
				wv_video.loadUrl("javascript:backToIndex()");
				slidingMenu.showContent();
				break;
			case R.id.livingClass:
				Intent intent_living = new Intent(TAG, LivingActivity.class);
				startActivity(intent_living);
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
			default:
				break;
			}
		}

	}

	//入侵式处理
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the press is not consumed and later events of the gesture still reach
		// the activity.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			mView = v;
			Log.i("Main", v.toString());//打印第一次按下对象
		}
		return false;
	}
	
	//slide滑动或者点击
	private void slideOrClick(View v){
		// allClass calls the page's backToIndex script function; the other items start their
		// activities; each case then closes the menu.
		int id = v.getId();
		switch (id) {
		case R.id.allClass:
			wv_video.loadUrl("javascript:backToIndex()");
			slidingMenu.showContent();
			break;
		case R.id.livingClass:
			Intent intent_living = new Intent(TAG, LivingActivity.class);
			startActivity(intent_living);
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
		default:
			break;
		}
	}

	// 供Js脚本调用的方法，调用方式为window.VideoData.xxx()
	public final class VideoData {
		// html文件中调用方法
		@JavascriptInterface
		public String getIP() { // 获取Ip
			// Falls back to a built-in host and port 80 when either saved value is null or empty,
			// so both must be set for a custom address.
			String ip = SavePreferences.getStr(TAG, Const.IP);
			String port = SavePreferences.getStr(TAG, Const.PORT);
			if (ip == null || "".equals(ip) || port == null || "".equals(port)) {
				ip = "www.videocourse.example";
				port = "80";
			}
			String mIP = "http://" + ip + ":" + port + "/";
			return mIP;
		}

		@JavascriptInterface
		public void toVideoPlayActivity(String videoName, String teacher,
				String videoUrl, String info) {// 跳转视频播放界面
			// The four strings go in as Bundle extras under their parameter names.
			Intent intent = new Intent(TAG, VideoPlayActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("videoName", videoName);
			bundle.putString("teacher", teacher);
			bundle.putString("videoUrl", videoUrl);
			bundle.putString("info", info);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		@JavascriptInterface
		public void openMenu() {
			// Sends what 0 so mHandler toggles the menu on the main thread.
			new Thread(new Runnable() { // 子线程Handler
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			}).start();
		}
		
		@JavascriptInterface
		public void mToast(String msg) {//Toast信息
			Toast.makeText(TAG, msg, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void clearBackHistory() {
			// Sends what 1 so mHandler clears WebView history on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
			}).start();
		}

		@JavascriptInterface
		public String getUsername() {// 获取已保存的userid
			String userid = SavePreferences.getStr(TAG, Const.SYSUSERID);
			return userid;
		}
	}
	
	private void loginTip(){
		// Shows the re-login toast only when a user name is saved but no user id is.
		String username = SavePreferences.getStr(TAG, Const.USER);
		String userid = SavePreferences.getStr(TAG, Const.SYSUSERID);
		if(!username.equals("")&&userid.equals("")){
			Toast.makeText(TAG, "首次更新至201507021后版本\n请先重新登录", Toast.LENGTH_LONG).show();
		}
		// Saved as false whether or not the toast was shown.
		SavePreferences.save(TAG, Const.ISAFTERJULY, false);
	}
}
