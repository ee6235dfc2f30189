/*
 * Plays one live stream in a WebView page, using the name, description, URL and author that
 * LivingActivity passes as intent extras. The page reads these values back through the LivingInfo
 * bridge. Links to skin.html pages keep default handling; asset URLs, the stream URL itself, and
 * http URLs on the configured server's host and port load in place, and others open externally.
 * Script alerts are confirmed without a dialog, and Back tells the page to pause before the
 * activity finishes.
 */
package com.alderen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderen.utils.Const;
import com.alderen.utils.ExitApp;
import com.alderen.utils.Loading;
import com.alderen.utils.SavePreferences;

public class LivingPlayActivity extends Activity {

	private WebView wv_video_paly;
	private final LivingPlayActivity TAG = this;
	private Loading ld = null;
	private String livingName, author, living_url, livecontent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_living_play);
		ExitApp.getInstance().addActivity(TAG);

		// 获取数据
		Intent intent = getIntent();
		// The launching intent must carry extras; the keys match those set in
		// LivingData.toLivingPlayActivity.
		Bundle bundle = intent.getExtras();
		livingName = bundle.getString("livingName");
		author = bundle.getString("author");
		living_url = bundle.getString("living_url");
		livecontent = bundle.getString("livecontent");

		webinit();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void webinit() {
		wv_video_paly = (WebView) findViewById(R.id.wv_video_play);
		final WebSettings wSetting = wv_video_paly.getSettings();
		wSetting.setJavaScriptEnabled(true);
		wSetting.setSupportZoom(false);
		wv_video_paly.setHorizontalScrollBarEnabled(false);
		wv_video_paly.setVerticalScrollBarEnabled(false);
		// The interface takes effect only for pages loaded after it is added, so it comes before
		// loadUrl.
		wv_video_paly.addJavascriptInterface(new LivingInfo(), "LivingInfo");
		wv_video_paly.loadUrl("file:///android_asset/livingplay.html");
		wv_video_paly.setWebChromeClient(new myWebChromeClient());
		wv_video_paly.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.endsWith("skin.html")) {
					if (!isAppUrl(url)) {
						openExternal(url);
						return true;
					}
					view.loadUrl(url);
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (ld == null) {
					ld = Loading.createDialog(TAG);
					ld.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (ld != null) {
					ld.dismiss();
					ld = null;
				}
			}

		});
	}

	private boolean isAppUrl(String url) {
		if (url == null) {
			return false;
		}
		if (url.startsWith("file:///android_asset/") || url.equals(living_url)) {
			return true;
		}
		String ip_ = SavePreferences.getStr(TAG, Const.IP);
		String port_ = SavePreferences.getStr(TAG, Const.PORT);
		if (ip_ == null || "".equals(ip_) || port_ == null || "".equals(port_)) {
			ip_ = "www.courses.example";
			port_ = "80";
		}
		Uri target = Uri.parse(url);
		Uri server = Uri.parse("http://" + ip_ + ":" + port_ + "/");
		return "http".equalsIgnoreCase(target.getScheme())
				&& server.getHost() != null
				&& server.getHost().equalsIgnoreCase(target.getHost())
				&& portOf(server) == portOf(target);
	}

	/**
	 * A URL without an explicit port counts as 80, the http default, because only http targets
	 * pass the scheme check.
	 */
	private static int portOf(Uri uri) {
		return uri.getPort() != -1 ? uri.getPort() : 80;
	}

	private void openExternal(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Runs the page's mpause function before the activity closes.
		wv_video_paly.loadUrl("javascript:mpause()");
		super.onBackPressed();
	}

	public class myWebChromeClient extends WebChromeClient {

		/**
		 * Confirming and returning true ends the alert at once, so the script goes on with no
		 * dialog shown.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			result.confirm();
			return true;
		}

	}

	public final class LivingInfo {

		@JavascriptInterface
		public String getLivingName() {
			return livingName;
		}

		@JavascriptInterface
		public String getLivingUrl() {
			return living_url;
		}

		@JavascriptInterface
		public String getAuthor() {
			return author;
		}

		@JavascriptInterface
		public String getLivecontent() {
			return livecontent;
		}

		@JavascriptInterface
		public void back() {
			TAG.finish();
		}

		@JavascriptInterface
		public void mLog(String str) {
			Log.i("网页数据", str);
		}
	}
}
