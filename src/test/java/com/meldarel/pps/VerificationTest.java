/*
 * Checks the Verification validators against an activity that records failures instead of showing
 * them. Recorder overrides onValidationFailed to keep the view and message it was given.
 * assertFails then checks that a failure named the same field with a non-empty message. The last
 * test uses a plain BaseActivity to check that its default handler shows the message as a toast.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.meldarel.pps.activity.BaseActivity;
import com.meldarel.pps.utils.Verification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {
	public static class Recorder extends BaseActivity {
		View failedView;
		String message;

		@Override
		public void onValidationFailed(View failedView, String message) {
			this.failedView = failedView;
			this.message = message;
		}
	}

	/**
	 * Field initializers run for each test instance, so every test has its own activity and field;
	 * the View is only handed to the validators and checked on the way back.
	 */
	private final Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();
	private final View field = new View(activity);

	private void assertFails(boolean result) {
		assertFalse(result);
		assertSame(field, activity.failedView);
		assertTrue(activity.message.length() > 0);
		// Cleared so that each check has to report its own failure; otherwise a failure left from
		// an earlier check could satisfy assertSame.
		activity.failedView = null;
	}

	@Test
	public void phoneAndAccountMustBeElevenDigitMobileNumbers() {
		// Valid input reports no failure: failedView stays null.
		assertTrue(Verification.v_PhoneNum(activity, "13800138000", field));
		assertTrue(Verification.v_Account(activity, "13800138000", field));
		assertNull(activity.failedView);
		assertFails(Verification.v_PhoneNum(activity, "", field));
		// Ten digits fail, and so does an eleven-digit number starting with 2 on the next line.
		assertFails(Verification.v_PhoneNum(activity, "1380013800", field));
		assertFails(Verification.v_PhoneNum(activity, "23800138000", field));
		assertFails(Verification.v_Account(activity, "", field));
		assertFails(Verification.v_Account(activity, "abc", field));
	}

	@Test
	public void passwordLengthAndRepetition() {
		// Six and sixteen characters pass, while five and seventeen fail below.
		assertTrue(Verification.v_Password(activity, "123456", field));
		assertTrue(Verification.v_Password(activity, "1234567890123456", field));
		assertTrue(Verification.v_PasswordNewAndOld(activity, "abcdef", "abcdef", field));
		assertFails(Verification.v_Password(activity, "", field));
		assertFails(Verification.v_Password(activity, "12345", field));
		assertFails(Verification.v_Password(activity, "12345678901234567", field));
		// The second password must match the first exactly.
		assertFails(Verification.v_PasswordNewAndOld(activity, "abcdef", "abcdeg", field));
	}

	@Test
	public void baseActivityShowsTheMessageByDefault() {
		BaseActivity plain = Robolectric.buildActivity(BaseActivity.class).setup().get();
		assertFalse(Verification.v_PhoneNum(plain, "", new View(plain)));
		// With no override, the failure message appears as the latest toast.
		assertEquals("手机号不能为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
