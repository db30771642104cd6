/*
 * Drives FenxiMainActivity under Robolectric against records inserted through RecordManager. It
 * checks the list's three counters and row groups, the screens its row buttons open, its timed and
 * pull-down refreshes, and PhotoLookActivity's image load. Each test seeds the database with add,
 * which backdates a record's upload time by a given age, and then builds the activity so it reads
 * those records during setup. The static block calls TestBackend.host() once for the class, before
 * any instance field is built or any test runs.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldarel.pps.activity.FenxiMainActivity;
import com.meldarel.pps.activity.PhotoLookActivity;
import com.meldarel.pps.activity.ReportDetailsActivity;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The analysis list of the newest uploads, split by age (45 s) and state. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisListTest {
	static {
		TestBackend.host();
	}

	/**
	 * Bound to the Robolectric application, so rows inserted here are read by the activity built
	 * later in the same test.
	 */
	private final RecordManager records = new RecordManager(RuntimeEnvironment.getApplication());

	/**
	 * Builds the record through RecordManagerTest.record with an upload time of now minus ageMs,
	 * so ageMs 10000 makes it 10 s old. It then overwrites the pending state and the f_id before
	 * inserting.
	 */
	private void add(String photo, long ageMs, String state, String fId) {
		Record_DB r = RecordManagerTest.record(photo, System.currentTimeMillis() - ageMs);
		r.setState(state);
		r.setF_id(fId);
		records.insert(r);
	}

	/**
	 * The cast fails with ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(FenxiMainActivity list, int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	private static ViewGroup rows(FenxiMainActivity list, int id) {
		return (ViewGroup) list.findViewById(id);
	}

	@Test
	public void noUploadShowsTheNoDataImage() {
		FenxiMainActivity list = Robolectric.buildActivity(FenxiMainActivity.class).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.nodate).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.has_date_layout).getVisibility());
	}

	@Test
	public void recordsSplitByAgeAndStateAndOpenTheirScreens() throws Exception {
		// From the asserts below: a (10 s, state -1) is the single record in analysis in layout0.
		// b (state 0) and d (80 s old, still -1) are the two successes in layout1, newest first. c
		// (state 2) is the single failure in layout2.
		add("a.jpg", 10000, "-1", null);
		add("b.jpg", 60000, "0", "7");
		add("c.jpg", 70000, "2", "8");
		add("d.jpg", 80000, "-1", null);
		FenxiMainActivity list = Robolectric.buildActivity(FenxiMainActivity.class).setup().get();
		assertEquals("正在分析(1)", text(list, R.id.zcfx_tv));
		assertEquals("分析成功(2)", text(list, R.id.fxzc_tv));
		assertEquals("分析失败(1)", text(list, R.id.fxsb_tv));
		assertEquals(1, rows(list, R.id.finxi_list_layout0).getChildCount());
		assertEquals(2, rows(list, R.id.finxi_list_layout1).getChildCount());
		assertEquals(1, rows(list, R.id.finxi_list_layout2).getChildCount());

		// The first success row is b.jpg, so its details intent carries b's f_id 7 as an_id.
		TestBackend.click(rows(list, R.id.finxi_list_layout1).getChildAt(0).findViewById(R.id.item_fxxq_tv));
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(ReportDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("7", details.getStringExtra("an_id"));
		// The second success row is d.jpg, which has no f_id, so its details button shows a toast
		// instead of starting a screen.
		TestBackend.click(rows(list, R.id.finxi_list_layout1).getChildAt(1).findViewById(R.id.item_fxxq_tv));
		assertEquals("分析中！请耐心等待...", ShadowToast.getTextOfLatestToast());
		// The failure row's other button starts PhotoLookActivity with the row's photo name, here
		// c.jpg.
		TestBackend.click(rows(list, R.id.finxi_list_layout2).getChildAt(0).findViewById(R.id.item_ckyt_tv));
		Intent look = shadowOf(list).getNextStartedActivity();
		assertEquals(PhotoLookActivity.class.getName(), look.getComponent().getClassName());
		assertEquals("c.jpg", look.getStringExtra("photo_name"));
	}

	@Test
	public void theTimerAndAPullRefreshTheList() throws Exception {
		// The record is 42 s old, so it still counts as in analysis when the list opens.
		long uploaded = System.currentTimeMillis() - 42000;
		add("a.jpg", 42000, "-1", null);
		FenxiMainActivity list = Robolectric.buildActivity(FenxiMainActivity.class).setup().get();
		assertEquals("正在分析(1)", text(list, R.id.zcfx_tv));
		// Sleeps until 45.1 s after the captured upload time, so the time already spent in setup
		// is not slept again. Math.max keeps the wait at zero if that moment has passed. Idling
		// the main looper then runs the refresh that is due.
		Thread.sleep(Math.max(0, uploaded + 45100 - System.currentTimeMillis()));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the refresh is due when the record turns 45 s
		assertEquals("正在分析(0)", text(list, R.id.zcfx_tv));
		assertEquals("分析成功(1)", text(list, R.id.fxzc_tv));

		// This record is added after setup, so it only shows once the pull below refreshes the
		// list.
		add("b.jpg", 0, "-1", null);
		View pull = rows(list, R.id.content_layout).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Down at y 20, then a move every 40 px down to y 400, then up. This makes a drag of 380
		// px downward on the first child of content_layout.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 400; y += 40) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
		// After the pull, b.jpg counts as in analysis, while a.jpg stays among the successes.
		assertEquals("正在分析(1)", text(list, R.id.zcfx_tv));
	}

	@Test
	public void photoLookShowsTheUploadedPhotoOrSaysItFailed() throws Exception {
		// Writes a 60x80 JPEG and uploads its bytes as look.jpg, so PhotoLookActivity can fetch it
		// through the photo_name extra.
		File photo = File.createTempFile("look", ".jpg");
		TestPhotos.jpeg(photo, 60, 80, false);
		TestBackend.upload("dev-look", "", "look.jpg", java.nio.file.Files.readAllBytes(photo.toPath()));
		PhotoLookActivity look = Robolectric.buildActivity(PhotoLookActivity.class,
				new Intent().putExtra("photo_name", "look.jpg").putExtra("an_id", "1")).setup().get();
		ImageView image = (ImageView) look.findViewById(R.id.image_iv);
		// The image arrives asynchronously, so await polls until the ImageView has a drawable.
		TestBackend.await(() -> image.getDrawable() != null);
		assertNotNull(image.getDrawable());

		// No photo was uploaded under this name, so the load fails and the awaited toast appears.
		Robolectric.buildActivity(PhotoLookActivity.class, new Intent().putExtra("photo_name", "none.jpg")).setup();
		TestBackend.await(() -> "图片加载失败！".equals(ShadowToast.getTextOfLatestToast()));
	}
}
