/*
 * Keeps the app's settings in one private SharedPreferences file, reached through AppDelegate's
 * context: the server environment, base URL, token, user name, and the ids of the selected site,
 * location, gateway and device. Every setter writes with apply(), which updates the in-memory
 * preferences at once and writes to disk in the background. A selection is saved only as an
 * integer id. Each getCurrent method turns that id back into an object by scanning a list the
 * caller passes in, and returns null when no id is stored or nothing in the list matches.
 */
package com.prisafen.irrigationremote.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.api.ApiManager;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Site;

import java.util.List;

public class AppPrefs {


    /**
     * These strings are the names the values are saved under, so changing one leaves values
     * already saved under the old key unreadable.
     */
    private static String baseUrlKey = "CurrentBaseAPIURL";
    private static String apiUrlKey = "api_url";
    private static String userNameKey = "CurrentUserName";
    private static String tokenKey = "LightLogicToken";
    private static String accountKey = "CurrentAccount";
    private static String locationKey = "currentLocation";
    private static String gatewayKey = "CurrentGateway";
    private static String deviceKey = "CurrentDevice";

    /**
     * The environment is saved as the enum ordinal and read back through fromCode, so reordering
     * the ServerType constants changes which environment a saved number means. Production's
     * ordinal is the default when nothing has been saved.
     */
    public static ApiManager.ServerType getApiEnvironment() {
        SharedPreferences settings = getPrefs();
        return ApiManager.ServerType.fromCode(settings.getInt(apiUrlKey, ApiManager.ServerType.Production.ordinal()));
    }
    public static void setApiEnvironment(ApiManager.ServerType env) { getPrefs().edit().putInt(apiUrlKey, env.ordinal()).apply(); }

    /**
     * Each accessor fetches the preferences again here, so every call needs AppDelegate's context
     * to be available.
     */
    public static SharedPreferences getPrefs() {
        return AppDelegate.getContext().getSharedPreferences("com.prisafen.irrigationremote",
                Context.MODE_PRIVATE);
    }

    /**
     * -1 is the "nothing selected" value, and getCurrentAccount treats any negative id the same
     * way.
     */
    public static int getAccountId() {
        return getPrefs().getInt(accountKey, -1);
    }
    /**
     * A null site removes the key, so later reads fall back to -1. Otherwise the site's id is
     * saved.
     */
    public static void setAccount(Site a) {
        if (a == null)
            getPrefs().edit().remove(accountKey).apply();
        else
            getPrefs().edit().putInt(accountKey, a.id).apply();
    }
    /**
     * Example: saved id 7 and sites with ids 3 and 7 returns the second one. If no site has id 7,
     * the method returns null but the saved id stays in place. The list must not be null once an
     * id is saved.
     */
    public static Site getCurrentAccount(List<Site> accounts) {
        int id = getAccountId();
        if (id < 0) {
            return null;
        }

        // a.id is unboxed for the comparison, so ids are compared by value.
        for(Site a:accounts) {
            if (a.id == id)
                return a;
        }
        return null;
    }

    public static int getDeviceId() {
        return getPrefs().getInt(deviceKey, -1);
    }
    /**
     * Follows the same rules as setAccount: null removes the key, and anything else saves
     * device.id.
     */
    public static void setDevice(Device a) {
        if (a == null)
            getPrefs().edit().remove(deviceKey).apply();
        else
            getPrefs().edit().putInt(deviceKey, a.id).apply();
    }
    /**
     * Finds the saved device id by a linear scan, in the same way as getCurrentAccount. It returns
     * null when nothing is saved or no device matches.
     */
    public static Device getCurrentDevice(List<Device> devices) {
        int id = getDeviceId();
        if (id < 0) {
            return null;
        }

        for(Device a:devices) {
            if (a.id == id)
                return a;
        }
        return null;
    }

    public static int getGatewayId() {
        return getPrefs().getInt(gatewayKey, -1);
    }
    /**
     * The gateway is saved as the id of a Controller.
     */
    public static void setGateway(Controller a) {
        if (a == null)
            getPrefs().edit().remove(gatewayKey).apply();
        else
            getPrefs().edit().putInt(gatewayKey, a.id).apply();
    }
    /**
     * Returns null when no gateway id is saved or no controller in the list has that id.
     */
    public static Controller getCurrentGateway(List<Controller> gateways) {
        int id = getGatewayId();
        if (id < 0) {
            return null;
        }

        for(Controller g:gateways) {
            if (g.id == id)
                return g;
        }
        return null;
    }

    public static String getBaseUrl() {
        // Returns null when no base URL has been saved.
        return getPrefs().getString(baseUrlKey, null);
    }
    public static void setBaseUrl(String url) {
        getPrefs().edit().putString(baseUrlKey, url).apply();
    }

    public static String getToken() {
        return getPrefs().getString(tokenKey, null);
    }
    /**
     * Null removes the token, so getToken returns null again.
     */
    public static void setToken(String t) {
        if (t == null) {
            getPrefs().edit().remove(tokenKey).apply();
        }
        else {
            getPrefs().edit().putString(tokenKey, t).apply();
        }
    }

    public static String getUserName() {
        // The default is a single space rather than null, so callers always get a non-null string.
        return getPrefs().getString(userNameKey, " ");
    }
    public static void setUserName(String t) {
        getPrefs().edit().putString(userNameKey, t).apply();
    }

    public static int getLocationId() {
        return getPrefs().getInt(locationKey, -1);
    }
    public static void setLocation(Location a) {
        if (a == null)
            getPrefs().edit().remove(locationKey).apply();
        else
            getPrefs().edit().putInt(locationKey, a.id).apply();
    }
    /**
     * Matches locations in the same way as the other getCurrent methods.
     */
    public static Location getCurrentLocation(List<Location> locations) {
        int id = getLocationId();
        if (id < 0) {
            return null;
        }
        for(Location a:locations) {
            if (a.id == id)
                return a;
        }
        return null;
    }

}
