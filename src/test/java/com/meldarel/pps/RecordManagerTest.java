/*
 * Checks RecordManager's insert, lookup by id, top-five query and its two update calls, on a
 * database bound to the Robolectric application. record builds a pending row, in state -1 with the
 * upload time as a decimal string. These tests and AnalysisListTest both insert rows built by it.
 */
package com.meldarel.pps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.meldarel.pps.biz.RecordManager;
import com.meldarel.pps.entity.Record_DB;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
	private final RecordManager manager = new RecordManager(RuntimeEnvironment.getApplication());

	/**
	 * The upload time is stored as a decimal string of milliseconds. f_id is never set, so it
	 * reads back null.
	 */
	static Record_DB record(String photo, long time) {
		Record_DB r = new Record_DB();
		r.setPhoto_name(photo);
		r.setUploadtime("" + time);
		r.setState("-1");
		return r;
	}

	@Test
	public void uploadIsPendingThenTakesTheAnnexIdByPhotoName() {
		manager.insert(record("a.jpg", 1000));
		manager.insert(record("b.jpg", 2000));
		// update(fId, state, photo) matches on the photo name, so only b.jpg takes the id 7 and
		// state 0.
		manager.update("7", "0", "b.jpg");

		List<Record_DB> all = manager.getAllRecord_DB();
		assertEquals(2, all.size());
		// Rows come back in insert order, so index 0 is a.jpg and index 1 is b.jpg.
		Record_DB a = all.get(0), b = all.get(1);
		assertEquals("-1", a.getState());
		assertNull(a.getF_id());
		assertEquals("0", b.getState());
		assertEquals("7", b.getF_id());
		assertEquals("b.jpg", manager.getRecord_DBById(b.getId()).getPhoto_name());
		// An id with no row answers null.
		assertNull(manager.getRecord_DBById(99));
	}

	@Test
	public void topFiveAreTheNewestUploadsNewestFirst() {
		// Seven times go in unordered. The top five are the five largest, newest first, so 2000
		// and 1000 are left out.
		long[] times = { 5000, 1000, 9000, 3000, 7000, 2000, 10000 };
		for (int i = 0; i < times.length; i++) {
			manager.insert(record(i + ".jpg", times[i]));
		}
		List<Record_DB> top = manager.getTop5Record_DB();
		assertEquals(5, top.size());
		String[] expected = { "10000", "9000", "7000", "5000", "3000" };
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], top.get(i).getUploadtime());
		}
	}

	@Test
	public void updateStateMatchesTheAnnexIdNotTheRowId() {
		manager.insert(record("a.jpg", 1000));
		manager.insert(record("b.jpg", 2000));
		// b.jpg takes the f_id 1, and updateState("1", "2") then changes only b. a.jpg, the first
		// row inserted, has no f_id and stays at -1.
		manager.update("1", "0", "b.jpg");
		manager.updateState("1", "2");

		List<Record_DB> all = manager.getAllRecord_DB();
		assertEquals("-1", all.get(0).getState());
		assertEquals("2", all.get(1).getState());
	}
}
