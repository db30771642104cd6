package com.meldarel.pps.view;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

/** Builds a text with a coloured background over part of it. */
public class Handler_TextStyle {
	private SpannableString spannableString;

	public void setString(String text) {
		spannableString = new SpannableString(text);
	}

	public void setBackgroundColor(int color, int start, int end) {
		spannableString.setSpan(new BackgroundColorSpan(color), start, end,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public SpannableString getSpannableString() {
		return spannableString;
	}
}
