/*
 * Plays a video inside a WebView that loads play.html from the app assets. Title, teacher, URL and
 * info come from the intent extras and are handed to the page's script through a VideoInfo bridge.
 * The page can also finish the activity, show a toast, or call stopLoading, which passes message 0
 * to mHandler so that the WebView is paused, stopped and dropped on the main thread.
 * myWebChromeClient handles fullscreen by swapping the WebView in fl_content for the player's view
 * and forcing landscape, then swapping back on hide. A loading dialog is shown from page start
 * until the page finishes.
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
import android.widget.Toast;

import com.alderen.utils.ExitApp;
import com.alderen.utils.Loading;

/**
 * @description: 播放界面
 */

public class VideoPlayActivity extends Activity {

	/**
	 * These four fields are set from the extras in onCreate and returned unchanged to the page
	 * script through VideoInfo.
	 */
	private String videoName;
	private String teacher;
	private String videoUrl;
	private String info;
	
	private FrameLayout fl_content;
	/**
	 * Non-null exactly while a fullscreen view is shown; onBackPressed uses it to choose between
	 * leaving and exiting fullscreen.
	 */
	private View myView;
	private WebChromeClient.CustomViewCallback myCallback = null;
	
	private final VideoPlayActivity TAG = this;
	/**
	 * Non-null only between page start and page finish. The null check keeps a single dialog when
	 * several starts come before a finish.
	 */
	private Loading ld = null;
	
	private WebView wv_video_paly;

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		ExitApp.getInstance().addActivity(TAG);

		Intent intent = getIntent();
		// The starting intent must carry extras; each missing key yields null here.
		Bundle bundle = intent.getExtras();
		videoName = bundle.getString("videoName");
		teacher = bundle.getString("teacher");
		videoUrl = bundle.getString("videoUrl");
		info = bundle.getString("info");

		//解决webview打开视频全屏问题
		fl_content = (FrameLayout)findViewById(R.id.fl_content);
		
		//加载界面，初始化
		webinit();
	}

	
	/**
	 * The bridge object is added before loadUrl so play.html can reach VideoInfo while it loads.
	 */
	private void webinit() {
		wv_video_paly = (WebView) findViewById(R.id.wv_video_play);

		WebSettings wSetting = wv_video_paly.getSettings();
		wSetting.setJavaScriptEnabled(true);
		wSetting.setSupportZoom(false);
		wv_video_paly.setHorizontalScrollBarEnabled(false);//水平不显示
	    wv_video_paly.setVerticalScrollBarEnabled(false); //垂直不显示
		//添加一个对象videoInfo，让html调用
		wv_video_paly.addJavascriptInterface(new VideoInfo(), "VideoInfo");
		wv_video_paly.loadUrl("file:///android_asset/play.html");
		//解决全屏视频问题
		wv_video_paly.setWebChromeClient(new myWebChromeClient());
		wv_video_paly.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded in this same WebView, and returning true marks it as
				// handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				//创建进度条
				if(ld==null){
					ld = Loading.createDialog(TAG);
					ld.show();
				}

				super.onPageStarted(view, url, favicon);
			}
			
			 @Override
             public void onPageFinished(WebView view, String url) {
                 //页面加载完毕，销毁动画
             	if(ld!=null){
             		ld.dismiss();
             		ld=null;
     			 }
             	
                 super.onPageFinished(view, url);
             }

		});		
	}
	
	//处理webview横竖屏转换时，播放界面信息不丢失
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    // The WebView may already be null after stopLoading, so its state is saved only while it
	    // exists.
	    if(wv_video_paly != null)
	    {
	        wv_video_paly.saveState(outState);
	    }
	    super.onSaveInstanceState(outState);
	}
	
	/**
	 * Works only while wv_video_paly is non-null, that is after onCreate and before stopLoading
	 * runs.
	 */
	public void addJavaScriptMap(Object obj,String objName){
		
		wv_video_paly.addJavascriptInterface(obj,objName);
	}
	
	/**
	 * Methods marked JavascriptInterface are callable from the page under the name VideoInfo. The
	 * getters return the extras read in onCreate.
	 */
	public final class VideoInfo {

		//获取视频名
		@JavascriptInterface
		public String getVideoName() {
			return videoName;
		}

		//获取视频链接
		@JavascriptInterface
		public String getVideoUrl() {
			return videoUrl;
		}

		//获取老师名
		@JavascriptInterface
		public String getTeacher() {
			return teacher;
		}
		
		@JavascriptInterface
		public String getInfo() {
			return info;
		}

		//点击返回
		@JavascriptInterface
		public void back() {
			TAG.finish();
		}

		//当停止播放的时候，停止webview的加载
		@JavascriptInterface
		public void stopLoading()
		{
			// Work on the WebView is handed to mHandler, which was created with the activity on
			// the main thread, rather than done on the calling thread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = new Message();
					msg.what = 0;
					mHandler.sendMessage(msg);
				}
			}).start();
			
		}
		
		@JavascriptInterface
		public void mtoast(String msg)
		{
			Toast.makeText(TAG, msg, Toast.LENGTH_SHORT).show(); 
		}
	}

	@Override
	public void onBackPressed() {
		
		//未处于全屏播放时，暂停视频并返回
		if(myView == null){
			// When not in fullscreen, mpause() in the page pauses the video before leaving, unless
			// stopLoading has already let the WebView go. In fullscreen, Back only exits fullscreen.
			if(wv_video_paly != null){
				wv_video_paly.loadUrl("javascript:mpause()");
			}
			super.onBackPressed();
		}else{
			// A fresh client instance is enough here because onHideCustomView uses only fields of
			// the activity.
			new myWebChromeClient().onHideCustomView();
		}
	}

	//退出界面时关闭视频播放
		private Handler mHandler = new Handler()
		{
			@SuppressLint("NewApi")
			@Override
			public void handleMessage(Message msg)
		 	{
				// Only what 0 is handled. Once the WebView is set to null, onBackPressed and
				// onSaveInstanceState skip it.
				switch (msg.what)
				{
				case 0:
					if(wv_video_paly != null)
					{
						wv_video_paly.onPause();
						wv_video_paly.stopLoading();
						wv_video_paly = null;
					}
					break;
				}
		 	}
		};
	
	/**
	 * Keeps page alerts silent and switches between the inline WebView and the player's fullscreen
	 * view.
	 */
	public class myWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			 // 直接确认js的Alert，不弹出对话框
			result.confirm();
			return true;
		}
		
		//在页面全屏显示
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
	
	        // A second show request while already fullscreen is refused at once, so the first view
	        // stays.
	        if (myView != null) {
	            callback.onCustomViewHidden();
	            return;
	        }

	        fl_content.removeView(wv_video_paly);
	        fl_content.addView(view);
	        // Landscape is forced only while fullscreen and is returned to SCREEN_ORIENTATION_USER
	        // on hide.
	        TAG.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        myView = view;
	        myCallback = callback;
	    }

		//当隐藏全屏时调用父类函数，使html代码能够正常显示
	    @Override
	    public void onHideCustomView() {
	    	if (myView != null) {
	    		fl_content.removeView(myView);
	            myView = null;
	            fl_content.addView(wv_video_paly);
	            TAG.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	            // The callback is told only after the WebView is back in fl_content.
	            myCallback.onCustomViewHidden();
	        }
	    }

	    @Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
	        // Forwards page console output to logcat with its source and line.
	        Log.d("ZR", consoleMessage.message() + " at " +
	                consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
	         return super.onConsoleMessage(consoleMessage);
	    }
	}
}
