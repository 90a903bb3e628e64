/*
 * Plain data holder for a run status: the station or program, its times, label and duration, with
 * no behaviour of its own.
 */
package com.prisafen.irrigationremote.model;

import java.util.Date;

public class Status {
	public String source;

	public Boolean active = false;

	public Date startTime;

	public Date endTime;

	public String label;

	public Integer stationNumber;

	public Integer programNumber;

	public Integer durationMinutes;
}
