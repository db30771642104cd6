/*
 * Checks PersonalCenterActivity in the logged-out and logged-in states, set through apptool's
 * shared preferences. It covers the screens and toasts each row leads to, the logout confirmation
 * dialog, and the version row, whose answer follows the system property umeng.update.versionCode.
 * The @After hook clears that property so no later test sees a newer version.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.meldarel.pps.activity.AboutActivity;
import com.meldarel.pps.activity.LoginActivty;
import com.meldarel.pps.activity.PassWord_AlterActivity;
import com.meldarel.pps.activity.PersonalCenterActivity;
import com.meldarel.pps.utils.apptool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalCenterTest {
	@After
	public void noNewerVersion() {
		System.clearProperty("umeng.update.versionCode");
	}

	private static PersonalCenterActivity open() {
		return Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
	}

	/**
	 * Clicks the row and answers the class name of the activity it started. It answers null when
	 * the row only showed a toast, which the caller then reads from ShadowToast.
	 */
	private static String next(PersonalCenterActivity centre, int row) throws Exception {
		TestBackend.click(centre.findViewById(row));
		Intent next = shadowOf(centre).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void loggedOutHeaderOpensLoginThatOnlyCloses() throws Exception {
		PersonalCenterActivity centre = open();
		// When logged out, the exit row's container is gone.
		assertEquals(View.GONE, centre.findViewById(R.id.bottom_tuichu_layout).getVisibility());
		TestBackend.click(centre.findViewById(R.id.touxiang_layout));
		Intent login = shadowOf(centre).getNextStartedActivity();
		assertEquals(LoginActivty.class.getName(), login.getComponent().getClassName());
		// The login intent carries from_state 1. The 0 default passed here would show if the extra
		// were absent.
		assertEquals(1, login.getIntExtra("from_state", 0));
	}

	@Test
	public void loggedInHeaderAndExitAskThenLogOut() throws Exception {
		// commit writes synchronously, so the activity built next reads the logged-in state and
		// shows the stored name in its header.
		apptool.getEditor(RuntimeEnvironment.getApplication()).putBoolean("login_state", true)
				.putString("name", "13800138000").commit();
		PersonalCenterActivity centre = open();
		assertEquals("13800138000", ((TextView) centre.findViewById(R.id.touxiang_tv)).getText().toString());
		assertEquals(View.VISIBLE, centre.findViewById(R.id.bottom_tuichu_layout).getVisibility());

		// When logged in, the header opens a dialog instead of login. Cancelling it dismisses the
		// dialog and leaves login_state true.
		TestBackend.click(centre.findViewById(R.id.touxiang_layout));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancel_btn).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(apptool.getPreferences(centre).getBoolean("login_state", false));

		// Confirming the exit dialog clears login_state, finishes this screen and starts a new
		// PersonalCenterActivity.
		TestBackend.click(centre.findViewById(R.id.tuichu_layout));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		assertFalse(apptool.getPreferences(centre).getBoolean("login_state", true));
		assertTrue(centre.isFinishing());
		assertEquals(PersonalCenterActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowsOpenTheirScreensOrSayNotReady() throws Exception {
		PersonalCenterActivity centre = open();
		assertEquals(PassWord_AlterActivity.class.getName(), next(centre, R.id.updatepw_layout));
		assertEquals(AboutActivity.class.getName(), next(centre, R.id.about_layout));
		// Robolectric does not run the started intent, so AboutActivity is built separately to
		// check its version text.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
		next(centre, R.id.gerenxinxi_layout);
		assertEquals("此功能未准备就绪！待完善...", ShadowToast.getTextOfLatestToast());
		// reset clears the latest toast, so the next assert cannot pass on the previous row's
		// identical message.
		ShadowToast.reset();
		next(centre, R.id.yijian_layout);
		assertEquals("此功能未准备就绪！待完善...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void versionRowShowsTheUpdateCheck() throws Exception {
		PersonalCenterActivity centre = open();
		// With the property unset, the check reports the current version 1.0.
		next(centre, R.id.banben_layout);
		assertEquals("当前已是最新版：1.0", ShadowToast.getTextOfLatestToast());
		// A versionCode of 2 makes the next check report a newer version.
		System.setProperty("umeng.update.versionCode", "2");
		next(centre, R.id.banben_layout);
		assertEquals("发现新版本：versionCode 2", ShadowToast.getTextOfLatestToast());
		ConnectivityManager cm = (ConnectivityManager) centre.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the same row shows a timeout toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		next(centre, R.id.banben_layout);
		assertEquals("连接超时，请稍候重试", ShadowToast.getTextOfLatestToast());
	}
}
