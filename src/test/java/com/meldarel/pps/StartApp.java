package com.meldarel.pps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldarel.pps.activity.Main0Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not a test: surefire's patterns skip it): starts the backend stand-in, points the app
 * at it, launches Main0Activity in Robolectric and prints the visible views of its screen.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		System.out.println("backend stand-in: " + TestBackend.host());
		Main0Activity activity = Robolectric.buildActivity(Main0Activity.class).setup().get();
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
			line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			line.append(" \"").append(((TextView) v).getText()).append('"');
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
