/*
 * Models one controller of a location and the devices under it. parseList rebuilds the location's
 * controller list from a server JSON array, and an existing Controller whose id matches is updated
 * in place, so any devices already attached to it stay attached across a refresh. getDefaultDevice
 * picks the device chosen in the app preferences, or else the only device there is.
 */
package com.prisafen.irrigationremote.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.prisafen.irrigationremote.util.JsonUtils;
import com.prisafen.irrigationremote.storage.AppPrefs;
import org.json.JSONArray;
import org.json.JSONObject;

public class Controller {
	public Integer id = 0;

	public Integer locationId = 0, siteId = 0;

	public String description;

	public String name;

	public List<Device> devices;

	// builds the location's controller list from the array, reusing matching controller objects
	public static List<Controller> parseList(Location location, JSONArray source)
	{
		List<Controller> controllers = new ArrayList<Controller>();
		for ( int i = 0; i < source.length(); i++ )
		{
			JSONObject gatewayJson = JsonUtils.getJSONObjectAt(source, i);
			if ( gatewayJson != null )
			{
				// optInt can yield null, and Objects.equals then matches an existing controller
				// whose id is also null.
				Integer controllerId = JsonUtils.optInt(gatewayJson, "Id");
				Controller controller = null;
				if ( location.controllers != null )
				{
					for ( Controller g : location.controllers )
					{
						if ( Objects.equals(g.id, controllerId) )
						{
							controller = g;
							break;
						}
					}
				}
				if ( controller == null )
					controller = new Controller();
				// Site and location ids are copied from the parent, so the location's own fields
				// must already be set before this runs.
				controller.siteId = location.siteId;
				controller.locationId = location.id;
				controller.id = controllerId;
				controller.description = JsonUtils.optString(gatewayJson, "Description");
				controller.name = JsonUtils.optString(gatewayJson, "Name");
				controllers.add(controller);
			}
		}
		// The old list is replaced whole, so controllers missing from the array drop out of the
		// location.
		location.controllers = controllers;
		return controllers;
	}

	public Device getDefaultDevice()
	{
		Device device = null;
		if ( devices != null )
		{
			device = AppPrefs.getCurrentDevice(devices);
			// The fallback applies only when there is exactly one device; with none or several and
			// no stored choice, the result is null.
			if ( device == null && devices.size() == 1 )
				device = devices.get(0);
		}
		return device;
	}
}
