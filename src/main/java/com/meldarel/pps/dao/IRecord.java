/*
 * Declares the storage operations on Record_DB rows that RecordManager delegates to, from writes
 * and deletes to queries.
 */
package com.meldarel.pps.dao;

import com.meldarel.pps.entity.Record_DB;

import java.util.List;

public interface IRecord {
	
	public void replace(Record_DB record_DB); 
	
	public void insert(Record_DB record_DB);
	
	public void update(String f_id,String f_state,String f_photo_name);
	
	public void updatestate(String id,String state);

	public void delete(String id);
	
	public void deleteAll();
	
	/**
	 * Takes raw condition text, such as "1=1" or "id = '5'" as RecordManager passes.
	 */
	public List<Record_DB> getRecord_DBByCondition(String condition);

	public List<Record_DB> getTop5Record_DB();
	
}
