/*
 * Robolectric tests for MainActivity: its loading dialog, its one-time relogin tip, the sliding
 * menu that the three list screens share, and Back with the exit dialog. pressKey and gesture send
 * input events to the activity. idleUntil runs the main looper until a condition holds. Other
 * tests in this package use threads and threadsEnd to check that work on background threads has
 * ended and that what it posted has run.
 */
package com.alderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.utils.Loading;
import com.alderen.utils.SavePreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the sliding menu, and Back with the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsVideoPageWithLoadingDialog() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView wv = activity.findViewById(R.id.wv_video);
		assertEquals("file:///android_asset/video.html", shadowOf(wv).getLastLoadedUrl());

		WebViewClient client = shadowOf(wv).getWebViewClient();
		// The test calls the client's page callbacks itself, as a loading page would, to show and
		// then hide the Loading dialog.
		client.onPageStarted(wv, "file:///android_asset/video.html", null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof Loading);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The spinner is checked only after the dialog window has received focus.
		ShadowDialog.getLatestDialog().onWindowFocusChanged(true);
		ImageView spinner = ShadowDialog.getLatestDialog().findViewById(R.id.iv_loading);
		assertTrue(((AnimationDrawable) spinner.getBackground()).isRunning());
		client.onPageFinished(wv, "file:///android_asset/video.html");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void savedUserWithoutUseridGetsReloginTipOnce() {
		// A saved user with no saved userid makes the first start show the relogin toast.
		SavePreferences.save(RuntimeEnvironment.getApplication(), "user", "teacher");
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("首次更新至201507021后版本\n请先重新登录", ShadowToast.getTextOfLatestToast());

		// A second start shows no new toast, so the count stays at 1.
		Robolectric.setupActivity(MainActivity.class);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void menuKeyOpensMenuItemTapOpensScreenLeftSwipeCloses() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View setting = activity.getWindow().getDecorView().findViewById(R.id.setting);
		assertEquals("设置", ((TextView) setting).getText().toString());
		assertFalse(setting.isShown());

		pressKey(activity, KeyEvent.KEYCODE_MENU);
		assertTrue(setting.isShown());
		// These are the item's window coordinates; the tap lands 100 px right and 10 px down
		// inside the item and moves only 10 px, so it reads as a tap.
		int[] at = new int[2];
		setting.getLocationInWindow(at);
		gesture(activity, at[0] + 100, at[1] + 10, at[0] + 110);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(setting.isShown());

		WebView wv = activity.findViewById(R.id.wv_video);
		((MainActivity.VideoData) shadowOf(wv).getJavascriptInterface("VideoData")).openMenu();
		idleUntil(setting::isShown);
		assertTrue(setting.isShown());
		// A swipe from x 200 to x 100 moves left and closes the menu without opening anything.
		gesture(activity, 200, 300, 100);
		assertFalse(setting.isShown());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void tapOnEmptyMenuAreaAfterAnItemOpensNothing() {
		// Each of the three screens has the same menu, and each is checked in turn.
		for (Class<? extends Activity> type : List.of(MainActivity.class, LivingActivity.class, SettingActivity.class)) {
			Activity activity = Robolectric.setupActivity(type);
			View record = activity.getWindow().getDecorView().findViewById(R.id.record);
			pressKey(activity, KeyEvent.KEYCODE_MENU);
			int[] at = new int[2];
			record.getLocationInWindow(at);
			gesture(activity, at[0] + 100, at[1] + 10, at[0] + 110);
			assertEquals(RecordClassroomActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

			pressKey(activity, KeyEvent.KEYCODE_MENU);
			// This touch is 190 px below the item tap, in the empty part of the menu; it must
			// start nothing, even right after an item was tapped.
			gesture(activity, at[0] + 100, at[1] + 200, at[0] + 110);
			assertNull(type.getName(), shadowOf(activity).getNextStartedActivity());
			gesture(activity, at[0] + 100, at[1] + 10, at[0] + 20); // a left swipe from the item closes the menu
			pressKey(activity, KeyEvent.KEYCODE_MENU);
			gesture(activity, at[0] + 100, at[1] + 200, at[0] + 110);
			assertNull(type.getName(), shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void backClosesMenuThenAsksToExitAndOkFinishesEveryActivity() {
		LivingActivity living = Robolectric.setupActivity(LivingActivity.class);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View menu = activity.getWindow().getDecorView().findViewById(R.id.allClass);
		pressKey(activity, KeyEvent.KEYCODE_MENU);

		// The first Back only closes the open menu.
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(menu.isShown());
		WebView wv = activity.findViewById(R.id.wv_video);
		// Two history entries let the WebView go back, so the next Back goes back in the page and
		// shows no dialog.
		shadowOf(wv).pushEntryToHistory("file:///android_asset/video.html");
		shadowOf(wv).pushEntryToHistory("http://www.videocourse.example/");
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertNull(ShadowDialog.getLatestDialog());

		pressKey(activity, KeyEvent.KEYCODE_BACK);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否退出微课云？", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		assertFalse(activity.isFinishing());
		// OK in the exit dialog also finishes the living screen, which was started before this
		// one.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(living.isFinishing());
	}

	static void pressKey(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Runs the main looper so that anything the key handling posted has run before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for at most five seconds, while other threads post to it. */
	static void idleUntil(BooleanSupplier done) {
		// 500 rounds with a 10 ms sleep give the five seconds; when time runs out it returns
		// without failing, so callers assert afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	static Set<Thread> threads() {
		// Takes a copy of the threads alive now, for comparison later.
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Fails unless every thread that is not in before ends within five seconds; then runs what they posted. */
	static void threadsEnd(Set<Thread> before) {
		// The wait goes on while any thread that is not in before is still alive.
		idleUntil(() -> before.containsAll(threads()));
		assertTrue("a thread is still running", before.containsAll(threads()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down at downX and up at upX, on the same height. */
	static void gesture(Activity activity, float downX, float y, float upX) {
		// The down and up events share one down time, and the up comes 100 ms later, so they form
		// one gesture.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, upX, y, 0));
	}
}
