/*
 * Robolectric tests for the web list screens for videos, live classes and recorded classrooms, and
 * for the player that each list opens. bridge() fetches the object a screen registered under a
 * name, and the test calls it as the page would. open() then takes the intent the list started and
 * builds that player, whose own bridge must hand back the same extras. Player tests also check the
 * page each WebView loaded, the fullscreen view swap, and that Back sends mpause to the page
 * before the player finishes.
 */
package com.alderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The list screens and their players. Robolectric's WebView runs no script, so each test calls the
 * bridge object that the activity registered, as its page does.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@Test
	public void videoListOpensPlayerWithItsExtras() {
		MainActivity list = Robolectric.setupActivity(MainActivity.class);
		MainActivity.VideoData bridge = (MainActivity.VideoData) bridge(list, R.id.wv_video, "VideoData");
		// The bridge gives the page the server address, built here from the default host and port.
		assertEquals("http://www.videocourse.example:80/", bridge.getIP());
		// The list starts the player with these four values as extras.
		bridge.toVideoPlayActivity("Java基础", "王老师", "http://media.example/java.mp4", "变量");

		VideoPlayActivity player = open(list, VideoPlayActivity.class);
		VideoPlayActivity.VideoInfo info = (VideoPlayActivity.VideoInfo) bridge(player, R.id.wv_video_play, "VideoInfo");
		assertEquals("file:///android_asset/play.html", page(player, R.id.wv_video_play));
		assertEquals("Java基础", info.getVideoName());
		assertEquals("王老师", info.getTeacher());
		assertEquals("http://media.example/java.mp4", info.getVideoUrl());
		assertEquals("变量", info.getInfo());
		// back() on the player's bridge finishes the player.
		info.back();
		assertTrue(player.isFinishing());
	}

	@Test
	public void videoPlayerFullscreenSwapsViewsAndBackPausesAndLeaves() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
				.putExtra("videoName", "Java基础");
		VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
		WebView wv = player.findViewById(R.id.wv_video_play);
		ViewGroup content = player.findViewById(R.id.fl_content);
		// A plain View is passed in as the custom fullscreen view.
		View full = new View(player);
		boolean[] hidden = new boolean[1];
		// onShowCustomView puts the view in place of the WebView in the content frame; the
		// callback records when the activity calls onCustomViewHidden.
		shadowOf(wv).getWebChromeClient().onShowCustomView(full, () -> hidden[0] = true);
		assertSame(full, content.getChildAt(0));
		assertEquals(1, content.getChildCount());

		// While the player is fullscreen, Back only brings the WebView back and hides the custom
		// view; the player does not finish.
		MainActivityTest.pressKey(player, KeyEvent.KEYCODE_BACK);
		assertSame(wv, content.getChildAt(0));
		assertTrue(hidden[0]);
		assertFalse(player.isFinishing());

		// The next Back loads mpause into the page to pause playback, then finishes the player.
		MainActivityTest.pressKey(player, KeyEvent.KEYCODE_BACK);
		assertEquals("javascript:mpause()", page(player, R.id.wv_video_play));
		assertTrue(player.isFinishing());
	}

	@Test
	public void liveListOpensPlayerAndLinksOffTheServerGoToAnotherApp() {
		LivingActivity list = Robolectric.setupActivity(LivingActivity.class);
		assertEquals("file:///android_asset/living.html", page(list, R.id.wv_living));
		WebView wv = list.findViewById(R.id.wv_living);
		// A link away from the server returns true, so the WebView does not load it, and a VIEW
		// intent hands it to another app.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://elsewhere.example/a"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(list).getNextStartedActivity().getAction());

		LivingActivity.LivingData bridge = (LivingActivity.LivingData) bridge(list, R.id.wv_living, "LivingData");
		bridge.toLivingPlayActivity("高等数学直播", "极限与连续", "http://media.example/math.m3u8", "赵老师");
		LivingPlayActivity player = open(list, LivingPlayActivity.class);
		assertEquals("file:///android_asset/livingplay.html", page(player, R.id.wv_video_play));
		LivingPlayActivity.LivingInfo info = (LivingPlayActivity.LivingInfo) bridge(player, R.id.wv_video_play, "LivingInfo");
		assertEquals("高等数学直播", info.getLivingName());
		assertEquals("极限与连续", info.getLivecontent());
		assertEquals("http://media.example/math.m3u8", info.getLivingUrl());
		assertEquals("赵老师", info.getAuthor());

		MainActivityTest.pressKey(player, KeyEvent.KEYCODE_BACK);
		assertEquals("javascript:mpause()", page(player, R.id.wv_video_play));
		assertTrue(player.isFinishing());
	}

	@Test
	public void recordListOpensPlayerThatHandsExtrasBack() {
		RecordClassroomActivity list = Robolectric.setupActivity(RecordClassroomActivity.class);
		assertEquals("file:///android_asset/record.html", page(list, R.id.wv_record));
		RecordClassroomActivity.RecordData bridge =
				(RecordClassroomActivity.RecordData) bridge(list, R.id.wv_record, "RecordData");
		// The record list's bridge takes three values: name, CRID and stream URL.
		bridge.toLivingPlayActivity("101教室", "cr101", "http://media.example/101.m3u8");

		RecordClassroomPlayActivity player = open(list, RecordClassroomPlayActivity.class);
		assertEquals("file:///android_asset/recordplay.html", page(player, R.id.wv_record_play));
		RecordClassroomPlayActivity.RecordInfo info =
				(RecordClassroomPlayActivity.RecordInfo) bridge(player, R.id.wv_record_play, "RecordInfo");
		assertEquals("101教室", info.getLivingName());
		assertEquals("cr101", info.getCRID());
		assertEquals("http://media.example/101.m3u8", info.getLivingUrl());

		MainActivityTest.pressKey(player, KeyEvent.KEYCODE_BACK);
		assertEquals("javascript:mpause()", page(player, R.id.wv_record_play));
		assertTrue(player.isFinishing());
	}

	@Test
	public void menuBridgesEndTheirThreads() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		LivingActivity living = Robolectric.setupActivity(LivingActivity.class);
		RecordClassroomActivity record = Robolectric.setupActivity(RecordClassroomActivity.class);
		// Records the threads alive before the bridge calls; threadsEnd fails if any thread
		// started by these calls is still running after five seconds.
		Set<Thread> before = MainActivityTest.threads();
		MainActivity.VideoData videoData = (MainActivity.VideoData) bridge(main, R.id.wv_video, "VideoData");
		videoData.openMenu();
		videoData.clearBackHistory();
		((LivingActivity.LivingData) bridge(living, R.id.wv_living, "LivingData")).openMenu();
		((RecordClassroomActivity.RecordData) bridge(record, R.id.wv_record, "RecordData")).openMenu();
		MainActivityTest.threadsEnd(before);
	}

	@Test
	public void playersStoppedByTheirPageSaveStateAndGoBack() throws Exception {
		// One helper checks the video player and the record player the same way.
		stopSaveAndGoBack(VideoPlayActivity.class, R.id.wv_video_play, "VideoInfo");
		stopSaveAndGoBack(RecordClassroomPlayActivity.class, R.id.wv_record_play, "RecordInfo");
	}

	/** The page's back button calls stopLoading first; Back and a saved state come after it. */
	private static void stopSaveAndGoBack(Class<? extends Activity> type, int webViewId, String name) throws Exception {
		// Both player types receive the same livingName extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("livingName", "101教室");
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		Object bridge = bridge(controller.get(), webViewId, name);
		Set<Thread> before = MainActivityTest.threads();
		// Called by reflection, because the two bridge classes share only this method's name.
		bridge.getClass().getMethod("stopLoading").invoke(bridge);
		MainActivityTest.threadsEnd(before);

		Bundle state = new Bundle();
		// The saved Bundle must hold the view hierarchy, which Activity.onSaveInstanceState stores
		// when it runs.
		controller.saveInstanceState(state);
		assertTrue(state.containsKey("android:viewHierarchyState"));
		MainActivityTest.pressKey(controller.get(), KeyEvent.KEYCODE_BACK);
		assertTrue(controller.get().isFinishing());
	}

	static Object bridge(Activity activity, int webViewId, String name) {
		// Returns the object registered under this name with addJavascriptInterface on that
		// WebView.
		return shadowOf((WebView) activity.findViewById(webViewId)).getJavascriptInterface(name);
	}

	private static String page(Activity activity, int webViewId) {
		// Returns the last URL passed to loadUrl, including javascript: URLs such as mpause.
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
	}

	/** Starts the activity that the list asked for, with the intent it gave. */
	private static <T extends Activity> T open(Activity list, Class<T> type) {
		// Takes the next started intent from Robolectric's record; it must name the expected
		// activity class.
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
