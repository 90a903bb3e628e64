/*
 * Models a site, the top of the site, location, controller, device chain. parseList builds a site
 * list from a JSON array, reusing Site objects from a given selection by id so their loaded
 * locations carry over. findDefault and getDefaultLocation choose the preferred entry, or the only
 * one.
 */
package com.prisafen.irrigationremote.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.prisafen.irrigationremote.util.JsonUtils;
import com.prisafen.irrigationremote.storage.AppPrefs;
import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
	public Integer id = 0;

	public String name;

	public String description;

	public List<Location> locations;

	// builds a list from the array, reusing matching sites from selection
	public static List<Site> parseList(List<Site> selection, JSONArray source)
	{
		List<Site> sites = new ArrayList<Site>();
		for ( int i = 0; i < source.length(); i++ )
		{
			JSONObject siteJson = JsonUtils.getJSONObjectAt(source, i);
			if ( siteJson != null )
			{
				Integer siteId = JsonUtils.optInt(siteJson, "Id");
				Site site = null;
				if ( selection != null )
				{
					for ( Site s : selection )
					{
						if ( Objects.equals(s.id, siteId) )
						{
							site = s;
							break;
						}
					}
				}
				if ( site == null )
					site = new Site();
				site.id = siteId;
				site.description = JsonUtils.optString(siteJson, "Description");
				site.name = JsonUtils.optString(siteJson, "Name");
				sites.add(site);
			}
		}
		// Unlike the other parseList methods, this one stores nothing; the caller must keep the
		// returned list, and the selection passed in is left unchanged.
		return sites;
	}

	public static Site findDefault(List<Site> source)
	{
		Site site = null;
		if ( source != null )
		{
			site = AppPrefs.getCurrentAccount(source);
			// Falls back to the sole site only when the list has exactly one; otherwise, with no
			// stored choice, the result is null.
			if ( site == null && source.size() == 1 )
				site = source.get(0);
		}

		return site;
	}

	public Location getDefaultLocation()
	{
		Location loc = null;
		if ( locations != null )
		{
			loc = AppPrefs.getCurrentLocation(locations);
			// Same fallback for locations: with none or several and no stored choice, the result
			// is null.
			if ( loc == null && locations.size() == 1 )
				loc = locations.get(0);
		}

		return loc;
	}
}
