/*
 * Stores local upload records in one SQLite table through a private SQLiteOpenHelper, mapping
 * Record_DB objects to and from its five columns. Writes go through toValues, which leaves id out
 * so SQLite assigns it, and reads go through query, which builds one Record_DB per row. A record
 * is updated by photo name to attach the server's id and state, and then by that id to change its
 * state.
 */
package com.meldarel.pps.daompl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldarel.pps.dao.IRecord;
import com.meldarel.pps.entity.Record_DB;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the uploads in the SQLite table "record" of the database "pps.db".
 */
public class RecordService implements IRecord {
	private static final String TABLE = "record";
	/**
	 * Each service has its own helper, which opens or creates the database on first use.
	 */
	private DBHelper helper;

	public RecordService(Context context) {
		helper = new DBHelper(context);
	}

	@Override
	public void replace(Record_DB record_DB) {
		ContentValues values = toValues(record_DB);
		// An id of 0 or less counts as unsaved and lets SQLite assign one, so replace then acts as
		// an insert; a positive id overwrites the row with that id.
		if (record_DB.getId() > 0) {
			values.put("id", record_DB.getId());
		}
		helper.getWritableDatabase().replace(TABLE, null, values);
	}

	@Override
	public void insert(Record_DB record_DB) {
		helper.getWritableDatabase().insert(TABLE, null, toValues(record_DB));
	}

	/** Sets f_id and state of the record with that photo name. */
	@Override
	public void update(String f_id, String f_state, String f_photo_name) {
		ContentValues values = new ContentValues();
		values.put("f_id", f_id);
		values.put("state", f_state);
		// Every row with that photo name changes; no match changes nothing and raises no error.
		helper.getWritableDatabase().update(TABLE, values, "photo_name = ?",
				new String[] { f_photo_name });
	}

	/** Sets the state of the record whose f_id (the annex id) is id. */
	@Override
	public void updatestate(String id, String state) {
		ContentValues values = new ContentValues();
		values.put("state", state);
		helper.getWritableDatabase().update(TABLE, values, "f_id = ?", new String[] { id });
	}

	@Override
	public void delete(String id) {
		helper.getWritableDatabase().delete(TABLE, "id = ?", new String[] { id });
	}

	@Override
	public void deleteAll() {
		helper.getWritableDatabase().delete(TABLE, null, null);
	}

	@Override
	public List<Record_DB> getRecord_DBByCondition(String condition) {
		// condition is placed after where as raw SQL, so callers must pass a complete clause with
		// its values quoted.
		return query("select * from " + TABLE + " where " + condition);
	}

	/** The five newest uploads, newest first. */
	@Override
	public List<Record_DB> getTop5Record_DB() {
		// uploadtime is stored as text, so it is cast to integer to sort by number; equal times
		// fall back to the newer id.
		return query("select * from " + TABLE
				+ " order by cast(uploadtime as integer) desc, id desc limit 5");
	}

	private List<Record_DB> query(String sql) {
		List<Record_DB> list = new ArrayList<Record_DB>();
		Cursor c = helper.getReadableDatabase().rawQuery(sql, null);
		try {
			while (c.moveToNext()) {
				Record_DB r = new Record_DB();
				r.setId(c.getInt(c.getColumnIndex("id")));
				r.setF_id(c.getString(c.getColumnIndex("f_id")));
				r.setState(c.getString(c.getColumnIndex("state")));
				r.setPhoto_name(c.getString(c.getColumnIndex("photo_name")));
				r.setUploadtime(c.getString(c.getColumnIndex("uploadtime")));
				list.add(r);
			}
		} finally {
			// The cursor closes even when reading a column throws.
			c.close();
		}
		return list;
	}

	private static ContentValues toValues(Record_DB r) {
		ContentValues values = new ContentValues();
		values.put("f_id", r.getF_id());
		values.put("state", r.getState());
		values.put("photo_name", r.getPhoto_name());
		values.put("uploadtime", r.getUploadtime());
		return values;
	}

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			// Version 1 with an empty onUpgrade: a later schema change needs a new version number
			// and upgrade code.
			super(context, "pps.db", null, 1);
		}

		/** "if not exists": two helpers on two threads may both create the new database. */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists " + TABLE + " (id integer primary key autoincrement,"
					+ " f_id text, state text, photo_name text, uploadtime text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
