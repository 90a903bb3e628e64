/*
 * Models a device, which owns stations and programs, and works out when the app should next
 * refresh its state. parseList keeps only entries whose type id is in the wanted list and reuses
 * the controller's existing Device objects by id. getNextInterval scans station events and program
 * start or end times for the earliest one, turns it into a wait in milliseconds capped at 300000
 * (five minutes), and reports the station involved when a station event wins.
 */
package com.prisafen.irrigationremote.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.util.ShiftedDate;
import com.prisafen.irrigationremote.util.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;

// Device == stations + programs
public class Device {
	public Integer id = 0;

	public Integer controllerId = 0, locationId = 0, siteId = 0;

	public boolean enabled = true;

	public String communicationPin;

	public String description;

	public String name;

	public String stationLabelText;

	public String programLabelText;

	public Integer manualRunTimePerStation = 10;

	public Integer testProgramDuration = 1;

	public List<Station> stations;

	public List<Program> programs;

	// parses the devices of the wanted types, reusing the controller's existing device objects
	public static List<Device> parseList(Controller controller, List<Integer> deviceTypeIds, JSONArray source)
	{
		List<Device> devices = new ArrayList<Device>();
		for ( int i = 0; i < source.length(); i++ )
		{
			JSONObject json = JsonUtils.getJSONObjectAt(source, i);
			if ( json != null )
			{
				// An entry with no DeviceTypeId is skipped before the type filter even runs.
				Integer deviceTypeId = JsonUtils.optInt(json, "DeviceTypeId");
				if ( deviceTypeId == null )
					continue;

				// exclude device types we aren't interested in
				boolean isTypeMatch = false;
				// If deviceTypeIds is empty, no entry can match, so the device list comes out
				// empty.
				for ( Integer id : deviceTypeIds )
				{
					if ( deviceTypeId.equals(id) )
					{
						isTypeMatch = true;
						break;
					}
				}
				if ( isTypeMatch == false )
					continue;

				Integer deviceId = JsonUtils.optInt(json, "Id");
				Device device = null;
				if ( controller.devices != null )
				{
					for ( Device d : controller.devices )
					{
						if ( Objects.equals(d.id, deviceId) )
						{
							device = d;
							break;
						}
					}
				}
				if ( device == null )
					device = new Device();
				// Parent ids come from the controller, which must already hold its own ids.
				device.siteId = controller.siteId;
				device.locationId = controller.locationId;
				device.controllerId = controller.id;
				device.id = deviceId;
				device.communicationPin = JsonUtils.optString(json, "CommunicationPin");
				device.description = JsonUtils.optString(json, "Description");
				device.name = JsonUtils.optString(json, "Name");
				devices.add(device);
			}
		}
		// This replaces the controller's list, so unmatched or filtered-out devices are dropped.
		controller.devices = devices;
		return devices;
	}

	/**
	 * Fills in the program and station label texts from a separate labels object, overwriting
	 * whatever was there before.
	 */
	public static void parseLabels(Device device, JSONObject labels)
	{
		device.programLabelText = JsonUtils.optString(labels, "ProgramLabelText");
		device.stationLabelText = JsonUtils.optString(labels, "StationLabelText");
	}

	public boolean hasRunningStation()
	{
		boolean running = false;
		if ( stations != null )
		{
			for ( Station s : stations )
			{
				// Only stations in Normal run mode count, so a running station in any other mode
				// does not make this true.
				if ( s.mode == Station.RunMode.Normal && s.isRunning() )
				{
					running = true;
					break;
				}
			}
		}
		return running;
	}

	/**
	 * Holds the wait in milliseconds and the station whose event sets it, or null when a program
	 * time or the five-minute default decides the wait.
	 */
	public class Interval {
		public long durationMillis;
		public Station station;

		public Interval(long durationMillis, Station station)
		{
			this.durationMillis = durationMillis;
			this.station = station;
		}
	}

	public Interval getNextInterval()
	{
		// With neither list loaded, there is nothing to time, so the default five-minute wait is
		// used.
		if ( stations == null && programs == null )
			return new Interval(300000, null);
		// 1st pass, calculate the interval 
		Station fastestStation = null;
		long fastestMillis = 0;
		ShiftedDate fastestNext = null;
		if ( stations != null )
		{
			for ( Station station : stations )
			{
				ShiftedDate nextEvent = station.getNextEvent();
				if ( nextEvent != null )
				{
					// The first non-null event always wins, and a later one replaces it only if it
					// is strictly earlier, so on a tie the earlier station in the list is kept.
					boolean newFastest = fastestNext == null;
					if ( !newFastest )
					{
						if ( nextEvent.before(fastestNext) )
							newFastest = true;
					}
					if ( newFastest )
					{
						fastestStation = station;
						fastestNext = nextEvent;
					}
				}
			}
		}
		if ( programs != null )
		{
			for ( Program program : programs )
			{
				ShiftedDate nextTime = program.getNextStart();
				if ( nextTime != null )
				{
					boolean newFastest = fastestNext == null;
					if ( !newFastest )
					{
						if ( nextTime.before(fastestNext) )
							newFastest = true;
					}
					if ( newFastest )
					{
						// A program time that beats every station clears the station, so the
						// interval names no station.
						fastestStation = null;
						fastestNext = nextTime;
					}
				}
			}
		}
		if ( fastestNext != null )
			fastestMillis = fastestNext.secondsSince(new Date()) * 1000;
		else
			fastestMillis = 300000;

		// A gap over five minutes is capped: an event 400 seconds ahead gives 400000, which
		// exceeds 300000, so the result is 300000 with no station.
		if ( fastestNext == null || fastestMillis > 300000 )
			return new Interval(300000, null);

		// Events already in the past give a negative gap, which is clamped to 0 so the caller acts
		// at once.
		return new Interval((fastestMillis <= 0 ? 0 : fastestMillis), fastestStation);
	}
}
