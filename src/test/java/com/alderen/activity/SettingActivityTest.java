/*
 * Robolectric tests for SettingActivity's items and for SetIPActivity's server address form,
 * checked through the shared preferences they read and write. Each item is clicked, and the
 * started intents, the received login result and the dialogs are checked in turn. The address form
 * is filled with padded, empty or blank values. The saved ip, port, user and login flag are then
 * read back through SavePreferences.
 */
package com.alderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alderen.utils.SavePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the server address screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachItemOpensItsScreenOrDialog() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		ShadowActivity shadow = shadowOf(activity);
		TextView login = activity.findViewById(R.id.tv_login);
		assertEquals("账户登录", login.getText().toString());

		activity.findViewById(R.id.tv_setting).performClick();
		// The address screen is started for a result.
		assertEquals(SetIPActivity.class.getName(),
				shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

		activity.findViewById(R.id.tv_login).performClick();
		Intent loginIntent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		// A result with isLogin set to true changes the login item's label.
		shadow.receiveResult(loginIntent, Activity.RESULT_OK, new Intent().putExtra("isLogin", true));
		assertEquals("更换账户", login.getText().toString());

		activity.findViewById(R.id.tv_about).performClick();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("version:1.0", shadowOf(about).getMessage().toString());
		about.dismiss();

		// The exit button shows the same exit dialog, with the same title, as Back on the main
		// screen.
		activity.findViewById(R.id.btn_exit).performClick();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否退出微课云？", ((TextView) shadowOf(exit).getCustomTitleView()).getText().toString());
	}

	@Test
	public void setIpSavesTrimmedAddressAndClearsLogin() {
		// A saved login that changing the address must clear.
		SavePreferences.save(context, "user", "teacher");
		SavePreferences.save(context, "islogin", true);
		SetIPActivity activity = Robolectric.setupActivity(SetIPActivity.class);
		EditText ip = activity.findViewById(R.id.et_ip);
		EditText port = activity.findViewById(R.id.et_port);
		// With no saved address, the form shows the default host and port 80.
		assertEquals("www.classroom-server.example", ip.getText().toString());
		assertEquals("80", port.getText().toString());

		// Spaces around both values are trimmed before they are saved.
		ip.setText("  127.0.0.1 ");
		port.setText(" 8080");
		activity.findViewById(R.id.btn_set).performClick();
		assertEquals("127.0.0.1", SavePreferences.getStr(context, "ip"));
		assertEquals("8080", SavePreferences.getStr(context, "port"));
		// Saving a new address empties the saved user and sets islogin to false.
		assertEquals("", SavePreferences.getStr(context, "user"));
		assertFalse(SavePreferences.getBoolean(context, "islogin"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// A new SetIPActivity shows the saved address instead of the default.
		SetIPActivity again = Robolectric.setupActivity(SetIPActivity.class);
		assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.et_ip)).getText().toString());
	}

	@Test
	public void emptySavedAddressFallsBackToTheDefaults() {
		// an empty string as read back from the preferences file, not the "" literal
		SavePreferences.save(context, "ip", new String(""));
		SavePreferences.save(context, "port", new String(""));
		// Empty saved values count as missing, so the form shows the defaults again.
		SetIPActivity setIp = Robolectric.setupActivity(SetIPActivity.class);
		assertEquals("www.classroom-server.example", ((EditText) setIp.findViewById(R.id.et_ip)).getText().toString());
		assertEquals("80", ((EditText) setIp.findViewById(R.id.et_port)).getText().toString());

		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// MainActivity falls back to the same default host and port, and joins them as scheme,
		// host, colon, port and a closing slash.
		assertEquals("http://www.videocourse.example:80/",
				((MainActivity.VideoData) WebPagesTest.bridge(main, R.id.wv_video, "VideoData")).getIP());
	}

	@Test
	public void setIpWithEmptyFieldToastsAndSavesNothing() {
		SetIPActivity activity = Robolectric.setupActivity(SetIPActivity.class);
		((EditText) activity.findViewById(R.id.et_ip)).setText("localhost");
		((EditText) activity.findViewById(R.id.et_port)).setText("   ");
		// The port is only spaces, which counts as empty, so nothing is saved and the screen stays
		// open.
		activity.findViewById(R.id.btn_set).performClick();
		assertEquals("IP或者端口不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals("", SavePreferences.getStr(context, "ip"));
		assertFalse(activity.isFinishing());
	}
}
