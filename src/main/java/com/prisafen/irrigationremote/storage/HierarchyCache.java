package com.prisafen.irrigationremote.storage;

import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.model.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide tree of sites, zones, programs, valves and stations. Each lookup walks down from
 * the site, so it returns null whenever any level above is missing.
 */
public class HierarchyCache {
    public List<Site> sites = new ArrayList<Site>();

    private static HierarchyCache instance;
    private HierarchyCache()
    {

    }
    /**
     * Created lazily without synchronization, so the first call should come from a single thread.
     */
    public static HierarchyCache getInstance() {
        if (instance == null) {
            instance = new HierarchyCache();
        }
        return instance;
    }

    public Site findSite(int siteId) {
        for (Site site : sites) {
            // intValue() unboxes, so a site with a null id throws instead of being skipped.
            if (site.id.intValue() == siteId) {
                return site;
            }
        }
        return null;
    }

    public Location findZone(int siteId, int zoneId) {
        Site site = findSite(siteId);
        if (site != null && site.locations != null) {
            for (Location zone : site.locations) {
                if (zone.id.intValue() == zoneId) {
                    return zone;
                }
            }
        }
        return null;
    }

    public Controller findProgram(int siteId, int zoneId, int programId) {
        Location zone = findZone(siteId, zoneId);
        if (zone != null && zone.controllers != null) {
            for (Controller program : zone.controllers) {
                if (program.id.intValue() == programId) {
                    return program;
                }
            }
        }
        return null;
    }

    public Device findValve(int siteId, int zoneId, int programId, int valveId) {
        Controller program = findProgram(siteId, zoneId, programId);
        if (program != null && program.devices != null) {
            for (Device valve : program.devices) {
                if (valve.id.intValue() == valveId) {
                    return valve;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first match at every level, so an entry with a duplicate id is never reached.
     */
    public Station findStation(int siteId, int zoneId, int programId, int valveId, int stationId) {
        Device valve = findValve(siteId, zoneId, programId, valveId);
        if (valve != null && valve.stations != null) {
            for (Station station : valve.stations) {
                // Stations match on stationId, while every other level matches on id.
                if (station.stationId.intValue() == stationId) {
                    return station;
                }
            }
        }
        return null;
    }
}
