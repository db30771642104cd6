/*
 * Wraps the IRecord data-access interface for Record_DB rows, passing each call straight to a
 * RecordService created from the given context. Most methods forward unchanged; the two lookups
 * build the condition string that selects rows.
 */
package com.meldarel.pps.biz;

import android.content.Context;

import com.meldarel.pps.dao.IRecord;
import com.meldarel.pps.daompl.RecordService;
import com.meldarel.pps.entity.Record_DB;

import java.util.List;

public class RecordManager {
	private IRecord dao;
	
	public RecordManager(Context context)
	{
		dao = new RecordService(context);
	}
	public void replace(Record_DB record_DB)
	{
		dao.replace(record_DB);
	}
	public void insert(Record_DB record_DB)
	{
		dao.insert(record_DB);
	}
	/**根据f_id修改相应的Record_DB信息*/
	public void update(String f_id,String f_state,String f_photo_name)
	{
		dao.update(f_id,f_state,f_photo_name);
	}
	/**根据id修改相应的Record_DB的f_state*/
	public void updateState(String id,String state) 
	{
		dao.updatestate(id, state);
	}
	
	/**根据id删除相应的Record_DB信息*/
	public void delContact(String id)
	{
		dao.delete(id);
	}
	
	/**删除所有的Record_DB信息*/
	public void delAllContacts()
	{
		dao.deleteAll();
	}
	
	/**根据id获取相应的Record_DB信息*/
	public Record_DB getRecord_DBById(int id)
	{
		// Builds condition text from the id; for id 5 it reads id = '5'.
		String condition = "id = '" + id + "'";
		List<Record_DB> records = dao.getRecord_DBByCondition(condition);
		// An empty result gives null; with several matches only the first is returned.
		return records.size()>0?records.get(0):null;
	}
	
	/**获取全部的Record_DB信息*/
	public List<Record_DB> getAllRecord_DB()
	{
		// 1=1 holds for every row, so all records come back.
		return dao.getRecord_DBByCondition("1=1");
	}
	
	public List<Record_DB> getTop5Record_DB()
	{
		return  dao.getTop5Record_DB();
	}
}
