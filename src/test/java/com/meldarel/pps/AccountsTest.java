/*
 * Drives the login, phone check, registration and password change screens under Robolectric
 * against the local HTTP backend that TestBackend starts, and asserts the toasts, field errors,
 * saved preferences and next activities that follow each action. The static block calls
 * TestBackend.host() when the class loads, so pps.api.host is set before any screen builds a
 * request. The helpers type and click fill fields and press buttons. The login helper submits one
 * attempt and runs the main looper until a toast shows, because the server's answer comes back
 * through work posted to that looper. Each test takes a fresh phone from newPhone because accounts
 * made on the backend stay there for the rest of the JVM.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.meldarel.pps.activity.LoginActivty;
import com.meldarel.pps.activity.Main0Activity;
import com.meldarel.pps.activity.PassWord_AlterActivity;
import com.meldarel.pps.activity.PhoneNumberVerifyActivty;
import com.meldarel.pps.activity.RegisterActivty;
import com.meldarel.pps.activity.MyReportActivity;
import com.meldarel.pps.utils.apptool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, register and password change against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	static {
		TestBackend.host();
	}

	/**
	 * The id must name an EditText on the activity's screen: a missing view gives
	 * NullPointerException and another view type gives ClassCastException.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * TestBackend.click sleeps so that clicks are at least 510 ms apart on the real clock, so
	 * every click here can cost real time.
	 */
	static void click(Activity a, int id) throws InterruptedException {
		TestBackend.click(a.findViewById(id));
	}

	static LoginActivty login(Intent intent, String phone, String password) throws Exception {
		LoginActivty login = Robolectric.buildActivity(LoginActivty.class, intent).setup().get();
		type(login, R.id.user_et, phone);
		type(login, R.id.password_et, password);
		// Clears older toasts so the wait below ends on the toast from this click and not on one
		// from an earlier step.
		ShadowToast.reset();
		click(login, R.id.login_bt);
		// Success and failure both show a toast, so callers check its text next; if no toast
		// appears in about 10 s the wait throws AssertionError.
		TestBackend.await(() -> ShadowToast.getLatestToast() != null);
		return login;
	}

	@Test
	public void loginFromMyReportsStoresTheUserAndOpensTheReports() throws Exception {
		String phone = TestBackend.newPhone();
		TestBackend.register(phone, "小明", "secret1");
		// Preferences start empty in each Robolectric test, so no user is logged in and this click
		// is expected to start LoginActivty.
		Main0Activity main = Robolectric.buildActivity(Main0Activity.class).setup().get();
		click(main, R.id.onclick_Layout1);
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivty.class.getName(), toLogin.getComponent().getClassName());

		// Passes the intent that Main0Activity built, so the login screen sees how it was opened;
		// after success it is expected to open MyReportActivity and finish.
		LoginActivty login = login(toLogin, phone, "secret1");

		SharedPreferences prefs = apptool.getPreferences(login);
		assertTrue(prefs.getBoolean("login_state", false));
		assertEquals(phone, prefs.getString("name", ""));
		assertEquals("secret1", prefs.getString("password", ""));
		// mu_id is the user id from the server's JSON answer and is expected to be all digits.
		assertTrue(prefs.getString("mu_id", "").matches("\\d+"));
		assertEquals(MyReportActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginChecksTheFieldsAndTheServersAnswers() throws Exception {
		String phone = TestBackend.newPhone();
		TestBackend.register(phone, "n", "secret1");
		// With from_state 1, a successful login only finishes the screen and starts nothing
		// (checked at the end of this test).
		Intent fromCentre = new Intent().putExtra("from_state", 1);
		LoginActivty login = Robolectric.buildActivity(LoginActivty.class, fromCentre).setup().get();
		// Field checks show their toast at once, with no request, so no wait is needed here.
		click(login, R.id.login_bt);
		assertEquals("帐号不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_et, "1380013");
		click(login, R.id.login_bt);
		assertEquals("帐号为11位手机号", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_et, phone);
		type(login, R.id.password_et, "123");
		click(login, R.id.login_bt);
		assertEquals("密码长度为6-16位", ShadowToast.getTextOfLatestToast());

		// An unknown phone and a wrong password give the same toast.
		login = login(fromCentre, TestBackend.newPhone(), "secret1");
		assertEquals("帐号或密码错误！！请重新输入", ShadowToast.getTextOfLatestToast());
		login = login(fromCentre, phone, "secret2");
		assertEquals("帐号或密码错误！！请重新输入", ShadowToast.getTextOfLatestToast());
		assertFalse(apptool.getPreferences(login).getBoolean("login_state", false));
		assertFalse(login.isFinishing());

		login = login(fromCentre, phone, "secret1");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void passwordChangeAsksFirstAndAnswersTheServersCode() throws Exception {
		String phone = TestBackend.newPhone();
		String user = TestBackend.register(phone, "n", "secret1");
		// Saves the new account's mu_id as though the user were logged in, so the password screen
		// sends that id.
		apptool.getEditor(org.robolectric.RuntimeEnvironment.getApplication())
				.putString("mu_id", new org.json.JSONObject(user).getString("mu_id")).commit();
		PassWord_AlterActivity alter = Robolectric.buildActivity(PassWord_AlterActivity.class).setup().get();
		type(alter, R.id.old_password, "wrong11");
		type(alter, R.id.new_password, "newpass1");
		type(alter, R.id.new_password1, "newpass2");
		click(alter, R.id.submit_bt);
		// A mismatch shows as an error on the repeat field, and no confirm dialog opens.
		assertEquals("两次输入的新密码不一致", ((EditText) alter.findViewById(R.id.new_password1)).getError().toString());
		assertNull(ShadowDialog.getLatestDialog());

		type(alter, R.id.new_password1, "newpass1");
		click(alter, R.id.submit_bt);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Cancel closes the dialog and sends nothing, so no toast is expected yet.
		confirm.findViewById(R.id.cancel_btn).performClick();
		assertFalse(confirm.isShowing());
		ShadowToast.reset();
		// The old password typed earlier is wrong11, not secret1, so the server refuses the
		// change.
		submit(alter);
		assertEquals("密码修改失败！请确认初始密码", ShadowToast.getTextOfLatestToast());

		type(alter, R.id.old_password, "secret1");
		submit(alter);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(alter.isFinishing());
		login(new Intent().putExtra("from_state", 1), phone, "newpass1");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());

		// mu_id 0 matches no account, so the answer is the general failure toast and not the
		// wrong-password toast.
		apptool.getEditor(alter).putString("mu_id", "0").commit();
		alter = Robolectric.buildActivity(PassWord_AlterActivity.class).setup().get();
		type(alter, R.id.old_password, "secret1");
		type(alter, R.id.new_password, "newpass1");
		type(alter, R.id.new_password1, "newpass1");
		submit(alter);
		assertEquals("密码修改失败！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks submit, confirms in the dialog that opens, then waits for the server's toast.
	 */
	private static void submit(PassWord_AlterActivity alter) throws Exception {
		ShadowToast.reset();
		click(alter, R.id.submit_bt);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		TestBackend.await(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void registerChecksThePhoneMakesTheAccountAndLogsIn() throws Exception {
		PhoneNumberVerifyActivty verify = Robolectric.buildActivity(PhoneNumberVerifyActivty.class).setup().get();
		// Ten digits are rejected as an error on the field.
		type(verify, R.id.number_et, "1380013800");
		click(verify, R.id.next_bt);
		assertEquals("请输入正确的手机号", ((EditText) verify.findViewById(R.id.number_et)).getError().toString());
		String phone = TestBackend.newPhone();
		type(verify, R.id.number_et, phone);
		click(verify, R.id.next_bt);
		Intent toRegister = shadowOf(verify).getNextStartedActivity();
		assertEquals(phone, toRegister.getStringExtra("phone"));
		assertTrue(verify.isFinishing());

		RegisterActivty register = Robolectric.buildActivity(RegisterActivty.class, toRegister).setup().get();
		type(register, R.id.password_et, "secret1");
		// The nickname is still empty, so this toast comes without a request.
		click(register, R.id.submit_bt);
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.name_et, "小红");
		ShadowToast.reset();
		click(register, R.id.submit_bt);
		TestBackend.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = apptool.getPreferences(register);
		assertTrue(prefs.getBoolean("login_state", false));
		assertTrue(prefs.getString("mu_id", "").matches("\\d+"));
		// Registration also stores the login and opens Main0Activity.
		assertEquals(Main0Activity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		login(new Intent().putExtra("from_state", 1), phone, "secret1");
		assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());

		// Builds the screen again from the same intent, so the same phone is sent a second time
		// and the server answers that it is already registered.
		register = Robolectric.buildActivity(RegisterActivty.class, toRegister).setup().get();
		type(register, R.id.name_et, "小红");
		type(register, R.id.password_et, "secret1");
		ShadowToast.reset();
		click(register, R.id.submit_bt);
		TestBackend.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("该手机号已注册！", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
	}
}
