/*
 * Models one location of a site, with its address details, coordinates and controllers. parseList
 * rebuilds the site's location list from a JSON array and reuses existing Location objects by id,
 * so controllers already loaded under them are kept. getAddress builds display text from the
 * state, the country and the description, and getDefaultController picks the preferred or only
 * controller.
 */
package com.prisafen.irrigationremote.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.prisafen.irrigationremote.util.JsonUtils;
import com.prisafen.irrigationremote.storage.AppPrefs;
import org.json.JSONArray;
import org.json.JSONObject;

public class Location {
	public Integer id = 0;

	public Integer siteId = 0;

	public String name;

	public String description;

	public String city, state, countryName;

	/**
	 * This is a nullable Integer, since it comes from optInt, which can yield null.
	 */
	public Integer utcOffset;

	public double latitude, longitude;

	public List<Controller> controllers;

	// builds the site's location list from the array, reusing matching location objects
	public static List<Location> parseList(Site site, JSONArray locationsJson)
	{
		List<Location> locations = new ArrayList<Location>();
		for ( int i = 0; i < locationsJson.length(); i++ )
		{
			JSONObject json = JsonUtils.getJSONObjectAt(locationsJson, i);
			if ( json != null )
			{
				Integer locationId = JsonUtils.optInt(json, "Id");
				Location location = null;
				if ( site.locations != null )
				{
					for ( Location g : site.locations )
					{
						if ( Objects.equals(g.id, locationId) )
						{
							location = g;
							break;
						}
					}
				}
				if ( location == null )
					location = new Location();
				// Only the site id is copied from the parent, so the site must already carry its
				// id.
				location.siteId = site.id;
				location.id = locationId;
				location.description = JsonUtils.optString(json, "Description");
				location.name = JsonUtils.optString(json, "Name");
				location.city = JsonUtils.optString(json, "City");
				location.state = JsonUtils.optString(json, "State");
				location.countryName = JsonUtils.optString(json, "CountryName");
				location.utcOffset = JsonUtils.optInt(json, "UtcOffset");
				location.latitude = JsonUtils.optDouble(json, "Latitude");
				location.longitude = JsonUtils.optDouble(json, "Longitude");
				locations.add(location);
			}
		}
		// Locations absent from the array are dropped from the site.
		site.locations = locations;
		return locations;
	}

	public String getAddress()
	{
		// addr starts as an empty string and joins the state and the country with a comma when
		// both are present; for example, only state "Ohio" gives "Ohio".
		String addr = new String();
		if ( state != null && countryName != null )
			addr += state + ", " + countryName;
		else if ( state != null )
			addr += state;
		else if ( countryName != null )
			addr += countryName;

		String desc = "";
		// addr is never null here, so the last branch always applies when there is no description,
		// and it can return an empty string when there is no state or country either. The
		// description goes on a new line below the address only when the address is non-empty.
		if ( description != null && addr != null && !addr.isEmpty() )
			desc = addr + "\n" + description;
		else if ( description != null )
			desc = description;
		else if ( addr != null )
			desc = addr;

		return desc;
	}

	public Controller getDefaultController()
	{
		Controller controller = null;
		if ( controllers != null )
		{
			controller = AppPrefs.getCurrentGateway(controllers);
			// As with devices, the fallback applies only when there is exactly one controller;
			// otherwise, with no stored choice, the result is null.
			if ( controller == null && controllers.size() == 1 )
				controller = controllers.get(0);
		}
		return controller;
	}
}
