/*
 * Holds one shared, in-memory tree that other code fills by changing the public sites list. The
 * find methods are layered: each one calls the lookup for the level above and then scans that
 * object's child list. A station lookup therefore scans sites, then locations, controllers,
 * devices and stations. The instance is created on first use and kept for the rest of the process.
 */
package com.prisafen.irrigationremote.storage;

import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.model.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide tree of sites, locations, controllers, devices and stations. Each lookup walks
 * down from the site, so it returns null whenever any level above is missing.
 */
public class HierarchyCache {
    /**
     * This list is public and is read directly by every lookup. Changes made by callers are
     * visible at once, because the lookups make no copy.
     */
    public List<Site> sites = new ArrayList<Site>();

    private static HierarchyCache instance;
    private HierarchyCache()
    {

    }
    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static HierarchyCache getInstance() {
        if (instance == null) {
            instance = new HierarchyCache();
        }
        return instance;
    }

    public Site findSite(int siteId) {
        for (Site site : sites) {
            // Ids are compared by their int value. When several sites share an id, the first one
            // wins.
            if (site.id.intValue() == siteId) {
                return site;
            }
        }
        return null;
    }

    /**
     * Example: findLocation(2, 5) finds site 2 and then returns its first location with id 5. A
     * missing site or a null locations list gives null.
     */
    public Location findLocation(int siteId, int locationId) {
        Site site = findSite(siteId);
        if (site != null && site.locations != null) {
            for (Location location : site.locations) {
                if (location.id.intValue() == locationId) {
                    return location;
                }
            }
        }
        return null;
    }

    public Controller findController(int siteId, int locationId, int controllerId) {
        Location location = findLocation(siteId, locationId);
        // A null controllers list is handled the same way as an empty one.
        if (location != null && location.controllers != null) {
            for (Controller controller : location.controllers) {
                if (controller.id.intValue() == controllerId) {
                    return controller;
                }
            }
        }
        return null;
    }

    public Device findDevice(int siteId, int locationId, int controllerId, int deviceId) {
        Controller controller = findController(siteId, locationId, controllerId);
        // Devices are matched on the id field, like the levels above.
        if (controller != null && controller.devices != null) {
            for (Device device : controller.devices) {
                if (device.id.intValue() == deviceId) {
                    return device;
                }
            }
        }
        return null;
    }

    public Station findStation(int siteId, int locationId, int controllerId, int deviceId, int stationId) {
        Device device = findDevice(siteId, locationId, controllerId, deviceId);
        if (device != null && device.stations != null) {
            for (Station station : device.stations) {
                // Stations are matched on stationId, not on an id field as at the other levels.
                if (station.stationId.intValue() == stationId) {
                    return station;
                }
            }
        }
        return null;
    }
}
