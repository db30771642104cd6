package com.meldarel.pps.entity;

/**
 * One item of a report. status "0" = result outside the reference range, "1" inside; sequence
 * "0" = below the range, "1" = above.
 */
public class ProDetails {
	private String id;
	private String an_id;
	private String pro_name;
	private String result;
	private String unit;
	private String reference;
	private String status;
	private String sequence;

	public String getId() {
		return id;
	}
	public String getPro_name() {
		return pro_name;
	}
	public String getResult() {
		return result;
	}
	public String getUnit() {
		return unit;
	}
	public String getReference() {
		return reference;
	}
	public String getStatus() {
		return status;
	}
	public String getSequence() {
		return sequence;
	}
}
