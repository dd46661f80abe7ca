// Stands for the Pellatro API server (https://api.pellatro.io/), which can't be had: a local
// replacement for the endpoints the SDK's client calls (PellatroHttpApi, PellatroApiClient,
// VenueDownloader, TelemetryApi) and for the WebSocket the socket location provider reads.
// Answers are computed from the JSON files in stubs/stubserver/data, where {{server}} and {{ws}}
// stand for this server's http and ws base URLs. Plain Java (no android classes).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Start with {@code new ApiStubServer().start(0)}, point the app's server URL at {@link #url()},
 * and {@link #shutdown()} when done. Run from the command line with
 * {@code java stubserver.ApiStubServer <port> [dataDir] [locationsFile]}.
 */
public class ApiStubServer {

    private static final Logger LOG = Logger.getLogger("ApiStubServer");
    private static final int PAGE_SIZE = 4;
    private static final long SOCKET_INTERVAL_MS = 1000;

    private final MockWebServer server = new MockWebServer();
    private final File dataDir;
    private File locationsFile;
    private ScheduledExecutorService pusher;
    private String base;

    private JsonArray venues, places, placeLists, layers;
    private JsonObject venueData, graphs, serverData;
    private final Map<String, Long> updated = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> issues = new CopyOnWriteArrayList<>();
    private final List<String> telemetryEvents = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private static class Session {
        JsonObject user;
        final Set<String> venueIds = ConcurrentHashMap.newKeySet();
    }

    /** Reads its data from stubs/stubserver/data (relative to the working directory, the project dir). */
    public ApiStubServer() {
        this(new File(System.getProperty("stubserver.data", "stubs/stubserver/data")));
    }

    public ApiStubServer(File dataDir) {
        this.dataDir = dataDir;
        this.locationsFile = new File(dataDir, "locations.json");
    }

    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        base = "http://127.0.0.1:" + server.getPort();
        pusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ApiStubServer socket");
            t.setDaemon(true);
            return t;
        });
        venues = load("venues").getAsJsonArray();
        places = load("places").getAsJsonArray();
        placeLists = load("placeLists").getAsJsonArray();
        layers = load("layers").getAsJsonArray();
        venueData = load("venueData").getAsJsonObject();
        graphs = load("graphs").getAsJsonObject();
        serverData = load("server").getAsJsonObject();
        for (JsonElement v : venues) {
            try {
                updated.put(str(v, "_id"), utc().parse(str(v, "updated")).getTime());
            } catch (java.text.ParseException e) {
                updated.put(str(v, "_id"), 0L);
            }
        }
        LOG.info("API stub server at " + url() + " (data " + dataDir + ")");
    }

    /** The server URL to give the app, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return base + "/";
    }

    public void shutdown() throws IOException {
        if (pusher != null) pusher.shutdownNow();
        server.shutdown();
    }

    /** Marks the venue as changed now, so hasChanged answers true for any earlier "since". */
    public synchronized void touchVenue(String venueId) {
        long now = System.currentTimeMillis();
        updated.put(venueId, now);
        JsonObject v = find(venues, venueId);
        if (v != null) v.addProperty("updated", utc().format(new Date(now)));
    }

    /** Issues received, as JSON texts in arrival order. */
    public List<String> getIssues() {
        return new ArrayList<>(issues);
    }

    /** Telemetry events received, one JSON text per event, in arrival order. */
    public List<String> getTelemetryEvents() {
        return new ArrayList<>(telemetryEvents);
    }

    /** File of a JSON array of {latitude, longitude, floor, accuracy} that the socket pushes in turn. */
    public void setLocationsFile(File file) {
        this.locationsFile = file;
    }

    public static void main(String[] args) throws Exception {
        ApiStubServer stub = args.length > 1 ? new ApiStubServer(new File(args[1])) : new ApiStubServer();
        if (args.length > 2) stub.setLocationsFile(new File(args[2]));
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                stub.shutdown();
            } catch (IOException ignored) {
            }
        }));
        System.out.println("Pellatro API stub server running at " + stub.url() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    // ---- dispatch ----

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String body = request.getBody().readUtf8();
        MockResponse response;
        try {
            response = route(request.getMethod(), url, body, request.getHeader("Cookie"));
        } catch (RuntimeException e) {
            response = error(400, "Bad request: " + e);
        }
        LOG.info(request.getMethod() + " " + url.encodedPath() + " -> " + response.getStatus());
        return response;
    }

    private synchronized MockResponse route(String method, HttpUrl url, String body, String cookie) {
        List<String> path = new ArrayList<>(url.pathSegments());
        path.remove("");
        if (path.equals(Arrays.asList("socket"))) return socket();
        if (path.size() > 0 && path.get(0).equals("icons")) return png(32, colorOf(path.get(path.size() - 1)));
        if (path.size() == 3 && path.get(0).equals("tiles")) return tileZip(path.get(1), Integer.parseInt(path.get(2).replace(".zip", "")));
        if (path.size() == 5 && path.get(0).equals("tiles")) return png(256, colorOf(path.get(1)));
        Session session = session(cookie);
        if (path.size() >= 2 && path.get(0).equals("auth")) return auth(path, session);
        int v1 = path.indexOf("v1");
        if (v1 < 0) return error(404, "Not found");
        List<String> p = path.subList(v1 + 1, path.size());
        String a = p.size() > 0 ? p.get(0) : "", b = p.size() > 1 ? p.get(1) : null, c = p.size() > 2 ? p.get(2) : null;
        boolean post = method.equals("POST");
        switch (a + (post ? " POST" : "")) {
            case "sdk":
                if (b.equals("config")) return ok(serverData.get("config"));
                if (c == null) return sdkVenues(url, session);
                JsonObject sv = visibleVenue(c, session);
                if (sv == null) return error(404, "Venue not found");
                return p.size() > 3 ? floorContent(sv, url) : ok(venueDataOf(sv));
            case "access":
                return access(b, session);
            case "parse-url POST":
                return parseUrl(JsonParser.parseString(body).getAsJsonObject().get("url").getAsString(), session);
            case "venues":
                if (b == null) {
                    JsonArray out = new JsonArray();
                    for (JsonElement v : venues) if (visible(v, session) && matches(v.getAsJsonObject(), url)) out.add(v);
                    return ok(out);
                }
                JsonObject venue = visibleVenue(b, session);
                if (venue == null) return error(404, "Venue not found");
                if ("mainFroms".equals(c)) return ok(byIds(venue, "mainFroms"));
                if ("mainSearches".equals(c)) return ok(byIds(venue, "mainSearches"));
                if ("details".equals(c)) return ok(venue);
                if ("hasChanged".equals(c)) return ok(obj("hasChanged", updated.get(str(venue, "_id")) > Long.parseLong(url.queryParameter("since"))));
                break;
            case "placeLists":
                JsonObject list = findVisible(placeLists, b, session);
                if (list == null) return error(404, "Place list not found");
                return ok(placesOf(list));
            case "places":
                JsonObject place = findVisible(places, b, session);
                if (place == null) return error(404, "Place not found");
                return ok("details".equals(c) ? placeDetails(place) : place);
            case "users":
                if (session == null || session.user == null) return error(401, "Not signed in");
                JsonObject me = session.user.deepCopy();
                me.remove("token");
                return ok(me);
            case "universes":
                for (JsonElement v : venues)
                    for (JsonElement u : v.getAsJsonObject().getAsJsonArray("universes"))
                        if (str(u, "_id").equals(b) && visible(v, session)) return ok(u);
                return error(404, "Universe not found");
            case "search POST":
                return ok(obj("hits", search(JsonParser.parseString(body).getAsJsonObject(), session)));
            case "directions POST":
                return directions(JsonParser.parseString(body).getAsJsonObject(), session);
            case "issues POST":
                return issue(JsonParser.parseString(body).getAsJsonObject(), session);
            case "telemetry POST":
                return telemetry(body);
            case "content":
                JsonObject cv = visibleVenue(c, session);
                if (cv == null) return error(404, "Venue not found");
                JsonObject universe = universeOf(cv, url.queryParameter("universeId"));
                if (universe == null) return error(404, "Universe not found");
                return p.size() > 3 ? offlinePlaces(cv, universe, url) : offlineBundle(cv, universe);
            default:
        }
        return error(404, "Not found");
    }

    // ---- sessions, sign-in, access keys ----

    private Session session(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("sid")) return sessions.get(kv[1]);
        }
        return null;
    }

    /** Returns the session to use and puts its cookie on the response when it is a new one. */
    private Session openSession(Session session, MockResponse response) {
        if (session != null) return session;
        String sid = UUID.randomUUID().toString();
        Session created = new Session();
        sessions.put(sid, created);
        response.addHeader("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        return created;
    }

    private MockResponse auth(List<String> path, Session session) {
        if (path.get(1).equals("signout")) {
            if (session != null) session.user = null;
            return ok(new JsonObject());
        }
        if (path.get(1).equals("token") && path.size() > 2) {
            for (JsonElement u : serverData.getAsJsonArray("users")) {
                if (str(u, "token").equals(path.get(2))) {
                    MockResponse response = ok(obj("displayName", str(u, "displayName")));
                    openSession(session, response).user = u.getAsJsonObject();
                    return response;
                }
            }
            return error(401, "Unknown token");
        }
        return error(404, "Not found");
    }

    private JsonObject accessKey(String key) {
        for (JsonElement k : serverData.getAsJsonArray("accessKeys")) if (str(k, "key").equals(key)) return k.getAsJsonObject();
        return null;
    }

    /** A known key opens its venues to the caller's session; an unknown key is refused. */
    private MockResponse access(String key, Session session) {
        JsonObject k = accessKey(key);
        if (k == null) return error(403, "Unknown access key");
        MockResponse response = ok(obj("venueIds", k.get("venueIds")));
        Session s = openSession(session, response);
        for (JsonElement id : k.getAsJsonArray("venueIds")) s.venueIds.add(id.getAsString());
        return response;
    }

    private boolean visible(JsonElement venue, Session session) {
        JsonObject v = venue.getAsJsonObject();
        return !(v.has("private") && v.get("private").getAsBoolean()) || (session != null && session.venueIds.contains(str(v, "_id")));
    }

    private JsonObject visibleVenue(String idOrAlias, Session session) {
        for (JsonElement v : venues)
            if ((str(v, "_id").equals(idOrAlias) || str(v, "alias").equals(idOrAlias)) && visible(v, session)) return v.getAsJsonObject();
        return null;
    }

    // ---- venues ----

    /** Applies the VenueQuery parameters the request carries. */
    private boolean matches(JsonObject v, HttpUrl url) {
        String q;
        JsonObject marker = v.getAsJsonObject("marker");
        double lat = marker.get("latitude").getAsDouble(), lon = marker.get("longitude").getAsDouble();
        if ((q = url.queryParameter("venueId")) != null && !q.equals(str(v, "_id"))) return false;
        if ((q = url.queryParameter("venueIds")) != null && !Arrays.asList(q.split(",")).contains(str(v, "_id"))) return false;
        if ((q = url.queryParameter("universeId")) != null && universeOf(v, q) == null) return false;
        if ((q = url.queryParameter("isVisible")) != null && Boolean.parseBoolean(q) != (!v.has("isVisible") || v.get("isVisible").getAsBoolean())) return false;
        if ((q = url.queryParameter("alias")) != null && !q.equalsIgnoreCase(str(v, "alias"))) return false;
        if ((q = url.queryParameter("name")) != null && !str(v, "name").toLowerCase().contains(q.toLowerCase())) return false;
        if ((q = url.queryParameter("floor")) != null && floorOf(v, Double.parseDouble(q)) == null) return false;
        if ((q = url.queryParameter("organizationId")) != null && !q.equals(str(v, "owner"))) return false;
        if ((q = url.queryParameter("latitudeMin")) != null && lat < Double.parseDouble(q)) return false;
        if ((q = url.queryParameter("latitudeMax")) != null && lat > Double.parseDouble(q)) return false;
        if ((q = url.queryParameter("longitudeMin")) != null && lon < Double.parseDouble(q)) return false;
        return (q = url.queryParameter("longitudeMax")) == null || lon <= Double.parseDouble(q);
    }

    private JsonObject universeOf(JsonObject venue, String universeId) {
        for (JsonElement u : venue.getAsJsonArray("universes")) if (str(u, "_id").equals(universeId)) return u.getAsJsonObject();
        return null;
    }

    /** The floor entry {number, name, translations} of the venue for this number, or null. */
    private JsonObject floorOf(JsonObject venue, Double number) {
        if (number == null) return null;
        for (Map.Entry<String, JsonElement> e : venueData.getAsJsonObject(str(venue, "_id")).getAsJsonObject("floorsByUniverse").entrySet())
            for (JsonElement f : e.getValue().getAsJsonArray())
                if (!f.getAsJsonObject().get("number").isJsonNull() && f.getAsJsonObject().get("number").getAsDouble() == number) return f.getAsJsonObject();
        return null;
    }

    private MockResponse sdkVenues(HttpUrl url, Session session) {
        JsonObject icons = new JsonObject();
        JsonArray features = new JsonArray();
        for (JsonElement e : venues) {
            JsonObject v = e.getAsJsonObject();
            if (!visible(v, session) || !matches(v, url)) continue;
            venueData.getAsJsonObject(str(v, "_id")).getAsJsonObject("icons").entrySet().forEach(i -> icons.add(i.getKey(), i.getValue()));
            JsonObject props = obj("venueId", str(v, "_id"));
            props.addProperty("name", str(v, "name"));
            props.addProperty("alias", str(v, "alias"));
            props.addProperty("icon", "venue");
            JsonObject m = v.getAsJsonObject("marker");
            mapProperties(props, v);
            props.addProperty("icon-url", "venue");
            props.add("default-center", v.get("defaultCenter"));
            for (String key : new String[] {"Zoom", "Floor", "Bearing", "Pitch"})
                props.addProperty("default-" + key.toLowerCase(), v.has("default" + key) ? v.get("default" + key).getAsDouble() : 0);
            features.add(feature(str(v, "_id"), point(m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble()), props));
            features.add(feature(str(v, "_id") + "-outline", v.get("geometry"), props));
        }
        JsonObject out = obj("icons", icons);
        out.addProperty("featureCollection", featureCollection(features).toString());
        return ok(out);
    }

    private JsonObject venueDataOf(JsonObject venue) {
        JsonObject d = venueData.getAsJsonObject(str(venue, "_id"));
        JsonObject out = obj("icons", d.get("icons"));
        out.add("venue", venue);
        out.add("organizationExternalIds", d.get("organizationExternalIds"));
        out.add("accessibleUniverses", venue.get("universes"));
        out.add("floorsByUniverse", d.get("floorsByUniverse"));
        out.add("styleSheets", d.get("styleSheets"));
        out.add("modesByUniverse", d.get("modesByUniverse"));
        return out;
    }

    private MockResponse floorContent(JsonObject venue, HttpUrl url) {
        String floorParam = url.queryParameter("floor"), universeId = url.queryParameter("universeId");
        if (floorParam == null) return error(400, "floor is required");
        double floor = Double.parseDouble(floorParam);
        JsonArray features = new JsonArray();
        for (JsonElement e : places) {
            JsonObject pl = e.getAsJsonObject();
            if (!str(pl, "venueId").equals(str(venue, "_id")) || !inUniverse(pl, universeId) || !onFloor(pl, floor)) continue;
            JsonObject props = obj("placeId", str(pl, "_id"));
            props.addProperty("name", str(pl, "name"));
            props.addProperty("class", str(pl, "placeTypeId"));
            props.add("style", pl.get("style"));
            mapProperties(props, pl);
            props.addProperty("floor", pl.get("floor").getAsDouble());
            props.addProperty("object-class", "place");
            props.addProperty("is-clickable", !pl.has("isClickable") || pl.get("isClickable").getAsBoolean());
            props.addProperty("polygon-display", true);
            props.addProperty("title-display", true);
            props.add("default-center", pl.get("marker"));
            JsonObject style = pl.has("style") ? pl.getAsJsonObject("style") : new JsonObject();
            props.addProperty("marker-display", !style.has("markerDisplay") || style.get("markerDisplay").getAsBoolean());
            for (String key : new String[] {"fillColor", "fillOpacity", "strokeColor", "strokeOpacity", "strokeWidth"})
                if (style.has(key)) props.add(key.replaceAll("([A-Z])", "-$1").toLowerCase(), style.get(key));
            JsonObject m = pl.getAsJsonObject("marker");
            features.add(feature(str(pl, "_id"), point(m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble()), props));
            features.add(feature(str(pl, "_id"), pl.get("geometry"), props));
        }
        JsonObject out = obj("layers", layersOf(venue, universeId, floor));
        out.addProperty("featureCollection", featureCollection(features).toString());
        out.addProperty("venueId", str(venue, "_id"));
        out.addProperty("universeId", universeId);
        out.addProperty("floorNumber", floor);
        return ok(out);
    }

    /** Layers of the venue in the universe (all floors when floor is null), tile layers with their zip URL per zoom. */
    private JsonArray layersOf(JsonObject venue, String universeId, Double floor) {
        JsonArray out = new JsonArray();
        for (JsonElement e : layers) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            if (!str(l, "venueId").equals(str(venue, "_id")) || !inUniverse(l, universeId) || (floor != null && !onFloor(l, floor))) continue;
            if (l.has("tilesMaxZoom")) {
                JsonObject zips = new JsonObject();
                for (int z = (int) l.get("minZoom").getAsDouble(); z <= l.get("tilesMaxZoom").getAsInt(); z++)
                    zips.addProperty(String.valueOf(z), base + "/tiles/" + str(l, "_id") + "/" + z + ".zip");
                l.add("tilesByZoomZipUrls", zips);
            }
            out.add(l);
        }
        return out;
    }

    // ---- places and place lists ----

    /** The place or place list of this id or alias, when its venue is visible to the session. */
    private JsonObject findVisible(JsonArray items, String idOrAlias, Session session) {
        for (JsonElement e : items)
            if ((str(e, "_id").equals(idOrAlias) || str(e, "alias").equals(idOrAlias)) && visibleVenue(str(e, "venueId"), session) != null)
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray placesOf(JsonObject list) {
        JsonArray out = new JsonArray();
        for (JsonElement id : list.getAsJsonArray("placeIds")) out.add(find(places, id.getAsString()));
        return out;
    }

    /** mainFroms are places; mainSearches are places and place lists, tagged with objectClass. */
    private JsonArray byIds(JsonObject venue, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement id : venueData.getAsJsonObject(str(venue, "_id")).getAsJsonArray(key)) {
            JsonObject pl = find(places, id.getAsString());
            JsonObject o = (pl != null ? pl : find(placeLists, id.getAsString())).deepCopy();
            if (key.equals("mainSearches")) o.addProperty("objectClass", pl != null ? "place" : "placeList");
            out.add(o);
        }
        return out;
    }

    private JsonObject placeDetails(JsonObject place) {
        JsonObject venue = find(venues, str(place, "venueId"));
        JsonObject d = new JsonObject();
        for (String k : new String[]{"_id", "name", "geometry", "marker", "style", "data", "translations", "universes", "photos", "openingHours", "phone", "website", "capacity"})
            if (place.has(k)) d.add(k, place.get(k));
        JsonObject floor = floorOf(venue, place.get("floor").getAsDouble());
        d.add("floor", floor != null ? floor : obj("number", place.get("floor")));
        d.add("placetype", obj("_id", str(place, "placeTypeId")));
        JsonObject v = obj("_id", str(venue, "_id"));
        v.addProperty("name", str(venue, "name"));
        v.addProperty("alias", str(venue, "alias"));
        d.add("venue", v);
        d.addProperty("shareLink", base + "/p/" + str(venue, "alias") + "/" + str(place, "alias"));
        JsonObject issueType = obj("_id", "issue-type-broken");
        issueType.addProperty("name", "Something is broken");
        JsonArray issueTypes = new JsonArray();
        issueTypes.add(issueType);
        d.add("issueTypes", issueTypes);
        return d;
    }

    // ---- search ----

    private JsonArray search(JsonObject req, Session session) {
        String query = req.has("query") ? req.get("query").getAsString().toLowerCase().trim() : "";
        Set<String> classes = new HashSet<>();
        if (req.has("objectClass")) req.getAsJsonArray("objectClass").forEach(c -> classes.add(c.getAsString().toLowerCase()));
        else classes.addAll(Arrays.asList("venue", "placelist", "place"));
        Set<String> venueIds = new HashSet<>();
        if (req.has("venueId")) venueIds.add(req.get("venueId").getAsString());
        if (req.has("venueIds")) venueIds.addAll(Arrays.asList(req.get("venueIds").getAsString().split(",")));
        String org = req.has("organizationId") ? req.get("organizationId").getAsString() : null;
        String universeId = req.has("universeId") ? req.get("universeId").getAsString() : null;
        List<JsonObject> hits = new ArrayList<>();
        Object[][] kinds = {{"venue", venues}, {"placeList", placeLists}, {"place", places}};
        for (Object[] kind : kinds) {
            String cls = (String) kind[0];
            if (!classes.contains(cls.toLowerCase())) continue;
            for (JsonElement e : (JsonArray) kind[1]) {
                JsonObject o = e.getAsJsonObject();
                boolean isVenue = cls.equals("venue");
                String venueId = isVenue ? str(o, "_id") : str(o, "venueId");
                JsonObject venue = visibleVenue(venueId, session);
                if (venue == null || (!isVenue && !o.get("isSearchable").getAsBoolean())) continue;
                if (!venueIds.isEmpty() && !venueIds.contains(venueId)) continue;
                if (org != null && !org.equals(str(venue, "owner"))) continue;
                if (universeId != null && !(isVenue ? universeOf(o, universeId) != null : inUniverse(o, universeId))) continue;
                String text = searchText(o);
                if (!Arrays.stream(query.split("\\s+")).allMatch(text::contains)) continue;
                JsonObject hit = o.deepCopy();
                hit.addProperty("objectClass", cls);
                hits.add(hit);
            }
        }
        // Names starting with the query come first, then the rest in data order.
        hits.sort((x, y) -> Boolean.compare(str(y, "name").toLowerCase().startsWith(query), str(x, "name").toLowerCase().startsWith(query)));
        JsonArray out = new JsonArray();
        hits.forEach(out::add);
        return out;
    }

    private static String searchText(JsonObject o) {
        StringBuilder sb = new StringBuilder(str(o, "name")).append(' ').append(str(o, "alias"));
        if (o.has("translations"))
            for (JsonElement t : o.getAsJsonArray("translations")) sb.append(' ').append(str(t, "title")).append(' ').append(str(t, "subTitle"));
        return sb.toString().toLowerCase();
    }

    // ---- directions (Dijkstra over the venue's graph for the mode) ----

    private static class Pt {
        double lat, lon;
        Double floor;
        String venueId, placeId, placeListId, connector;

        Pt(double lat, double lon, Double floor) {
            this.lat = lat;
            this.lon = lon;
            this.floor = floor;
        }
    }

    /** The candidate positions of a direction point: one for a place or a location, one per place of a place list. */
    private List<Pt> resolve(JsonObject p, Session session) {
        List<Pt> out = new ArrayList<>();
        if (p.has("placeId")) {
            JsonObject pl = findVisible(places, p.get("placeId").getAsString(), session);
            if (pl != null) out.add(placePoint(pl));
        } else if (p.has("placeListId")) {
            JsonObject list = findVisible(placeLists, p.get("placeListId").getAsString(), session);
            if (list != null) for (JsonElement pl : placesOf(list)) {
                Pt pt = placePoint(pl.getAsJsonObject());
                pt.placeListId = str(list, "_id");
                out.add(pt);
            }
        } else if (p.has("latitude") && p.has("longitude")) {
            Pt pt = new Pt(p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble(), p.has("floor") ? p.get("floor").getAsDouble() : null);
            pt.venueId = p.has("venueId") ? p.get("venueId").getAsString() : null;
            out.add(pt);
        }
        return out;
    }

    private static Pt placePoint(JsonObject place) {
        JsonObject m = place.getAsJsonObject(place.has("entrance") ? "entrance" : "marker");
        Pt pt = new Pt(m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble(), place.has("floor") ? place.get("floor").getAsDouble() : null);
        pt.venueId = str(place, "venueId");
        pt.placeId = str(place, "_id");
        return pt;
    }

    private MockResponse directions(JsonObject req, Session session) {
        List<Pt> froms = resolve(req.getAsJsonObject("from"), session), tos = new ArrayList<>();
        JsonElement to = req.get("to");
        for (JsonElement t : to.isJsonArray() ? to.getAsJsonArray() : singleton(to)) tos.addAll(resolve(t.getAsJsonObject(), session));
        if (froms.isEmpty() || tos.isEmpty()) return error(404, "Unknown direction point");
        String venueId = froms.get(0).venueId != null ? froms.get(0).venueId : tos.get(0).venueId;
        if (venueId == null) venueId = nearestVenue(froms.get(0));
        JsonObject venue = visibleVenue(venueId, session);
        if (venue == null || !graphs.has(venueId)) return error(404, "No graph for venue");
        JsonObject mode = modeOf(venueId, req.has("modeId") ? req.get("modeId").getAsString() : null);
        if (mode == null) return error(404, "Unknown mode");
        JsonObject best = null;
        for (Pt f : froms)
            for (Pt t : tos) {
                JsonObject d = route(venue, f, t, mode);
                if (d != null && (best == null || d.get("traveltime").getAsDouble() < best.get("traveltime").getAsDouble())) best = d;
            }
        return best != null ? ok(best) : error(404, "No route for this mode");
    }

    private String nearestVenue(Pt p) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, JsonElement> g : graphs.entrySet())
            for (JsonElement n : g.getValue().getAsJsonObject().getAsJsonObject("data").getAsJsonArray("nodes")) {
                JsonObject v = n.getAsJsonObject().getAsJsonObject("value");
                double d = metres(p.lat, p.lon, v.get("lat").getAsDouble(), v.get("lon").getAsDouble());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = g.getKey();
                }
            }
        return best;
    }

    private JsonObject modeOf(String venueId, String modeId) {
        for (Map.Entry<String, JsonElement> e : venueData.getAsJsonObject(venueId).getAsJsonObject("modesByUniverse").entrySet())
            for (JsonElement m : e.getValue().getAsJsonArray())
                if (modeId == null || str(m, "_id").equals(modeId)) return m.getAsJsonObject();
        return null;
    }

    private JsonObject route(JsonObject venue, Pt from, Pt to, JsonObject mode) {
        JsonObject data = graphs.getAsJsonObject(str(venue, "_id")).getAsJsonObject("data");
        String modeId = str(mode, "_id");
        double speed = mode.get("averageSpeed").getAsDouble();
        Map<String, Pt> nodes = new HashMap<>();
        for (JsonElement n : data.getAsJsonArray("nodes")) {
            JsonObject v = n.getAsJsonObject().getAsJsonObject("value");
            Pt pt = new Pt(v.get("lat").getAsDouble(), v.get("lon").getAsDouble(), v.has("floor") ? v.get("floor").getAsDouble() : null);
            if (v.has("connector")) pt.connector = str(v.get("connector"), "type");
            nodes.put(str(n, "v"), pt);
        }
        Map<String, Map<String, Double>> adjacency = new HashMap<>();
        for (JsonElement e : data.getAsJsonArray("edges")) {
            JsonObject value = e.getAsJsonObject().getAsJsonObject("value");
            JsonObject durations = value.getAsJsonObject("durationsPerMode");
            if (!durations.has(modeId)) continue;
            double cost = durations.get(modeId).getAsDouble() + value.get("penalty").getAsDouble();
            adjacency.computeIfAbsent(str(e, "v"), k -> new HashMap<>()).put(str(e, "w"), cost);
            adjacency.computeIfAbsent(str(e, "w"), k -> new HashMap<>()).put(str(e, "v"), cost);
        }
        String source = nearestNode(nodes, from), target = nearestNode(nodes, to);
        if (source == null || target == null) return null;
        Map<String, Double> dist = new HashMap<>();
        Map<String, String> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((x, y) -> Double.compare((Double) x[1], (Double) y[1]));
        dist.put(source, 0.0);
        queue.add(new Object[]{source, 0.0});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            String u = (String) head[0];
            if ((Double) head[1] > dist.get(u)) continue;
            if (u.equals(target)) break;
            for (Map.Entry<String, Double> e : adjacency.getOrDefault(u, Map.of()).entrySet()) {
                double alt = dist.get(u) + e.getValue();
                if (alt < dist.getOrDefault(e.getKey(), Double.MAX_VALUE)) {
                    dist.put(e.getKey(), alt);
                    previous.put(e.getKey(), u);
                    queue.add(new Object[]{e.getKey(), alt});
                }
            }
        }
        if (!dist.containsKey(target)) return null;
        List<Pt> pts = new ArrayList<>();
        List<Double> legTimes = new ArrayList<>();
        for (String n = target; n != null; n = previous.get(n)) {
            pts.add(0, nodes.get(n));
            if (previous.get(n) != null) legTimes.add(0, adjacency.get(previous.get(n)).get(n));
        }
        pts.add(0, from);
        legTimes.add(0, metres(from, pts.get(1)) / speed);
        pts.add(to);
        legTimes.add(metres(pts.get(pts.size() - 2), to) / speed);
        return direction(venue, from, to, mode, pts, legTimes);
    }

    private static String nearestNode(Map<String, Pt> nodes, Pt p) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, Pt> n : nodes.entrySet()) {
            if (p.floor != null && n.getValue().floor != null && !p.floor.equals(n.getValue().floor)) continue;
            double d = metres(p, n.getValue());
            if (d < bestDistance) {
                bestDistance = d;
                best = n.getKey();
            }
        }
        return best;
    }

    /** Builds the Direction: one route step per run of points on one floor. */
    private JsonObject direction(JsonObject venue, Pt from, Pt to, JsonObject mode, List<Pt> pts, List<Double> legTimes) {
        double totalTime = legTimes.stream().mapToDouble(Double::doubleValue).sum(), totalDistance = 0, elapsed = 0;
        JsonArray steps = new JsonArray();
        int start = 0;
        while (start < pts.size()) {
            int end = start;
            while (end + 1 < pts.size() && sameFloor(pts.get(end + 1).floor, pts.get(start).floor)) end++;
            double distance = 0, time = 0;
            JsonArray path = new JsonArray();
            for (int i = start; i <= end; i++) {
                path.add(latLon(pts.get(i)));
                if (i > start) distance += metres(pts.get(i - 1), pts.get(i));
                if (i < pts.size() - 1) time += legTimes.get(i);
            }
            Double floor = pts.get(start).floor;
            JsonObject step = new JsonObject();
            step.addProperty("floor", floor);
            JsonObject floorDetails = floorOf(venue, floor);
            if (floorDetails != null) step.add("floorDetails", floorDetails);
            step.addProperty("fromFloor", start > 0 ? pts.get(start - 1).floor : null);
            step.addProperty("toFloor", end < pts.size() - 1 ? pts.get(end + 1).floor : null);
            if (start > 0 && pts.get(start).connector != null) step.addProperty("connectorTypeFrom", pts.get(start).connector);
            if (end < pts.size() - 1 && pts.get(end).connector != null) step.addProperty("connectorTypeTo", pts.get(end).connector);
            step.addProperty("isStart", start == 0);
            step.addProperty("isEnd", end == pts.size() - 1);
            step.addProperty("distance", distance);
            step.addProperty("traveltime", time);
            step.addProperty("timeToEnd", totalTime - elapsed);
            step.add("bounds", bounds(pts.subList(start, end + 1)));
            step.add("path", path);
            steps.add(step);
            totalDistance += distance;
            elapsed += time;
            start = end + 1;
        }
        JsonObject d = new JsonObject();
        d.add("from", waypoint(from));
        d.add("to", waypoint(to));
        d.addProperty("distance", totalDistance);
        d.addProperty("traveltime", totalTime);
        d.add("route", steps);
        d.add("bounds", bounds(pts));
        d.add("waypoints", new JsonArray());
        d.add("mode", mode);
        return d;
    }

    private static boolean sameFloor(Double a, Double b) {
        return a == null ? b == null : a.equals(b);
    }

    private static JsonObject waypoint(Pt p) {
        JsonObject w = new JsonObject();
        w.addProperty("latitude", p.lat);
        w.addProperty("longitude", p.lon);
        if (p.floor != null) w.addProperty("floor", p.floor);
        if (p.venueId != null) w.addProperty("venueId", p.venueId);
        if (p.placeId != null) w.addProperty("placeId", p.placeId);
        if (p.placeListId != null) w.addProperty("placeListId", p.placeListId);
        return w;
    }

    private static JsonArray latLon(Pt p) {
        JsonArray a = new JsonArray();
        a.add(p.lat);
        a.add(p.lon);
        return a;
    }

    /** [latMin, lonMin, latMax, lonMax] */
    private static JsonArray bounds(List<Pt> pts) {
        double[] b = {90, 180, -90, -180};
        for (Pt p : pts) {
            b[0] = Math.min(b[0], p.lat);
            b[1] = Math.min(b[1], p.lon);
            b[2] = Math.max(b[2], p.lat);
            b[3] = Math.max(b[3], p.lon);
        }
        JsonArray a = new JsonArray();
        for (double v : b) a.add(v);
        return a;
    }

    private static double metres(Pt a, Pt b) {
        return metres(a.lat, a.lon, b.lat, b.lon);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- parse-url ----

    /**
     * Link forms (any scheme and host): /v/{venueAlias}, /p/{venueAlias}/{placeAlias},
     * /d/{venueAlias}/{fromPlaceAlias}/{toPlaceAlias}[?mode={modeId}], /k/{accessKey}; each may add
     * ?floor={number}&zoom={zoom}&language={lang}&universe={universeId}.
     */
    private MockResponse parseUrl(String link, Session session) {
        HttpUrl url = HttpUrl.parse(link);
        if (url == null) return error(400, "Not a URL");
        List<String> s = new ArrayList<>(url.pathSegments());
        s.remove("");
        String form = s.isEmpty() ? "" : s.get(0) + s.size();
        JsonObject out = new JsonObject();
        JsonObject venue = s.size() > 1 && !form.equals("k2") ? visibleVenue(s.get(1), session) : null;
        if (venue != null) out.add("venue", venue);
        JsonObject first = venue != null && s.size() > 2 ? placeIn(venue, s.get(2), session) : null;
        JsonObject second = venue != null && s.size() > 3 ? placeIn(venue, s.get(3), session) : null;
        if (form.equals("v2") && venue != null) {
            out.addProperty("type", "venue");
            out.add("bounds", cornerBounds(geometryPoints(venue.get("geometry"), new ArrayList<>())));
        } else if (form.equals("p3") && first != null) {
            out.addProperty("type", "place");
            out.add("place", first);
            out.add("floor", first.get("floor"));
            JsonObject m = first.getAsJsonObject("marker");
            out.add("bounds", cornerBounds(Arrays.asList(new Pt(m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble(), null))));
        } else if (form.equals("d4") && first != null && second != null) {
            JsonObject from = first.deepCopy(), to = second.deepCopy();
            JsonObject mode = modeOf(str(venue, "_id"), url.queryParameter("mode"));
            JsonObject direction = mode == null ? null : route(venue, placePoint(from), placePoint(to), mode);
            if (direction == null) return error(404, "No route for this link");
            from.addProperty("objectClass", "place");
            to.addProperty("objectClass", "place");
            out.addProperty("type", "direction");
            out.add("from", from);
            out.add("to", to);
            out.add("direction", direction);
            out.addProperty("accessibility", str(mode, "type").equals("ACCESSIBLE"));
        } else if (form.equals("k2") && accessKey(s.get(1)) != null) {
            out.addProperty("type", "accessKey");
            out.addProperty("accessKey", s.get(1));
        } else {
            return error(404, "Unknown link");
        }
        if (url.queryParameter("floor") != null) out.addProperty("floor", Double.parseDouble(url.queryParameter("floor")));
        if (url.queryParameter("zoom") != null) out.addProperty("zoom", Double.parseDouble(url.queryParameter("zoom")));
        if (url.queryParameter("language") != null) out.addProperty("language", url.queryParameter("language"));
        JsonObject universe = venue != null ? universeOf(venue, url.queryParameter("universe")) : null;
        if (universe != null) out.add("universe", universe);
        return ok(out);
    }

    /** The parse-url form of bounds: [[swLat, swLon], [neLat, neLon]]. */
    private static JsonArray cornerBounds(List<Pt> pts) {
        JsonArray b = bounds(pts), sw = new JsonArray(), ne = new JsonArray(), out = new JsonArray();
        sw.add(b.get(0));
        sw.add(b.get(1));
        ne.add(b.get(2));
        ne.add(b.get(3));
        out.add(sw);
        out.add(ne);
        return out;
    }

    /** Every [lon, lat] position of a GeoJSON geometry's coordinates. */
    private static List<Pt> geometryPoints(JsonElement coordinates, List<Pt> out) {
        if (coordinates.isJsonObject()) return geometryPoints(coordinates.getAsJsonObject().get("coordinates"), out);
        JsonArray a = coordinates.getAsJsonArray();
        if (a.size() > 0 && a.get(0).isJsonPrimitive()) out.add(new Pt(a.get(1).getAsDouble(), a.get(0).getAsDouble(), null));
        else for (JsonElement e : a) geometryPoints(e, out);
        return out;
    }

    private JsonObject placeIn(JsonObject venue, String alias, Session session) {
        JsonObject place = findVisible(places, alias, session);
        return place != null && str(place, "venueId").equals(str(venue, "_id")) ? place : null;
    }

    // ---- issues and telemetry ----

    private MockResponse issue(JsonObject issue, Session session) {
        JsonObject errors = new JsonObject();
        if (!issue.has("venueId") || visibleVenue(issue.get("venueId").getAsString(), session) == null)
            errors.add("venueId", fieldError("Unknown venue", "unknown", null));
        if (issue.has("placeId") && !issue.get("placeId").getAsString().isEmpty() && findVisible(places, issue.get("placeId").getAsString(), session) == null)
            errors.add("placeId", fieldError("Unknown place", "unknown", null));
        if (!issue.has("summary") || issue.get("summary").getAsString().trim().isEmpty())
            errors.add("summary", fieldError("A summary is required", "required", null));
        if (issue.has("priority") && !Arrays.asList("low", "medium", "high").contains(issue.get("priority").getAsString()))
            errors.add("priority", fieldError("Unknown priority", "enum", "low,medium,high"));
        if (issue.has("status") && !Arrays.asList("open", "closed").contains(issue.get("status").getAsString()))
            errors.add("status", fieldError("Unknown status", "enum", "open,closed"));
        if (errors.size() > 0) {
            JsonObject rejected = obj("message", "Issue rejected");
            rejected.add("errors", errors);
            LOG.info("issue rejected: " + rejected);
            return json(400, rejected);
        }
        JsonObject created = issue.deepCopy();
        created.addProperty("_id", "issue-" + (issues.size() + 1));
        if (!created.has("status")) created.addProperty("status", "open");
        issues.add(created.toString());
        LOG.info("issue created: " + created);
        return json(201, created);
    }

    private static JsonObject fieldError(String message, String code, String expected) {
        JsonObject e = obj("message", message);
        e.addProperty("code", code);
        JsonArray values = new JsonArray();
        if (expected != null) for (String v : expected.split(",")) values.add(v);
        e.add("expected", values);
        return e;
    }

    private MockResponse telemetry(String body) {
        JsonArray events = JsonParser.parseString(body).getAsJsonArray();
        for (JsonElement e : events) if (!e.isJsonObject() || !e.getAsJsonObject().has("eventName")) return error(400, "Each event needs an eventName");
        for (JsonElement e : events) {
            telemetryEvents.add(e.toString());
            LOG.info("telemetry event: " + e);
        }
        return ok(obj("received", events.size()));
    }

    // ---- offline download ----

    private MockResponse offlineBundle(JsonObject venue, JsonObject universe) {
        String venueId = str(venue, "_id"), universeId = str(universe, "_id");
        JsonObject out = obj("venue", searchable(venue));
        out.add("universe", universe);
        out.add("layers", layersOf(venue, universeId, null));
        JsonArray connectors = new JsonArray(), lists = new JsonArray();
        for (JsonElement pl : places)
            if (str(pl, "venueId").equals(venueId) && inUniverse(pl.getAsJsonObject(), universeId) && str(pl, "placeTypeId").equals("connector")) connectors.add(pl);
        for (JsonElement l : placeLists)
            if (str(l, "venueId").equals(venueId) && inUniverse(l.getAsJsonObject(), universeId)) lists.add(searchable(l.getAsJsonObject()));
        out.add("connectorPlaces", connectors);
        out.add("accessibleUniverses", venue.get("universes"));
        out.add("placeLists", lists);
        out.add("mainFroms", byIds(venue, "mainFroms"));
        out.add("mainSearches", byIds(venue, "mainSearches"));
        out.add("stylesheets", venueData.getAsJsonObject(venueId).get("styleSheets"));
        if (graphs.has(venueId)) out.add("directionsGraph", graphs.get(venueId));
        return ok(out);
    }

    private MockResponse offlinePlaces(JsonObject venue, JsonObject universe, HttpUrl url) {
        int page = url.queryParameter("page") != null ? Integer.parseInt(url.queryParameter("page")) : 0;
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement pl : places)
            if (str(pl, "venueId").equals(str(venue, "_id")) && inUniverse(pl.getAsJsonObject(), str(universe, "_id"))) all.add(searchable(pl.getAsJsonObject()));
        JsonArray pagePlaces = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(all.size(), (page + 1) * PAGE_SIZE); i++) pagePlaces.add(all.get(i));
        JsonObject out = obj("places", pagePlaces);
        if ((page + 1) * PAGE_SIZE < all.size())
            out.addProperty("next", url.newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).removeAllQueryParameters("api_key")
                    .setQueryParameter("page", String.valueOf(page + 1)).build().toString());
        else out.add("next", JsonNull.INSTANCE);
        return ok(out);
    }

    private static JsonObject searchable(JsonObject o) {
        JsonObject copy = o.deepCopy();
        copy.addProperty("search", searchText(o));
        return copy;
    }

    // ---- tiles, icons, socket ----

    /** Zip of every tile of the layer's bounds at zoom z, as <layerId>/<z>/<x>/<y>.png. */
    private MockResponse tileZip(String layerId, int z) {
        JsonObject layer = find(layers, layerId);
        if (layer == null || !layer.has("latitudeMin") || z > 22) return error(404, "No tiles");
        int x0 = tileX(layer.get("longitudeMin").getAsDouble(), z), x1 = tileX(layer.get("longitudeMax").getAsDouble(), z);
        int y0 = tileY(layer.get("latitudeMax").getAsDouble(), z), y1 = tileY(layer.get("latitudeMin").getAsDouble(), z);
        byte[] tile = pngBytes(256, colorOf(layerId));
        Buffer buffer = new Buffer();
        try (ZipOutputStream zip = new ZipOutputStream(buffer.outputStream())) {
            // Folder entries first, as zip tools write them: the app's unzip creates folders only from these.
            zip.putNextEntry(new ZipEntry(layerId + "/"));
            zip.putNextEntry(new ZipEntry(layerId + "/" + z + "/"));
            for (int x = x0; x <= x1; x++) {
                zip.putNextEntry(new ZipEntry(layerId + "/" + z + "/" + x + "/"));
                for (int y = y0; y <= y1; y++) {
                    zip.putNextEntry(new ZipEntry(layerId + "/" + z + "/" + x + "/" + y + ".png"));
                    zip.write(tile);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            return error(500, e.toString());
        }
        return new MockResponse().setHeader("Content-Type", "application/zip").setBody(buffer);
    }

    private static int tileX(double lon, int z) {
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    private static int tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z));
    }

    /** A layer's "color" from its data, else a colour derived from the name. */
    private Color colorOf(String name) {
        JsonObject layer = find(layers, name);
        if (layer != null && layer.has("color")) return Color.decode(str(layer, "color"));
        return new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f));
    }

    private MockResponse png(int size, Color color) {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(pngBytes(size, color)));
    }

    /** A plain square PNG of the colour with a darker one-pixel border. */
    private byte[] pngBytes(int size, Color color) {
        return pngs.computeIfAbsent(size + "/" + color.getRGB(), k -> {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, size, size);
            g.setColor(color.darker());
            g.drawRect(0, 0, size - 1, size - 1);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** Pushes the locations file's entries in turn, one text message per interval, with the current time. */
    private MockResponse socket() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            private ScheduledFuture<?> task;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                JsonArray locations;
                try {
                    locations = JsonParser.parseString(new String(Files.readAllBytes(locationsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
                } catch (IOException e) {
                    webSocket.close(1011, "No locations file");
                    return;
                }
                AtomicInteger next = new AtomicInteger();
                task = pusher.scheduleAtFixedRate(() -> {
                    JsonObject message = locations.get(next.getAndIncrement() % locations.size()).getAsJsonObject().deepCopy();
                    message.addProperty("time", System.currentTimeMillis());
                    webSocket.send(message.toString());
                }, 0, SOCKET_INTERVAL_MS, TimeUnit.MILLISECONDS);
                LOG.info("socket opened, pushing " + locationsFile);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                if (task != null) task.cancel(false);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (task != null) task.cancel(false);
            }
        });
    }

    // ---- JSON helpers ----

    private JsonElement load(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name + ".json").toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("{{server}}", base).replace("{{ws}}", base.replace("http://", "ws://")));
    }

    private static SimpleDateFormat utc() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement e : array) if (str(e, "_id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static boolean inUniverse(JsonObject o, String universeId) {
        if (universeId == null || !o.has("universes")) return true;
        for (JsonElement u : o.getAsJsonArray("universes"))
            if ((u.isJsonObject() ? str(u, "_id") : u.getAsString()).equals(universeId)) return true;
        return false;
    }

    private static boolean onFloor(JsonObject o, double floor) {
        return o.has("floor") && !o.get("floor").isJsonNull() && o.get("floor").getAsDouble() == floor;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) o.add(key, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(key, (Number) value);
        else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static JsonArray singleton(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonObject point(double lat, double lon) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(lon);
        coordinates.add(lat);
        JsonObject p = obj("type", "Point");
        p.add("coordinates", coordinates);
        return p;
    }

    private static JsonObject feature(String id, JsonElement geometry, JsonObject properties) {
        JsonObject f = obj("type", "Feature");
        f.addProperty("id", id);
        f.add("geometry", geometry);
        f.add("properties", properties);
        return f;
    }

    /** The properties the map SDK's layers, filters and clicks read: _id, title and title_<language>. */
    private static void mapProperties(JsonObject props, JsonObject item) {
        props.addProperty("_id", str(item, "_id"));
        props.addProperty("title", str(item, "name"));
        if (item.has("translations"))
            for (JsonElement t : item.getAsJsonArray("translations"))
                props.addProperty("title_" + str(t, "language"), str(t, "title"));
    }

    private static JsonObject featureCollection(JsonArray features) {
        JsonObject fc = obj("type", "FeatureCollection");
        fc.add("features", features);
        return fc;
    }

    private static MockResponse ok(JsonElement body) {
        return json(200, body);
    }

    private static MockResponse error(int code, String message) {
        return json(code, obj("message", message));
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }
}
