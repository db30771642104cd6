package com.meldarel.pps.entity;

/** One uploaded report as the server lists it; is_select only marks the expanded row. */
public class Annex {
	private String annex_id;
	private String create_time;
	private String table_name;
	private String hospital;
	private String isNormal;
	private boolean is_select;

	public String getAnnex_id() {
		return annex_id;
	}
	public String getCreate_time() {
		return create_time;
	}
	public String getTable_name() {
		return table_name;
	}
	public String getHospital() {
		return hospital;
	}
	public String getIsNormal() {
		return isNormal;
	}
	public boolean isIs_select() {
		return is_select;
	}
	public void setIs_select(boolean is_select) {
		this.is_select = is_select;
	}
}
