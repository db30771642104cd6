package com.meldarel.pps.entity;

/**
 * One upload kept on the device: f_id is the annex id the server gave, state "-1" while the
 * upload runs, "0" once it has an annex id, "2" when the image was found invalid.
 */
public class Record_DB {
	private int id;
	private String f_id;
	private String state;
	private String photo_name;
	private String uploadtime;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getF_id() {
		return f_id;
	}
	public void setF_id(String f_id) {
		this.f_id = f_id;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getPhoto_name() {
		return photo_name;
	}
	public void setPhoto_name(String photo_name) {
		this.photo_name = photo_name;
	}
	public String getUploadtime() {
		return uploadtime;
	}
	public void setUploadtime(String uploadtime) {
		this.uploadtime = uploadtime;
	}
}
