/*
 * Stand-in for the irrigation web service, which can't be had here: a plain HTTP server on
 * 127.0.0.1 that the tests and the start run in-process. It serves under /api the calls that the
 * app's SmartConnectAPI makes, from the users, sites, locations, gateways, devices, stations and
 * programs of a JSON data file (standin/default-data.json by default). Control commands are kept
 * as the site's notifications, newest first, which is how the app learns the controllers' state.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInService {
    private final String dataResource;
    private HttpServer server;

    private JsonObject data;
    private final Map<Integer, JsonObject> sites = new HashMap<>(), locations = new HashMap<>(),
            gateways = new HashMap<>(), devices = new HashMap<>();
    /** Owner of each location, gateway and device: its site, and a device's gateway. */
    private final Map<Integer, Integer> siteOf = new HashMap<>(), gatewayOf = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, List<JsonObject>> notifications = new HashMap<>();
    private final Map<Integer, JsonObject> images = new HashMap<>();
    private int nextImageId = 500;
    private int notificationRequests;

    public StandInService(String dataResource) {
        this.dataResource = dataResource;
        reset();
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the data file and forgets tokens, notifications and images. */
    public synchronized void reset() {
        data = JsonParser.parseReader(new InputStreamReader(
                StandInService.class.getResourceAsStream(dataResource), StandardCharsets.UTF_8)).getAsJsonObject();
        sites.clear(); locations.clear(); gateways.clear(); devices.clear();
        siteOf.clear(); gatewayOf.clear(); tokens.clear(); notifications.clear(); images.clear();
        for (JsonElement s : data.getAsJsonArray("Sites")) {
            int siteId = index(sites, s);
            for (JsonElement l : s.getAsJsonObject().getAsJsonArray("Locations")) {
                siteOf.put(index(locations, l), siteId);
                for (JsonElement g : l.getAsJsonObject().getAsJsonArray("Gateways")) {
                    int gatewayId = index(gateways, g);
                    for (JsonElement d : g.getAsJsonObject().getAsJsonArray("Devices")) {
                        int deviceId = index(devices, d);
                        siteOf.put(deviceId, siteId);
                        gatewayOf.put(deviceId, gatewayId);
                    }
                }
            }
        }
    }

    /** How many pages of notifications have been asked for: each status poll asks for one. */
    public synchronized int notificationRequests() {
        return notificationRequests;
    }

    private static int index(Map<Integer, JsonObject> map, JsonElement e) {
        int id = e.getAsJsonObject().get("Id").getAsInt();
        map.put(id, e.getAsJsonObject());
        return id;
    }

    public synchronized void setGatewayOnline(int gatewayId, boolean online) {
        gateways.get(gatewayId).addProperty("Online", online);
    }

    //region Commands: each becomes a notification of the device's site
    public synchronized void startStation(int deviceId, int stationNumber, int minutes) {
        JsonObject value = new JsonObject();
        value.addProperty("StationNumber", stationNumber);
        value.addProperty("OnOrOff", true);
        value.addProperty("Duration", String.format("%02d:%02d:00", minutes / 60, minutes % 60));
        notify(deviceId, "IrrigationStationOnOffNotification", value);
    }

    public synchronized void stopAllStations(int deviceId) {
        notify(deviceId, "IrrigationControllerAllOffNotification", new JsonObject());
    }

    public synchronized void startProgram(int deviceId, int programNumber) {
        JsonObject value = new JsonObject();
        value.addProperty("ProgramNumber", programNumber);
        value.addProperty("StartOrStop", true);
        notify(deviceId, "IrrigationProgramStartStopNotification", value);
    }

    /** Tests the first maxStations active stations, minutes each, one after another from now. */
    public synchronized void testStations(int deviceId, int minutes, int maxStations) {
        JsonArray onTimes = new JsonArray();
        long onTime = System.currentTimeMillis();
        for (JsonElement s : devices.get(deviceId).getAsJsonArray("Stations")) {
            JsonObject station = s.getAsJsonObject();
            if (onTimes.size() < maxStations && station.get("IsActive").getAsBoolean()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("StationNumber", station.get("StationNumber").getAsInt());
                entry.addProperty("OnTime", format(new Date(onTime), false));
                onTimes.add(entry);
                onTime += minutes * 60000L;
            }
        }
        JsonObject value = new JsonObject();
        value.add("StationsAndOnTimes", onTimes);
        notify(deviceId, "IrrigationTestStationsNotification", value);
    }

    private void notify(int deviceId, String valueType, JsonObject value) {
        String now = format(new Date(), false);
        value.addProperty("ControllerId", deviceId);
        JsonObject note = new JsonObject();
        note.addProperty("ValueType", valueType);
        note.addProperty("TimeStamp", now);
        note.addProperty("WhenForcedOn", now);
        note.addProperty("Value", value.toString());
        notifications.computeIfAbsent(siteOf.get(deviceId), k -> new ArrayList<>()).add(0, note);
    }
    //endregion

    /** Stores a PNG as the station's photo under a new image id, which it returns. */
    public synchronized int storeImage(int deviceId, int stationNumber, byte[] png) {
        int imageId = nextImageId++;
        JsonObject image = new JsonObject();
        image.addProperty("DeviceId", deviceId);
        image.addProperty("Id", imageId);
        image.addProperty("Value", Base64.getEncoder().encodeToString(png));
        image.addProperty("WhenLastUpdated", format(new Date(), true));
        images.put(imageId, image);
        station(deviceId, stationNumber).addProperty("ImageId", imageId);
        return imageId;
    }

    private JsonObject station(int deviceId, int stationNumber) {
        for (JsonElement s : devices.get(deviceId).getAsJsonArray("Stations")) {
            if (s.getAsJsonObject().get("StationNumber").getAsInt() == stationNumber) {
                return s.getAsJsonObject();
            }
        }
        return null;
    }

    private static String format(Date date, boolean gmt) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        if (gmt) {
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return f.format(date);
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) {
                out.add(key, from.get(key));
            }
        }
        return out;
    }

    private static JsonArray pickAll(JsonArray from, String... keys) {
        JsonArray out = new JsonArray();
        for (JsonElement e : from) {
            out.add(pick(e.getAsJsonObject(), keys));
        }
        return out;
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    /**
     * "Basic ?password=P&amp;email=E" logs in; "Basic ?id=I&amp;token=T" must carry a token this
     * service issued. Gives the user, or null.
     */
    private JsonObject authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> auth = pairs(header == null ? null : header.replaceFirst("^Basic \\?", ""));
        for (JsonElement u : data.getAsJsonArray("Users")) {
            JsonObject user = u.getAsJsonObject();
            int id = user.get("Id").getAsInt();
            if (user.get("Email").getAsString().equalsIgnoreCase(auth.getOrDefault("email", ""))
                    && user.get("Password").getAsString().equals(auth.get("password"))
                    || String.valueOf(id).equals(auth.get("id")) && Integer.valueOf(id).equals(tokens.get(auth.get("token")))) {
                return user;
            }
        }
        return null;
    }

    private JsonArray sitesOf(JsonObject user, String list) {
        JsonArray out = new JsonArray();
        for (JsonElement id : user.getAsJsonArray(list)) {
            out.add(pick(sites.get(id.getAsInt()), "Id", "Name", "Description"));
        }
        return out;
    }

    private static final Pattern CONTROLLER = Pattern.compile("/irrigation/controllers/(\\d+)(/.*)?");

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring("/api".length());
        Map<String, String> query = pairs(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        JsonObject user = authorize(exchange);
        Object reply;
        Matcher m = CONTROLLER.matcher(path);
        String[] part = path.split("/");
        if (user == null) {
            reply = 401;
        } else if (path.equals("/Users")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user.get("Id").getAsInt());
            JsonObject out = pick(user, "Id");
            out.addProperty("Token", token);
            out.add("AccountsAdministered", sitesOf(user, "AccountsAdministered"));
            out.add("AccountsRepresenting", sitesOf(user, "AccountsRepresenting"));
            reply = out;
        } else if (path.startsWith("/Accounts/") && sites.containsKey(Integer.valueOf(part[2]))) {
            JsonObject out = new JsonObject();
            out.add("Locations", pickAll(sites.get(Integer.valueOf(part[2])).getAsJsonArray("Locations"),
                    "Id", "Name", "Description", "City", "State", "CountryName", "UtcOffset", "Latitude", "Longitude"));
            reply = out;
        } else if (path.startsWith("/Locations/") && locations.containsKey(Integer.valueOf(part[2]))) {
            JsonObject out = new JsonObject();
            out.add("ConnectedDevices", pickAll(locations.get(Integer.valueOf(part[2])).getAsJsonArray("Gateways"), "Id", "Name", "Description"));
            reply = out;
        } else if (path.startsWith("/gateways/") && gateways.containsKey(Integer.valueOf(part[2]))) {
            JsonObject out = new JsonObject();
            out.add("ChildDevices", pickAll(gateways.get(Integer.valueOf(part[2])).getAsJsonArray("Devices"),
                    "Id", "DeviceTypeId", "Name", "Description", "CommunicationPin"));
            reply = out;
        } else if (path.startsWith("/gateway/commands/awake/") && gateways.containsKey(Integer.valueOf(part[4]))) {
            reply = new JsonObject();
        } else if (path.equals("/irrigation/controllers/types")) {
            JsonArray out = new JsonArray();
            for (JsonElement type : data.getAsJsonArray("DeviceTypes")) {
                JsonObject t = new JsonObject();
                t.add("DeviceType", type);
                out.add(t);
            }
            reply = out;
        } else if (path.startsWith("/irrigation/controllers/thumbnails/")) {
            JsonArray out = new JsonArray();
            for (String id : part[4].split(",")) {
                if (images.containsKey(Integer.valueOf(id))) {
                    out.add(images.get(Integer.valueOf(id)));
                }
            }
            reply = out;
        } else if (path.startsWith("/notifications/byAccount/")) {
            notificationRequests++;
            List<JsonObject> all = notifications.getOrDefault(Integer.valueOf(part[3]), new ArrayList<>());
            int start = Integer.parseInt(query.getOrDefault("start", "0"));
            int count = Integer.parseInt(query.getOrDefault("numberOfRecords", "50"));
            JsonArray out = new JsonArray();
            all.subList(Math.min(start, all.size()), Math.min(start + count, all.size())).forEach(out::add);
            reply = out;
        } else if (path.startsWith("/scenes/status/byLocation/") && locations.containsKey(Integer.valueOf(part[4]))) {
            boolean online = true;
            for (JsonElement g : locations.get(Integer.valueOf(part[4])).getAsJsonArray("Gateways")) {
                online &= g.getAsJsonObject().get("Online").getAsBoolean();
            }
            JsonObject status = new JsonObject();
            status.addProperty("SceneDstOffset", 0);
            status.addProperty("CurrentSceneTime", format(new Date(), false));
            status.addProperty("IsGatewayOnline", online);
            JsonArray out = new JsonArray();
            out.add(status);
            reply = out;
        } else if (m.matches() && devices.containsKey(Integer.valueOf(m.group(1)))) {
            reply = controller(Integer.parseInt(m.group(1)), method, m.group(2) == null ? "" : m.group(2), query, body);
        } else {
            reply = 404;
        }
        respond(exchange, reply);
    }

    /** The calls under /irrigation/controllers/{id}. */
    private Object controller(int deviceId, String method, String rest, Map<String, String> query, byte[] body) {
        JsonObject device = devices.get(deviceId);
        String[] part = rest.split("/");
        if (method.equals("GET") && rest.isEmpty()) {
            return pick(device, "ProgramLabelText", "StationLabelText");
        } else if (method.equals("GET") && rest.equals("/config")) {
            JsonObject out = pick(device, "ManualRunTimePerStation", "TestProgramDuration");
            out.add("Stations", pickAll(device.getAsJsonArray("Stations"), "StationNumber", "Description", "IsActive", "ImageId"));
            out.add("Programs", pickAll(device.getAsJsonArray("Programs"), "ProgramNumber", "Description", "IsActive", "StationNumbers"));
            return out;
        } else if (method.equals("GET") && rest.equals("/thumbnails")) {
            JsonArray out = new JsonArray();
            for (JsonObject image : images.values()) {
                if (image.get("DeviceId").getAsInt() == deviceId) {
                    JsonObject meta = image.deepCopy();
                    meta.addProperty("Value", "");
                    out.add(meta);
                }
            }
            return out;
        } else if (method.equals("PUT") && rest.equals("/stations/stop")) {
            stopAllStations(deviceId);
        } else if (method.equals("PUT") && rest.equals("/stations/test")) {
            testStations(deviceId, Integer.parseInt(query.get("duration")), Integer.parseInt(query.get("maxStations")));
        } else if (method.equals("PUT") && rest.matches("/stations/\\d+/start") && station(deviceId, Integer.parseInt(part[2])) != null) {
            startStation(deviceId, Integer.parseInt(part[2]), Integer.parseInt(query.get("duration")));
        } else if (method.equals("PUT") && rest.matches("/programs/\\d+/start")) {
            startProgram(deviceId, Integer.parseInt(part[2]));
        } else if (method.equals("POST") && rest.matches("/stations/\\d+/image") && station(deviceId, Integer.parseInt(part[2])) != null) {
            return new JsonPrimitive(storeImage(deviceId, Integer.parseInt(part[2]), body));
        } else {
            return 404;
        }
        return new JsonObject();
    }

    /** An Integer reply is an HTTP error status, null an empty body, anything else JSON. */
    private static void respond(HttpExchange exchange, Object reply) throws IOException {
        if (reply instanceof Integer) {
            exchange.sendResponseHeaders((Integer) reply, -1);
        } else if (reply == null) {
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }
}
