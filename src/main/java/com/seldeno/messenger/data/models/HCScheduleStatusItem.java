/*
 * Plain holder for a schedule status entry's status, id, coverage, auto-response text and mode,
 * and duration. All fields are strings with no parsing or validation, and each stays null until
 * its setter is called.
 */
package com.seldeno.messenger.data.models;

public class HCScheduleStatusItem {
	private String status;
	private String id;
	private String coverage;
	private String autoResponse;
	private String autoResponseMode;
	private String duration;

	public String getAutoResponse() {
		return autoResponse;
	}

	public String getAutoResponseMode() {
		return autoResponseMode;
	}

	public String getCoverage() {
		return coverage;
	}

	public String getDuration() {
		return duration;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public void setAutoResponse(String autoResponse) {
		this.autoResponse = autoResponse;
	}

	public void setAutoResponseMode(String autoResponseMode) {
		this.autoResponseMode = autoResponseMode;
	}

	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
