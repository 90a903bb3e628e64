/*
 * Models one watering program of a device. parseList rebuilds the device's program list keyed by
 * program number and keeps only programs marked active. Start and end times are not read from the
 * JSON; parseList leaves them untouched, so times already on a reused program survive a refresh.
 * getNextStart returns the next of those times that is still more than 15 seconds ahead, which
 * Device.getNextInterval uses for timing, and updateState or reset set runState from the same
 * times.
 */
package com.prisafen.irrigationremote.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util.ShiftedDate;
import com.prisafen.irrigationremote.util.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Program {
	/**
	 * displayNumber is filled from the same ProgramNumber field as programNumber.
	 */
	public Integer programNumber = 0, displayNumber = 0;
	
	public Integer deviceId, controllerId, locationId, siteId;
	
	public String summary;
	
	public String description;
	
	public List<Integer> stationNumbers;
	
	public ShiftedDate startTime;
	public ShiftedDate endTime;
	
	public boolean active = false;
	public Station.StationState runState = Station.StationState.Unknown;
	
	// builds the device's list of active programs, reusing matching program objects
	public static List<Program> parseList(Device device, JSONArray source)
	{
		List<Program> programs = new ArrayList<Program>();
		for ( int i = 0; i < source.length(); i++ )
		{
			JSONObject programJson = JsonUtils.getJSONObjectAt(source, i);
			if ( programJson != null )
			{
				Integer programNumber = JsonUtils.optInt(programJson, "ProgramNumber");
				Program program = null;
				if ( device.programs != null )
				{
					for ( Program p : device.programs )
					{
						// Programs are matched by program number, not by an Id field.
						if ( Objects.equals(p.programNumber, programNumber) )
						{
							program = p;
							break;
						}
					}
				}
				if ( program == null )
					program = new Program();
				program.programNumber = programNumber;
				program.deviceId = device.id;
				program.controllerId = device.controllerId;
				program.locationId = device.locationId;
				program.siteId = device.siteId;
				program.description = JsonUtils.optString(programJson, "Description");
				// Both summary and description are read from the Description field.
				program.summary = JsonUtils.optString(programJson, "Description");
				program.displayNumber = JsonUtils.optInt(programJson, "ProgramNumber");
				program.active = JsonUtils.optBoolean(programJson, "IsActive");
				// The station numbers are rebuilt on every parse, and entries that are not
				// integers are skipped.
				program.stationNumbers = new ArrayList<Integer>();
				JSONArray stationsJson = JsonUtils.optJSONArray(programJson, "StationNumbers");
				if ( stationsJson != null )
				{
					for ( int j = 0; j < stationsJson.length(); j++ )
					{
						Integer stationNumber = JsonUtils.getIntAt(stationsJson, j);
						if ( stationNumber != null )
							program.stationNumbers.add(stationNumber);
					}
				}
				// An inactive program is parsed but not added, so it drops out of device.programs
				// even if it was there before.
				if ( program.active )
				{
					programs.add(program);
				}
			}
		}
		device.programs = programs;
		return programs;
	}

	public ShiftedDate getNextStart()
	{
		if ( startTime != null && endTime != null )
		{
			// With both times set, the start time wins if it comes before the end and is more than
			// 15 seconds away; otherwise the end time is used. For example, start in 10 s and end
			// in 60 s gives the end time.
			if ( startTime.before(endTime) && startTime.minusSeconds(15).isAfterNow() )
				return startTime;
			else if ( endTime.minusSeconds(15).isAfterNow() )
				return endTime;
		}
		else
		{
			// With only one time set, the end time is checked first; a time 15 seconds or less
			// away counts as passed.
			if ( endTime != null && endTime.minusSeconds(15).isAfterNow() )
				return endTime;
			if ( startTime != null && startTime.minusSeconds(15).isAfterNow() )
				return startTime;
		}
		return null;
	}
	
	public void reset()
	{
		endTime = null;
		startTime = null;
		// After a reset the state is Off, not Unknown.
		runState = Station.StationState.Off;
	}
	
	public void updateState()
	{
		// Both times are needed for On; with either one missing, the state is Off.
		if ( startTime != null && endTime != null )
		{
			// On only while now lies between startTime and endTime.
			boolean startBeforeNow = startTime.isBeforeNow();
			boolean stopAfterNow = endTime.isAfterNow();
	
			if ( startBeforeNow && stopAfterNow )
			{
				runState = Station.StationState.On;
			}
			else
				runState = Station.StationState.Off;
		}
		else
		{
			runState = Station.StationState.Off;
		}
	}
}
