/*
 * Robolectric tests for MainRecordActivity. start() opens it from its own launcher entry and gives
 * it window focus; the activity then shows a floating record bar with a start/stop button and a
 * time label. The tests set the external storage state through ShadowEnvironment and tap the
 * button to start and stop. They check the button's image, the timer, the toast, and the result
 * intent that carries the file's path. The last test pauses and resumes the activity while it
 * records.
 */
package com.alderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Camera recording: the record bar, start and stop, and the file's path handed back. */
@RunWith(RobolectricTestRunner.class)
public class MainRecordActivityTest {

	@Test
	public void recordsWithTimerAndHandsBackThePath() {
		// Storage must read as mounted; otherwise the button only shows a toast, as the second
		// test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainRecordActivity activity = start().get();
		Camera.Parameters camera = Camera.open().getParameters(); // as the activity set them
		// The focus mode the activity chose must be one of the modes the camera lists as
		// supported.
		assertTrue(camera.getSupportedFocusModes().contains(camera.getFocusMode()));
		PopupWindow bar = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		ImageButton button = bar.getContentView().findViewById(R.id.btn_start1);
		TextView time = bar.getContentView().findViewById(R.id.tv_time1);
		// The button's drawable resource shows the state: record_start while idle and record_stop
		// while recording.
		assertEquals(R.drawable.record_start, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		assertEquals(R.drawable.record_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Waits up to five seconds for the timer to leave zero; it must then read exactly one
		// second.
		MainActivityTest.idleUntil(() -> !time.getText().toString().equals("00:00:00"));
		assertEquals("00:00:01", time.getText().toString());

		button.performClick();
		assertEquals(R.drawable.record_start, shadowOf(button.getDrawable()).getCreatedFromResId());
		// Stopping finishes the screen with RESULT_OK and puts the recorded file's path in the
		// path extra.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		File path = new File(shadowOf(activity).getResultIntent().getStringExtra("path"));
		File folder = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		// The file lies directly in the app's external movies folder, and that folder now exists.
		assertEquals(folder, path.getParentFile());
		assertTrue(folder.isDirectory());
	}

	@Test
	public void unmountedStorageToastsAndRecordsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainRecordActivity activity = start().get();
		ImageButton button = shadowOf(activity.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.btn_start1);
		button.performClick();
		assertEquals("SD卡不存在或已卸载！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.record_start, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void leavingWhileRecordingStopsItAndBackAgainItRecords() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainRecordActivity> controller = start();
		MainRecordActivity activity = controller.get();
		PopupWindow bar = shadowOf(activity.getApplication()).getLatestPopupWindow();
		// Records the threads alive before recording starts, so that threadsEnd can require every
		// thread started after this point to end.
		Set<Thread> before = MainActivityTest.threads();
		bar.getContentView().findViewById(R.id.btn_start1).performClick();

		SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.sv_camera)).getHolder();
		controller.pause();
		activity.surfaceDestroyed(holder); // as the system does once the screen is hidden
		MainActivityTest.threadsEnd(before);
		// On return the surface is created again and the window gets focus; the old bar is gone,
		// and the new bar is read from the application and shows the start image.
		controller.resume();
		activity.surfaceCreated(holder);
		controller.windowFocusChanged(true);
		assertFalse(bar.isShowing());
		ImageButton button = shadowOf(activity.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.btn_start1);
		assertEquals(R.drawable.record_start, shadowOf(button.getDrawable()).getCreatedFromResId());
		// A second recording starts and stops, and the result is again RESULT_OK.
		button.performClick();
		assertEquals(R.drawable.record_stop, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/** Starts it from its own launcher entry and gives its window the focus, as the screen does once it shows. */
	private static ActivityController<MainRecordActivity> start() {
		Context context = RuntimeEnvironment.getApplication();
		// A launcher query limited to this package; MainRecordActivity must be among the matching
		// entries.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		boolean listed = false;
		for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
			// The OR-assignment keeps the flag true once any entry matches.
			listed |= entry.activityInfo.name.equals(MainRecordActivity.class.getName());
		}
		assertTrue(listed);
		// The intent is then aimed at this one activity before it is built.
		launcher.setClassName(context, MainRecordActivity.class.getName());
		// setup() takes the activity through create, start and resume, and the window focus change
		// comes after that.
		return Robolectric.buildActivity(MainRecordActivity.class, launcher).setup().windowFocusChanged(true);
	}
}
