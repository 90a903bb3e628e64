/*
 * Wraps the irrigation service's REST calls behind one shared instance and turns Retrofit
 * callbacks into the listener interfaces declared at the bottom. Account loading cascades
 * downward. loadAccounts stores the session token and builds the site list, and on a first load it
 * calls loadLocations. That calls loadGateways, then loadDevices (after loadDeviceTypes), then
 * loadDeviceInfo, each working on the default child found by the step before. Command methods such
 * as startProgram send one request and report done or failure. Device types, the scene offset and
 * the queue of image listeners persist in fields, and every request failure passes through
 * handleFailure.
 */
package com.prisafen.irrigationremote.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.util.ShiftedDate;
import com.google.gson.JsonElement;

import com.prisafen.irrigationremote.util.JsonUtils;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Program;
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;
import com.prisafen.irrigationremote.storage.ImageCache;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class WebServiceHelper {

    /**
     * The single shared instance, created on the first getInstance call; the cache fields below
     * live in it, so all callers share them.
     */
    private static WebServiceHelper instance;
    /**
     * Device type codes from the last getIrrigationTypes call, handed to Device.parseList; set to
     * an empty list on failure, so the next loadDeviceTypes asks again.
     */
    private List<Integer> deviceTypes;
    /**
     * Time of the last successful type fetch; with plusHours(1) it limits reuse of deviceTypes to
     * one hour.
     */
    private ShiftedDate deviceTypesLoadedAt;
    /**
     * Last SceneDstOffset read by loadOffset, returned from cache together with sceneTime.
     */
    private Integer sceneDstOffset;
    /**
     * Value from ShiftedDate.secondsSince, taken from the gateway's CurrentSceneTime against the
     * date at lookup time; a cache hit returns this stored number unchanged.
     */
    private Long sceneTime;
    /**
     * Time of the last offset lookup that returned at least one location.
     */
    private ShiftedDate offsetLoadedAt;
    /**
     * Device whose offset is cached; loadOffset compares it by reference.
     */
    private Device device;
    /**
     * True only when the last lookup found the gateway online or got a null first entry; while
     * false, loadOffset never uses the cache.
     */
    private boolean offsetKnown = false;
    /**
     * Listeners waiting on the one running loadImages request; a non-empty list means a request is
     * in flight. It is replaced by a fresh list when that request ends.
     */
    private List<CompletionListener> pendingCallbacks = new ArrayList<>();

    private WebServiceHelper() {
    }

    /**
     * Creates the shared instance on first use; every later call returns the same object.
     */
    public static WebServiceHelper getInstance() {
        if (instance == null)
            instance = new WebServiceHelper();
        return instance;
    }

    /**
     * Refreshes a device's notifications in two steps: first the scene offset via loadOffset, then
     * every notification page from record 0. loadOffset always answers through onOffset, with
     * nulls on failure. So the notification step runs even when the offset lookup failed, and the
     * offset and time handed to Station.applyNotifications may be null.
     */
    public void refreshDeviceData(Device device, final CompletionListener listener) {
        loadOffset(device, new OffsetListener() {
            @Override
            public void onOffset(final Integer offset, final Long time) {
                loadNotifications(device, 0, null, new JsonResultListener() {
                    @Override
                    public void onFailure(boolean unauthorized, boolean offline) {
                        if (listener != null)
                            listener.onFailure(unauthorized, offline);
                    }

                    @Override
                    public void onResult(JSONArray array) {
                        // A null array means the first notification page was empty; the listener
                        // still gets onDone.
                        if (array != null)
                            Station.applyNotifications(device, offset, time, array);
                        notifyDone(listener);
                    }
                });
            }
        });
    }

    /**
     * Sends the credentials as the auth token for one getAccounts call; on success loadAccounts
     * replaces it with the id and token the server returns. If either credential is null, the
     * current token is left as is.
     */
    public void login(String username, String password, AccountsListener listener) {
        if (username != null && password != null)
            ApiManager.setAuthToken("password=" + password + "&email=" + username);
        loadAccounts(null, true, listener);
    }

    /**
     * Ends the session locally only: it clears the stored token, the token on ApiManager and the
     * saved account, and sends no request.
     */
    public void logout() {
        AppPrefs.setToken(null);
        ApiManager.setAuthToken(null);
        AppPrefs.setAccount(null);
    }

    /**
     * Reloads accounts with the current token; because oldSites is null, a default site also gets
     * its locations, gateways and devices loaded.
     */
    public void fetchAccounts(AccountsListener listener) {
        loadAccounts(null, false, listener);
    }

    /**
     * Encodes the bitmap as PNG, a lossless format for which the quality argument has no effect,
     * and uploads it for the station. On success the returned id becomes the station's imageId,
     * and ImageCache marks that image temporary before the listener is told done.
     */
    public void uploadImage(final Station station, Bitmap bmp, final CompletionListener listener) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);

        ApiManager.getApi().setImage(new TypedByteArray("application/x-www-form-urlencoded", stream.toByteArray()), station.deviceId, station.stationNumber, new Callback<Number>() {
            @Override
            public void success(Number imageId, Response response) {
                station.imageId = imageId.intValue();
                ImageCache.getInstance().markTemporary(station);
                notifyDone(listener);
            }

            @Override
            public void failure(RetrofitError error) {
                handleFailure("Failed To Upload Image", error, listener);
            }
        });

    }

    /**
     * Asks the service to run the program with this display number on the device; the listener
     * gets onDone or onFailure. Each handler returns the timestamp captured before the request to
     * TimestampedCallback.
     */
    public void startProgram(Program program, Device device, final CompletionListener listener) {
        final Date timeStamp = new Date();
        ApiManager.getApi().startProgram("", device.id, program.displayNumber, new TimestampedCallback() {
            @Override
            protected Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Start Program", error, listener);
                return timeStamp;
            }

            @Override
            protected Date handleSuccess(JsonElement unused, Response response) {
                notifyDone(listener);
                return timeStamp;
            }
        });
    }



    /**
     * Starts one station, addressed by its stationNumber, for the given duration; same reporting
     * pattern as startProgram.
     */
    public void startStation(Station station, Device device, int duration, final CompletionListener listener) {
        final Date timestamp = new Date();
        ApiManager.getApi().startStation("", device.id, station.stationNumber, duration, new TimestampedCallback() {
            @Override
            protected Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Start Station", error, listener);
                return timestamp;
            }

            @Override
            protected Date handleSuccess(JsonElement unused, Response response) {
                notifyDone(listener);
                return timestamp;
            }
        });
    }

    /**
     * Stops every station on the device and reports through the listener like the other commands.
     */
    public void stopAllStations(Device device, final CompletionListener listener) {
        final Date timestamp = new Date();
        ApiManager.getApi().stopAllStations("", device.id, new TimestampedCallback() {
            @Override
            protected Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Stop Stations", error, listener);
                return timestamp;
            }

            @Override
            protected Date handleSuccess(JsonElement unused, Response response) {
                notifyDone(listener);
                return timestamp;
            }
        });
    }


    /**
     * Asks the service to test up to maxStations stations, for duration minutes each.
     */
    public void testStations(int maxStations, Device device, int duration, final CompletionListener listener) {
        // Captured before the request is sent, so both handlers return the moment the command was
        // issued rather than when the answer arrived.
        final Date timeStamp = new Date();
        ApiManager.getApi().testStations("", device.id, duration, maxStations, new TimestampedCallback() {
            @Override
            protected Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Test Stations", error, listener);
                return timeStamp;
            }

            @Override
            protected Date handleSuccess(JsonElement unused, Response response) {
                notifyDone(listener);
                return timeStamp;
            }
        });
    }

    /**
     * Sends a wake request for the gateway using controller.id and reports the outcome through the
     * listener.
     */
    public void wakeGateway(Controller controller, final CompletionListener listener) {
        final Date timeStamp = new Date();
        ApiManager.getApi().wakeGateway("", controller.id, new TimestampedCallback() {
            @Override
            public Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Wake Gateway", error, listener);
                return timeStamp;
            }

            @Override
            public Date handleSuccess(JsonElement unused, Response response) {
                notifyDone(listener);
                return timeStamp;
            }
        });
    }


    /**
     * Puts a saved token back on ApiManager and returns true, or returns false when none was
     * saved; the server does not check the token here.
     */
    public boolean restoreSession() {
        String token = AppPrefs.getToken();
        if (token != null) {
            ApiManager.setAuthToken(token);
            return true;
        }
        return false;
    }

    /**
     * Fetches image metadata for the device and finds which station images ImageCache reports as
     * outdated. Only those ids go to loadImages, which then answers the listener; when there are
     * none, the listener is told done at once.
     */
    public void loadImageMetas(Device device, CompletionListener listener) {

        final Date timeStamp = new Date();
        ApiManager.getApi().getImagesMeta(device.id, new TimestampedJsonCallback() {
            @Override
            protected Date handleSuccess(JsonElement object, Response response) {

                // WhenLastUpdated values are read as GMT in exactly this pattern; a value that
                // fails to parse throws ParseException, and only that image is skipped.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));

                List<String> updateIds = new ArrayList<>();

                JSONArray array = JsonUtils.parseArray(object.toString());

                for (int i = 0; i < array.length(); i++) {

                    JSONObject image = JsonUtils.getJSONObjectAt(array, i);
                    try {
                        Integer deviceId = JsonUtils.optInt(image, "DeviceId");
                        Integer imageId = JsonUtils.optInt(image, "Id");
                        // Ignore The Imageless
                        if (JsonUtils.optString(image, "Value") == null)
                            continue;
                        // DeviceId only has to be present and is not compared with device.id;
                        // stations are matched by imageId alone.
                        if (deviceId == null || imageId == null)
                            continue;

                        Station foundStation = null;
                        // If several stations share the image id, the last one in device.stations
                        // wins.
                        for (Station station : device.stations) {
                            if (station.imageId != null && station.imageId.equals(imageId))
                                foundStation = station;
                        }
                        if (foundStation == null)
                            continue;

                        String lastUpdated = JsonUtils.optString(image, "WhenLastUpdated");

                        if (lastUpdated == null)
                            continue;

                        Date date = format.parse(lastUpdated);
                        // The id added equals the metadata's Id, kept as a string so that
                        // loadImages can join the ids with commas.
                        if (ImageCache.getInstance().needsUpdate(foundStation, date))
                            updateIds.add(foundStation.imageId.toString());

                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        System.gc();
                    } catch (ParseException ignored) {
                    }
                }

                if (updateIds.size() > 0)
                    loadImages(device, updateIds, listener);
                else {
                    // Nothing needs refreshing, so no image request runs; the callers queued on a
                    // running loadImages keep waiting for it.
                    notifyDone(listener);
                }
                return timeStamp;
            }

            @Override
            protected Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Get Image Meta", error, listener);
                return timeStamp;
            }
        });
    }

    /**
     * Fetches notifications for the device's site 50 records at a time, raising start by 50 per
     * page and joining the pages into allNotifications. A first call passes start 0 and a null
     * allNotifications. Example: pages of 50 and then 20 make 70 records; 70 % 50 is 20, so paging
     * stops and 70 are delivered.
     */
    public void loadNotifications(final Device device,
                                  final Integer start,
                                  final JSONArray allNotifications,
                                  final JsonResultListener listener) {

        final Date timeStamp = new Date();
        Map<String, String> props = new HashMap<>();
        // Fixed query values sent with every page; numberOfRecords 50 has to agree with the 50
        // used for start and for the page check below.
        props.put("daysInRears", "1");
        props.put("hoursInRears", "1");
        props.put("minutesInRears", "1");
        props.put("timeout", "1");
        props.put("start", ""+start);
        props.put("numberOfRecords", "50");

        ApiManager.getApi().checkNotifications(device.siteId, props, new TimestampedJsonCallback() {
            @Override
            protected Date handleSuccess(JsonElement object, Response response) {

                if (listener != null) {
                    // An empty body or page ends paging and returns what was already gathered,
                    // which is null when this is the first page.
                    if (object == null) {
                        listener.onResult(allNotifications);
                        return timeStamp;
                    }

                    JSONArray notifications = JsonUtils.parseArray(object.toString());
                    if (notifications == null || notifications.length() == 0) {
                        listener.onResult(allNotifications);
                        return timeStamp;
                    }

                    if (allNotifications != null)
                        notifications = JsonUtils.concatArrays(allNotifications, notifications);

                    // Paging continues while the gathered total is a multiple of 50. With exactly
                    // 100 records the third request returns an empty page, and the gathered 100
                    // are delivered through the empty-page branch above.
                    if (notifications.length() % 50 == 0)
                        loadNotifications(device, start+50, notifications, listener);
                    else
                        listener.onResult(notifications);
                }

                return timeStamp;
            }

            @Override
            protected Date handleFailure(RetrofitError error) {
                // A failure on a later page drops the pages gathered so far; the listener gets
                // only onFailure.
                WebServiceHelper.this.handleFailure("Failed To Get Notifications", error, listener);
                return timeStamp;
            }
        });
    }

    /**
     * Loads the account hierarchy and stores the session token from the reply. Site.parseList
     * receives oldSites. When oldSites is null and a default site exists, its locations are loaded
     * before the listener hears onAccounts. The listener gets onAccounts whether or not that
     * nested load succeeds; only a failed getAccounts call yields onFailure.
     */
    public void loadAccounts(final List<Site> oldSites, final boolean replace, final AccountsListener listener) {
        final Date timeStamp = new Date();
        ApiManager.getApi().getAccounts(new TimestampedJsonCallback() {
            @Override
            public Date handleSuccess(JsonElement result, Response response) {
                JSONObject object = JsonUtils.parseObject(result.toString());

                // The new token is id= followed by the Id value, then &token= followed by the
                // Token value; it is saved for restoreSession and set on ApiManager for the
                // following calls.
                String token = "";
                token = token + "id=" + JsonUtils.optString(object, "Id");
                token = token + "&token=" + JsonUtils.optString(object, "Token");

                AppPrefs.setToken(token);
                ApiManager.setAuthToken(token);

                JSONArray administers = JsonUtils.optJSONArray(object, "AccountsAdministered");
                JSONArray represents = JsonUtils.optJSONArray(object, "AccountsRepresenting");

                // Administered accounts come first, then represented ones; if both arrays are
                // missing, combined stays null and goes to Site.parseList as is.
                JSONArray combined = null;
                if (administers != null && represents != null)
                    combined = JsonUtils.concatArrays(administers, represents);
                else if (administers != null)
                    combined = administers;
                else if (represents != null)
                    combined = represents;

                final List<Site> sites = Site.parseList(oldSites, combined);
                // Publishes the parsed sites to the shared HierarchyCache before any nested
                // loading starts.
                HierarchyCache.getInstance().sites = sites;

                final Site site = Site.findDefault(sites);
                if (oldSites != null || site == null) {
                    if (listener != null)
                        listener.onAccounts(sites);
                } else {
                    loadLocations(site, new CompletionListener() {
                        @Override
                        public void onFailure(boolean unauthorized, boolean offline) {
                            if (listener != null)
                                listener.onAccounts(sites);
                        }

                        @Override
                        public void onDone() {
                            if (listener != null)
                                listener.onAccounts(sites);
                        }
                    });
                }

                return timeStamp;
            }

            @Override
            public Date handleFailure(RetrofitError retrofitError) {
                WebServiceHelper.this.handleFailure("Failed To Login", retrofitError, listener);
                return timeStamp;
            }
        });
    }

    /**
     * Reads the device's labels into the Device object; an unparsable body leaves the device
     * unchanged but still ends in onDone.
     */
    public void loadDeviceInfo(final Device device, final CompletionListener listener) {
        final Date timestamp = new Date();
        ApiManager.getApi().getDeviceInfo(device.id, new TimestampedJsonCallback() {
            @Override
            protected Date handleSuccess(JsonElement object, Response response) {

                JSONObject json = JsonUtils.parseObject(object.toString());
                if (json != null)
                    Device.parseLabels(device, json);
                notifyDone(listener);

                return timestamp;
            }

            @Override
            protected Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Get Device Info", error, listener);
                return timestamp;
            }
        });
    }

    /**
     * The device type list is needed first. loadDeviceTypes answers from cache, from the network,
     * or with an empty list after a failure, so getDevices runs in every case. The parsed child
     * devices are stored on the controller, then the default device has its info loaded.
     */
    public void loadDevices(final Controller controller, final CompletionListener listener) {
        loadDeviceTypes(new DeviceTypesListener() {
            @Override
            public void onDeviceTypes(List<Integer> list) {
                final List<Integer> deviceTypes = list;

                final Date timeStamp = new Date();
                ApiManager.getApi().getDevices(controller.id, new TimestampedJsonCallback() {
                    @Override
                    public Date handleSuccess(JsonElement object, Response response) {

                        JSONObject json = JsonUtils.parseObject(object.toString());
                        if (json != null)
                        {
                            JSONArray devices = JsonUtils.optJSONArray(json, "ChildDevices");
                            Device.parseList(controller, deviceTypes, devices);
                        }

                        Device device = controller.getDefaultDevice();
                        if (device != null) {
                            loadDeviceInfo(device, new CompletionListener() {
                                // The info lookup is best effort: its failure reaches this caller
                                // as done.
                                @Override
                                public void onFailure(boolean unauthorized, boolean offline) {
                                    notifyDone(listener);
                                }

                                @Override
                                public void onDone() {
                                    notifyDone(listener);
                                }
                            });
                        } else {
                            notifyDone(listener);
                        }
                        return timeStamp;
                    }


                    @Override
                    public Date handleFailure(RetrofitError retrofitError) {
                        WebServiceHelper.this.handleFailure("Failed To Get Devices", retrofitError, listener);
                        return timeStamp;
                    }
                });
            }
        });

    }

    /**
     * Parses the location's connected gateways into controllers, then loads devices for the
     * default controller. Failures below this level reach the listener as done; only a failed
     * getGateways call reports onFailure.
     */
    public void loadGateways(final Location location, final CompletionListener listener) {
        final Date timeStamp = new Date();
        ApiManager.getApi().getGateways(location.id, new TimestampedJsonCallback() {
            @Override
            public Date handleSuccess(JsonElement object, Response response) {

                JSONObject json = JsonUtils.parseObject(object.toString());
                if (json != null) {

                    JSONArray gateways = JsonUtils.optJSONArray(json, "ConnectedDevices");
                    Controller.parseList(location, gateways);
                }

                Controller controller = location.getDefaultController();
                if (controller != null) {
                    loadDevices(controller, new CompletionListener() {
                        @Override
                        public void onFailure(boolean unauthorized, boolean offline) {
                            notifyDone(listener);
                        }

                        @Override
                        public void onDone() {
                            notifyDone(listener);
                        }
                    });
                } else {
                    notifyDone(listener);
                }
                return timeStamp;
            }

            @Override
            public Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Get Gateways", error, listener);
                return timeStamp;
            }
        });
    }

    /**
     * Downloads the listed images and stores each decoded bitmap in ImageCache under its device,
     * image and station ids. A caller arriving while a request runs is only queued: its imageIds
     * are not requested, and it is told done or failed together with the first caller.
     */
    public void loadImages(final Device device, List<String> imageIds, CompletionListener listener) {
        // Only one image request runs at a time; later callers are notified when it finishes
        pendingCallbacks.add(listener);
        if (pendingCallbacks.size() > 1)
            return;

        final Date timeStamp = new Date();
        // The ids go out as one comma-separated string; ids 4 and 9 give "4,9".
        ApiManager.getApi().getImages( TextUtils.join(",", imageIds), new TimestampedJsonCallback() {
            @Override
            protected Date handleSuccess(JsonElement object, Response response) {

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));

                JSONArray array = JsonUtils.parseArray(object.toString());

                for (int i = 0; i < array.length(); i++) {

                    JSONObject image = JsonUtils.getJSONObjectAt(array, i);
                    try {
                        Integer deviceId = JsonUtils.optInt(image, "DeviceId");
                        Integer imageId = JsonUtils.optInt(image, "Id");

                        String value = JsonUtils.optString(image, "Value");

                        // Ignore The Imageless
                        if (value == null)
                            continue;
                        if (deviceId == null || imageId == null)
                            continue;

                        // Uses station.stationId here, whereas the commands address stations by
                        // stationNumber; the last station with a matching imageId wins.
                        Integer stationId = null;
                        for (Station station : device.stations) {
                            if (station.imageId != null && station.imageId.equals(imageId))
                                stationId = station.stationId;
                        }
                        if (stationId == null)
                            continue;

                        String lastUpdated = JsonUtils.optString(image, "WhenLastUpdated");

                        if (lastUpdated == null)
                            continue;

                        Date date = format.parse(lastUpdated);
                        // Value holds Base64 image data; when BitmapFactory cannot decode the
                        // bytes it returns null, and nothing is cached for that image.
                        byte[] imageBytes = Base64.decode(value, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                                imageBytes.length);

                        if (bitmap != null)
                            ImageCache.getInstance().addImageForDate(bitmap, date, deviceId, imageId, stationId);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                        System.gc();
                    } catch (ParseException ignored) {
                    }
                }

                // Notifies the first caller and every queued one, then starts a fresh list so the
                // next loadImages call sends a new request.
                for (CompletionListener completionListener : pendingCallbacks)
                    notifyDone(completionListener);
                pendingCallbacks = new ArrayList<>();
                return timeStamp;
            }

            @Override
            protected Date handleFailure(RetrofitError error) {
                // Each waiting listener gets its own handleFailure call, so the error is logged,
                // and a 401 clears the token, once per listener.
                for (CompletionListener completionListener : pendingCallbacks)
                    WebServiceHelper.this.handleFailure("Failed To Get Images", error, completionListener);
                pendingCallbacks = new ArrayList<>();
                return timeStamp;
            }
        });
    }

    /**
     * Supplies the irrigation device type codes, from cache when allowed, otherwise from
     * getIrrigationTypes. The listener is always answered, with the cached list, the parsed list,
     * or an empty list after a failure.
     */
    public void loadDeviceTypes(final DeviceTypesListener listener) {
        // The cached type list is reused only when it is non-empty and under an hour old. An
        // empty list, which also results from a failure, always triggers a new request.
        if (deviceTypes != null && deviceTypes.size() > 0 && deviceTypesLoadedAt != null && deviceTypesLoadedAt.plusHours(1).isAfterNow()) {
            if (listener != null)
                listener.onDeviceTypes(deviceTypes);
            return;
        }

        final Date timeStamp = new Date();
        ApiManager.getApi().getIrrigationTypes(new TimestampedJsonCallback() {
            @Override
            public Date handleFailure(RetrofitError retrofitError) {
                // With a null listener the failure is only logged, and a 401 still clears the
                // token; callers see the failure only as an empty list.
                WebServiceHelper.this.handleFailure("Failed To Get Device Types", retrofitError, null);
                deviceTypes = new ArrayList<>();
                if (listener != null)
                    listener.onDeviceTypes(deviceTypes);
                return timeStamp;
            }

            @Override
            public Date handleSuccess(JsonElement object, Response response) {

                JSONArray array = JsonUtils.parseArray(object.toString());
                deviceTypes = new ArrayList<>();
                // Entries without a DeviceType are skipped, so a reply that has none also gives an
                // empty list and forces a reload next time.
                if (array != null) for (int i = 0; i < array.length(); i++) {
                    JSONObject type = JsonUtils.getJSONObjectAt(array, i);
                    Integer deviceType = JsonUtils.optInt(type, "DeviceType");
                    if (deviceType != null)
                        deviceTypes.add(deviceType);
                }
                // The load time is reset only after a successful fetch, so it marks the time of the
                // last successful load.
                deviceTypesLoadedAt = new ShiftedDate();

                if (listener != null)
                    listener.onDeviceTypes(deviceTypes);
                return timeStamp;
            }
        });
    }

    /**
     * Parses the site's locations into the Site and, if there is a default location, loads its
     * gateways, devices and device info in turn. Failures below getLocations reach the listener as
     * done.
     */
    public void loadLocations(final Site site, final CompletionListener listener) {
        final Date timeStamp = new Date();
        ApiManager.getApi().getLocations(site.id, new TimestampedJsonCallback() {
            @Override
            public Date handleSuccess(JsonElement object, Response response) {

                JSONObject json = JsonUtils.parseObject(object.toString());
                if (json != null) {
                    JSONArray locations =  JsonUtils.optJSONArray(json, "Locations");
                    Location.parseList(site, locations);
                }

                Location location = site.getDefaultLocation();
                if (location != null) {
                    loadGateways(location, new CompletionListener() {
                        @Override
                        public void onFailure(boolean unauthorized, boolean offline) {
                            notifyDone(listener);
                        }

                        @Override
                        public void onDone() {
                            notifyDone(listener);
                        }
                    });
                } else {
                    notifyDone(listener);
                }
                return timeStamp;
            }

            @Override
            public Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Get Locations", error, listener);
                return timeStamp;
            }
        });
    }

    /**
     * Looks up the scene DST offset and current scene time for the device's location and stores
     * them in the cache fields. The listener always gets onOffset: with cached values, new values,
     * or nulls when the reply is empty or the request fails.
     */
    public void loadOffset(final Device device, final OffsetListener listener) {
        // The cached offset is reused only for the very same Device instance (this is a reference
        // comparison) and only while it is under an hour old. It is also reused only when the last
        // lookup found the gateway online, since offsetKnown stores that result.
        if (offsetKnown && sceneDstOffset != null && sceneTime != null && this.device != null && this.device == device && offsetLoadedAt != null && offsetLoadedAt.plusHours(1).isAfterNow()) {
            if (listener != null)
                listener.onOffset(sceneDstOffset, sceneTime);
            return;
        }

        final Date timeStamp = new Date();
        ApiManager.getApi().getOffset(device.locationId, new TimestampedJsonCallback() {
            @Override
            protected Date handleSuccess(JsonElement object, Response response) {

                JSONArray locations = JsonUtils.parseArray(object.toString());
                // An empty reply leaves every cache field as it was and reports nulls.
                if (locations == null || locations.length() <= 0) {
                    if (listener != null)
                        listener.onOffset(null, null);
                } else {

                    boolean online = false;
                    // Only the first location of the reply is used. If it is null, the previous
                    // offset and time are reported again and the gateway is treated as online.
                    JSONObject location = JsonUtils.getJSONObjectAt(locations, 0);
                    if (location != null) {
                        sceneDstOffset = JsonUtils.optInt(location, "SceneDstOffset");
                        ShiftedDate time = Station.parseTimeStamp(location, "CurrentSceneTime", null, null);
                        // Computed once per lookup; later cache hits return this same number.
                        sceneTime = (long) time.secondsSince(new Date());
                        online = JsonUtils.optBoolean(location, "IsGatewayOnline");
                    } else {
                        online = true;
                    }
                    offsetLoadedAt = new ShiftedDate();
                    WebServiceHelper.this.device = device;
                    // The online flag both gates the cache and sets device.enabled, so an offline
                    // gateway disables the device and forces a fresh lookup next time.
                    offsetKnown = online;
                    device.enabled = online;
                    if (listener != null)
                        listener.onOffset(sceneDstOffset, sceneTime);
                }
                return timeStamp;
            }

            @Override
            protected Date handleFailure(RetrofitError error) {
                // The listener is answered before handleFailure, and handleFailure gets no
                // listener, so callers never see onFailure from this method; a 401 still clears
                // the token.
                if (listener != null)
                    listener.onOffset(null, null);
                WebServiceHelper.this.handleFailure("Failed To Get Offset", error, null);
                return timeStamp;
            }
        });
    }

    /**
     * Loads stations, programs and the two duration settings into the device. A null or unparsable
     * body leaves the device unchanged but still ends in onDone.
     */
    public void loadStationsAndPrograms(final Device device, final CompletionListener listener) {
        final Date timeStamp = new Date();
        ApiManager.getApi().getStationsAndPrograms(device.id, new TimestampedJsonCallback() {
            @Override
            public Date handleSuccess(JsonElement object, Response response) {

                if (object != null) {
                    JSONObject json = JsonUtils.parseObject(object.toString());
                    if (json != null) {
                        JSONArray stations = JsonUtils.optJSONArray(json,"Stations");
                        Station.parseStations(device, stations);

                        JSONArray programs = JsonUtils.optJSONArray(json, "Programs");
                        Program.parseList(device, programs);

                        // optInt can return null, as the null checks elsewhere in this class show,
                        // and a null is stored as is.
                        device.manualRunTimePerStation = JsonUtils.optInt(json, "ManualRunTimePerStation");

                        device.testProgramDuration = JsonUtils.optInt(json, "TestProgramDuration");
                    }
                }

                notifyDone(listener);

                return timeStamp;
            }

            @Override
            public Date handleFailure(RetrofitError error) {
                WebServiceHelper.this.handleFailure("Failed To Get Stations And Programs", error, listener);
                return timeStamp;
            }
        });
    }

    /**
     * Calls onDone only when a listener was given, so every caller may pass null.
     */
    final void notifyDone(CompletionListener listener) {
        if (listener != null)
            listener.onDone();
    }

    /**
     * Logs the error with its HTTP status, which is 0 when there was no response. A NETWORK kind
     * counts as offline; otherwise a 401 clears the saved and active token and sets unauthorized.
     * Example: a 401 response gives onFailure(true, false), and a dropped connection gives
     * onFailure(false, true).
     */
    final void handleFailure(String message, RetrofitError retrofitError, FailureListener listener) {
        int status = (retrofitError.getResponse() != null) ?retrofitError.getResponse().getStatus() : 0;

        Log.e("WebServiceHelper", message + ": " + Integer.toString(status) + " " + retrofitError);

        boolean offline = retrofitError.getKind().equals(RetrofitError.Kind.NETWORK);
        boolean unauthorized = false;
        if (!offline && status == 401) {
            AppPrefs.setToken(null);
            ApiManager.setAuthToken(null);
            unauthorized = true;
        }

        if (listener != null)
            listener.onFailure(unauthorized, offline);
    }

    /**
     * Base failure callback: unauthorized means a 401 was received and the token cleared, and
     * offline means the request failed at the network level.
     */
    public interface FailureListener {

        void onFailure(boolean unauthorized, boolean offline);
    }

    /**
     * onDone on success, onFailure otherwise; the nested loaders in this class turn failures from
     * lower levels into onDone.
     */
    public interface CompletionListener extends FailureListener {

        void onDone();
    }

    /**
     * Receives the parsed site list, even when the nested location loading failed.
     */
    public interface AccountsListener extends FailureListener {
        void onAccounts(List<Site> accounts);
    }

    /**
     * Has no failure method, so both values arrive null when the offset could not be obtained.
     */
    public interface OffsetListener {

        void onOffset(Integer dstOffset, Long offsetTime);
    }

    /**
     * Receives the gathered notifications, which are null when the first page is empty.
     */
    public interface JsonResultListener extends FailureListener {

        void onResult(JSONArray array);
    }

    /**
     * Has no failure method; a failed lookup arrives as an empty list.
     */
    public interface DeviceTypesListener {
        void onDeviceTypes(List<Integer> list);
    }
}
