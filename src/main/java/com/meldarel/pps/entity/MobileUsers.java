package com.meldarel.pps.entity;

/** The account the server answers on login and registration. */
public class MobileUsers {
	private String mu_id;
	private String phone;
	private String name;

	public String getMu_id() {
		return mu_id;
	}
}
