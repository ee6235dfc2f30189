/*
 * Robolectric tests for LoginActivity. Each test runs against a CourseServer that starts on a free
 * local port before the test and stops after it. Each test fills the form and submits it by button
 * or by Enter through logIn. It then checks the toast, the saved user preferences, the form fields
 * and whether the activity finished. The server's address is written to the ip and port
 * preferences; one test points them at a closed port to get a connection failure.
 */
package com.alderen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alderen.utils.SavePreferences;
import com.sun.net.httpserver.HttpServer;

import courseserver.CourseServer;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Login from Settings against the course server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back from the
		// server's address.
		server = CourseServer.start(0, Paths.get(CourseServer.DATA));
		pointAt(server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, without waiting for exchanges that are still
		// open.
		server.stop(0);
	}

	@Test
	public void rightPairSavesUserAndSettingsShowsChangeAccount() {
		SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
		settings.findViewById(R.id.tv_login).performClick();
		ShadowActivity shadow = shadowOf(settings);
		// Settings starts LoginActivity for a result; the same intent builds the login and later
		// carries its result back to settings.
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		logIn(login, "teacher", "123456", false);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("u1001", SavePreferences.getStr(context, "userid"));
		assertEquals("teacher", SavePreferences.getStr(context, "user"));
		assertTrue(SavePreferences.getBoolean(context, "islogin"));
		assertTrue(login.isFinishing());
		Intent result = shadowOf(login).getResultIntent();
		assertTrue(result.getBooleanExtra("isLogin", false));

		// This hands the login's result code and intent to settings' onActivityResult, which
		// changes the label of the login item.
		shadow.receiveResult(intent, shadowOf(login).getResultCode(), result);
		assertEquals("更换账户", ((TextView) settings.findViewById(R.id.tv_login)).getText().toString());

		// A new LoginActivity now sees islogin saved as true and refuses a second login with a
		// toast.
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		logIn(again, "teacher", "123456", false);
		assertEquals("您已登录，无需重复登录！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPairByEnterShowsServerMessageAndClearsFields() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// Enter submits the form too; exactly one toast must appear, and it carries the server's
		// message.
		logIn(login, "teacher", "wrong", true);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) login.findViewById(R.id.et_name)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.et_pwd)).getText().toString());
		assertEquals("", SavePreferences.getStr(context, "userid"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFieldToastsAndNoServerToastsConnectFailure() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		logIn(login, "teacher", " ", false);
		assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());

		// Binding port 0 takes a free port, and closing the socket at the end of the block leaves
		// nothing listening there, so the connection fails.
		try (ServerSocket free = new ServerSocket(0)) {
			pointAt(free.getLocalPort());
		}
		// Clears the toast record so the next check sees only the toast from this attempt.
		ShadowToast.reset();
		logIn(login, "teacher", "123456", false);
		assertEquals("连接服务器失败", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	private void pointAt(int port) {
		SavePreferences.save(context, "ip", "127.0.0.1");
		SavePreferences.save(context, "port", String.valueOf(port));
	}

	/**
	 * Fills the form, logs in by the button or by Enter (its key down and up), waits for the toast
	 * that answers and for the login's thread to end.
	 */
	private static void logIn(LoginActivity login, String name, String pwd, boolean byEnter) {
		// Counted before the click, so the wait below ends as soon as one more toast has been
		// shown.
		int shown = ShadowToast.shownToastCount();
		((EditText) login.findViewById(R.id.et_name)).setText(name);
		((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
		// Records the threads alive before the login; threadsEnd then waits until every thread
		// started after this point has ended.
		Set<Thread> before = MainActivityTest.threads();
		if (byEnter) {
			login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		} else {
			login.findViewById(R.id.btn_login).performClick();
		}
		MainActivityTest.idleUntil(() -> ShadowToast.shownToastCount() > shown);
		MainActivityTest.threadsEnd(before);
	}
}
