package com.meldarel.pps.utils;

import android.view.View;

import com.meldarel.pps.activity.BaseActivity;

/**
 * Field checks for the account screens. On a failure the activity's onValidationFailed is told
 * which view failed and why, and the check returns false.
 */
public class Verification {
	private static final String PHONE = "^1[3-9]\\d{9}$";

	/** The account is the user's phone number. */
	public static boolean v_Account(BaseActivity activity, String account, View view) {
		if (account.length() == 0) {
			return fail(activity, view, "帐号不能为空");
		}
		if (!account.matches(PHONE)) {
			return fail(activity, view, "帐号为11位手机号");
		}
		return true;
	}

	public static boolean v_Password(BaseActivity activity, String password, View view) {
		if (password.length() == 0) {
			return fail(activity, view, "密码不能为空");
		}
		if (password.length() < 6 || password.length() > 16) {
			return fail(activity, view, "密码长度为6-16位");
		}
		return true;
	}

	public static boolean v_PhoneNum(BaseActivity activity, String phone, View view) {
		if (phone.length() == 0) {
			return fail(activity, view, "手机号不能为空");
		}
		if (!phone.matches(PHONE)) {
			return fail(activity, view, "请输入正确的手机号");
		}
		return true;
	}

	/** The new password and its repetition must be the same. */
	public static boolean v_PasswordNewAndOld(BaseActivity activity, String newPassword,
			String newPassword1, View view) {
		if (!newPassword.equals(newPassword1)) {
			return fail(activity, view, "两次输入的新密码不一致");
		}
		return true;
	}

	private static boolean fail(BaseActivity activity, View view, String message) {
		activity.onValidationFailed(view, message);
		return false;
	}
}
