/*
 * Drives the report list, report details and item details screens under Robolectric against the
 * backend that TestBackend points the app at. Each test registers a fresh account, marks it logged
 * in through the app's preferences, uploads photo annexes and posts a reading for each. It then
 * builds an activity and runs the main looper until the background loads have filled the views.
 * The row helpers use two adapters: the list's own adapter, whose position 0 is the header, and
 * the wrapped adapter, which counts only report rows.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarel.pps.activity.MyReportActivity;
import com.meldarel.pps.activity.ReportDetailsActivity;
import com.meldarel.pps.activity.ReportItemDetailsActivity;
import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;
import com.meldarel.pps.utils.CustomerHttpClient;
import com.meldarel.pps.utils.apptool;
import com.meldarel.pps.view.ListViewOnNet;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** My reports, a report's two tabs and one item, with readings given through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	static {
		// Runs when the class loads, so the backend is up and pps.api.host is set before any test
		// here reaches the app's API constants.
		TestBackend.host();
	}

	/**
	 * All values are JSON strings, the unit is fixed at g/L and the description is the name plus
	 * 说明. For example, 白细胞 with result 11.2 against 4-10 lies above the range, so the analysis tab
	 * shows its high text 可能有炎症.
	 */
	static String item(String name, String result, String reference, String high, String low) {
		return "{\"pro_name\":\"" + name + "\",\"result\":\"" + result + "\",\"unit\":\"g/L\",\"reference\":\"" + reference
				+ "\",\"itemDescription\":\"" + name + "说明\",\"itemValueHigh\":\"" + high + "\",\"itemValueLow\":\"" + low + "\"}";
	}

	/** White cells high, haemoglobin low, platelets normal. */
	static final String ITEMS = item("白细胞", "11.2", "4-10", "可能有炎症", "免疫力低") + ","
			+ item("血红蛋白", "100", "110-160", "偏高少见", "贫血") + "," + item("血小板", "200", "100-300", "高", "低");

	/**
	 * The body posted as an annex's reading: table becomes the report title shown in the list, and
	 * the name and hospital are fixed.
	 */
	static String reading(String table, String items) {
		return "{\"name\":\"张三\",\"table_name\":\"" + table + "\",\"hospital\":\"市一医院\",\"items\":[" + items + "]}";
	}

	/**
	 * Created on the first report call; JUnit makes a new instance per test, so each test's
	 * annexes belong to a new account of its own.
	 */
	private String muId;

	/** Logs a new user in and uploads one report for it; answers its annex id. */
	private String report(String analysis) throws Exception {
		if (muId == null) {
			muId = new JSONObject(TestBackend.register(TestBackend.newPhone(), "n", "secret1")).getString("mu_id");
			// The app's screens read login_state and mu_id from these preferences, so this stands
			// for a completed login.
			apptool.getEditor(RuntimeEnvironment.getApplication()).putBoolean("login_state", true).putString("mu_id", muId).commit();
		}
		String id = TestBackend.upload("dev", muId, "r.jpg", new byte[] { 1 });
		// With no analysis the annex has no reading yet, so the list leaves it out and its details
		// answer that analysis is still running.
		if (analysis != null) {
			TestBackend.analyse(id, analysis);
		}
		return id;
	}

	private static ListViewOnNet open(MyReportActivity reports) throws Exception {
		// The loading view turns GONE once the first page has been handled, whether it loaded or
		// failed.
		TestBackend.await(() -> reports.findViewById(R.id.view_loading).getVisibility() == View.GONE);
		return (ListViewOnNet) reports.findViewById(R.id.listview);
	}

	private static int rows(ListView list) {
		// Counts only report rows; the header and footer views the ListView wraps around its
		// adapter are not included.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(ListView list, int position) {
		// Goes through the list's own adapter, so position 0 is the header and report rows start
		// at position 1.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The user's pull down on the list, far enough to refresh. */
	private static void pull(ListViewOnNet list) {
		// Presses at y 5 and moves down in 30 px steps to y 600, one event per 30 ms, then lifts
		// at y 600; each event's time grows with its y.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		for (int y = 30; y <= 600; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** A layout pass: a list whose adapter changed without telling it fails here. */
	private static void layout(Activity a) {
		a.getWindow().getDecorView().requestLayout();
		// The layout only happens when the main looper runs, so the pass is run here rather than
		// left pending.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void myReportsPageByPageExpandAndOpenDetails() throws Exception {
		// Twelve reports are uploaded, each with the three ITEMS except the last (i == 11), which
		// has only a normal platelet count. Newer annexes come first, so row 1 is 血常规11 and has no
		// abnormal item.
		for (int i = 0; i < 12; i++) {
			report(reading("血常规" + i, i == 11 ? item("血小板", "200", "100-300", "高", "低") : ITEMS));
		}
		MyReportActivity reports = Robolectric.buildActivity(MyReportActivity.class).setup().get();
		ListViewOnNet list = open(reports);
		// The first page holds 10 of the 12 reports.
		assertEquals(10, rows(list));
		View first = row(list, 1);
		assertEquals("血常规11", text(first, R.id.item_title));
		assertEquals("市一医院", text(first, R.id.item_where));
		// The date is split into a year.month line and a two-digit day line.
		assertTrue(text(first, R.id.item_date).matches("\\d{4}\\.\\d{2}"));
		assertTrue(text(first, R.id.item_date_day).matches("\\d{2}"));

		// Clicking the footer asks for the second page.
		TestBackend.click(list.getmFootView());
		Thread.sleep(500); // the next page arrives off the main thread: the adapter's rows change only on it
		// The page has arrived but its result is posted to the main looper, which has not run yet,
		// so the count is still 10.
		assertEquals(10, rows(list));
		// await runs the looper, which delivers the last two reports.
		TestBackend.await(() -> rows(list) == 12);
		layout(reports);
		assertEquals(14, list.getCount()); // the list itself was told: header, 12 rows, footer
		assertEquals("没有更多数据了", text(list.getmFootView(), R.id.load_more_text_view));
		// Row 12 is the oldest report.
		assertEquals("血常规0", text(row(list, 12), R.id.item_title));

		// Row 2 is 血常规10 with all three items; the click loads its abnormal items behind a dialog
		// and expands the row once the dialog closes.
		list.performItemClick(row(list, 2), 2, 2);
		TestBackend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		ViewGroup lines = (ViewGroup) row(list, 2).findViewById(R.id.item_layout);
		assertEquals(3, lines.getChildCount()); // the label and the two abnormal items
		// 白细胞 is listed before 血红蛋白, in the order the items were given.
		assertTrue(text(lines.getChildAt(1), R.id.add_tv5).startsWith("白细胞"));
		// A second click on the same row collapses it.
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(null, row(list, 2).findViewById(R.id.item_layout));
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(2, ((ViewGroup) row(list, 1).findViewById(R.id.item_layout)).getChildCount()); // the label and "no abnormal item"

		// The details button starts ReportDetailsActivity; Robolectric records the intent instead
		// of launching it.
		TestBackend.click(row(list, 1).findViewById(R.id.item_details));
		Intent details = shadowOf(reports).getNextStartedActivity();
		assertEquals(ReportDetailsActivity.class.getName(), details.getComponent().getClassName());
	}

	@Test
	public void noReportsShowTheNoDataRowAndAPullReloads() throws Exception {
		// Creates the account with one unread annex, so the list has no report to show.
		report(null);
		MyReportActivity reports = Robolectric.buildActivity(MyReportActivity.class).setup().get();
		ListViewOnNet list = open(reports);
		// The single row is the no-data row, which has no title view.
		assertEquals(1, rows(list));
		assertEquals(View.GONE, list.getmFootView().getVisibility());
		assertEquals(null, row(list, 1).findViewById(R.id.item_title));

		// A read report now exists, and a pull to refresh loads it without rebuilding the
		// activity.
		report(reading("尿常规", ITEMS));
		pull(list);
		TestBackend.await(() -> row(list, 1).findViewById(R.id.item_title) != null);
		assertEquals("尿常规", text(row(list, 1), R.id.item_title));
	}

	@Test
	public void aPullAfterAFailedFirstLoadShowsTheList() throws Exception {
		report(reading("尿常规", ITEMS));
		// The HTTP client is a static field of CustomerHttpClient, replaced here by reflection
		// with a proxy that throws IOException while down is set and otherwise forwards each call
		// to the real client.
		Field shared = CustomerHttpClient.class.getDeclaredField("customerHttpClient");
		shared.setAccessible(true);
		// Taken before the swap, so the proxy can forward to it and finally can restore it.
		HttpClient real = CustomerHttpClient.getHttpClient();
		AtomicBoolean down = new AtomicBoolean(true); // the network, for the first load only
		shared.set(null, Proxy.newProxyInstance(HttpClient.class.getClassLoader(), new Class<?>[] { HttpClient.class }, (p, m, args) -> {
			if (down.get()) {
				throw new IOException("no network");
			}
			return m.invoke(real, args);
		}));
		try {
			MyReportActivity reports = Robolectric.buildActivity(MyReportActivity.class).setup().get();
			// The failed first load shows the error text.
			TestBackend.await(() -> reports.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
			// The network comes back before the pull, so only the first load fails.
			down.set(false);
			pull((ListViewOnNet) reports.findViewById(R.id.listview));
			ListViewOnNet list = open(reports);
			assertEquals("尿常规", text(row(list, 1), R.id.item_title));
		} finally {
			// Restores the shared static client so later tests in the same JVM reach the backend
			// again.
			shared.set(null, real);
		}
	}

	private static ReportDetailsActivity details(String anId) {
		// The an_id extra names the annex whose reading the screen loads.
		return Robolectric.buildActivity(ReportDetailsActivity.class, new Intent().putExtra("an_id", anId)).setup().get();
	}

	@Test
	public void detailsAndAnalysisTabsLeadToOneItem() throws Exception {
		ReportDetailsActivity report = details(report(reading("血常规", ITEMS)));
		ListView items = (ListView) report.findViewById(R.id.listview);
		TestBackend.await(() -> items.getAdapter() != null);
		assertEquals("张三", text(report.findViewById(R.id.container), R.id.name));
		// One row for each of the three items, in the order given.
		assertEquals(3, items.getAdapter().getCount());
		View high = items.getAdapter().getView(0, null, items), normal = items.getAdapter().getView(2, null, items);
		assertEquals("白细胞", text(high, R.id.item_tv1));
		// Position 0 (白细胞, above range) has the up arrow and position 1 (血红蛋白 100, below 110) the
		// down arrow; the shadow reports which drawable resource each background was created from.
		assertEquals(R.drawable.arrows_up, shadowOf(high.findViewById(R.id.arrows_img).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.arrows_down, shadowOf(items.getAdapter().getView(1, null, items).findViewById(R.id.arrows_img).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, normal.findViewById(R.id.arrows_img).getVisibility());
		// The intent for the first item is kept in one, so that its id and the activity it opens
		// can be checked again below.
		items.performItemClick(high, 0, 0);
		Intent one = shadowOf(report).getNextStartedActivity();
		assertEquals(ReportItemDetailsActivity.class.getName(), one.getComponent().getClassName());

		// report_bt1 switches to the analysis tab, which loads the abnormal items with their
		// advice.
		TestBackend.click(report.findViewById(R.id.report_bt1));
		ShadowLooper.idleMainLooper();
		TestBackend.await(() -> report.findViewById(R.id.result_layout) != null && report.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		ViewGroup abnormal = (ViewGroup) report.findViewById(R.id.result_layout), advice = (ViewGroup) report.findViewById(R.id.idea_layout);
		assertEquals(2, abnormal.getChildCount());
		// The advice follows the item order: 白细胞 is above range and gets its high text, while 血红蛋白
		// is below range and gets its low text 贫血.
		assertEquals("可能有炎症", text(advice.getChildAt(0), R.id.item_tv));
		assertEquals("贫血", text(advice.getChildAt(1), R.id.item_tv));
		TestBackend.click(abnormal.getChildAt(0));
		// Clicking an abnormal row opens the same item id as a click on that item in the details
		// list.
		assertEquals(one.getStringExtra("id"), shadowOf(report).getNextStartedActivity().getStringExtra("id"));

		ReportItemDetailsActivity item = Robolectric.buildActivity(ReportItemDetailsActivity.class, one).setup().get();
		// Waits until the item has loaded, which shows as a non-empty unit.
		TestBackend.await(() -> text(item.findViewById(R.id.sv), R.id.unit).length() > 0);
		assertEquals("白细胞", text(item.findViewById(R.id.sv), R.id.name));
		assertEquals("4-10", text(item.findViewById(R.id.sv), R.id.reference));
		assertEquals("白细胞说明", text(item.findViewById(R.id.sv), R.id.itemDescription));
		assertEquals("可能有炎症", text(item.findViewById(R.id.sv), R.id.itemValueHigh));
		assertEquals("免疫力低", text(item.findViewById(R.id.sv), R.id.itemValueLow));
	}

	@Test
	public void aNormalReportHasNoAbnormalItem() throws Exception {
		ReportDetailsActivity report = details(report(reading("血常规", item("血小板", "200", "100-300", "高", "低"))));
		TestBackend.click(report.findViewById(R.id.report_bt1));
		ShadowLooper.idleMainLooper();
		TestBackend.await(() -> report.findViewById(R.id.layout) != null && report.findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		// With one item inside its range, the abnormal list shows only this placeholder.
		assertEquals("未检测出异常...", text(report.findViewById(R.id.result_layout), R.id.item_tv));
	}

	@Test
	public void analysingAlertsAndAnInvalidImageMarksItsRecordFailed() throws Exception {
		// An annex with no reading makes the details screen show the analysing alert.
		details(report(null));
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("图像正在分析中请稍后...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The reading {"invalid":true} marks this annex as an invalid image.
		String anId = report("{\"invalid\":true}");
		RecordManager records = new RecordManager(RuntimeEnvironment.getApplication());
		Record_DB r = RecordManagerTest.record("bad.jpg", System.currentTimeMillis());
		records.insert(r);
		// Ties the local record to this annex id, so the app can change that record's state once
		// the reading turns out to be invalid.
		records.update(anId, "0", "bad.jpg");
		ReportDetailsActivity report = details(anId);
		TestBackend.click(report.findViewById(R.id.report_bt1));
		ShadowLooper.idleMainLooper();
		// Waits for the app to set the record's state to "2" after the analysis tab gets the
		// invalid answer.
		TestBackend.await(() -> "2".equals(records.getAllRecord_DB().get(0).getState()));
		assertEquals("无效图像！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
