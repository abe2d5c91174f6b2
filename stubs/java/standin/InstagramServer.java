// A stand-in for Instagram's API v1 and OAuth sign-in, used by tests and the start command.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the Instagram API v1 calls that jInstagram makes, and the OAuth code sign-in, from a JSON
 * data file. Every answer is computed from that file; only the likes posted and the sign-in codes
 * issued change while it runs. Files are served from the "media" folder beside the data file at
 * /media/NAME, and the relative URLs in the data are made absolute with the address the caller used
 * (its Host header), so next_url and media URLs work through any address that reaches the server.
 * Errors come as Instagram's JSON with HTTP 400, which jInstagram turns into an InstagramException
 * whose message is "error_type:error_message". Requests are answered one at a time, on the server's
 * own thread, so the state needs no locking.
 */
public final class InstagramServer {
    private static final double NEARBY_METERS = 1000;
    private static final Gson GSON = new Gson();
    private static final Comparator<JsonObject> NEWEST_FIRST = Comparator.comparingLong(m -> -m.get("created_time").getAsLong());

    private final HttpServer http;
    private final File mediaDir;
    private final int pageSize;
    private final String signedInUser;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> media = new LinkedHashMap<>();
    private final Map<String, Set<String>> likers = new HashMap<>(); // media id -> users who like it
    private final Map<String, String> codes = new HashMap<>(); // sign-in code -> its redirect_uri
    private final Map<String, int[]> imageSizes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private InstagramServer(File dataFile, int port) throws IOException {
        JsonObject data;
        try (Reader in = Files.newBufferedReader(dataFile.toPath(), UTF_8)) {
            data = GSON.fromJson(in, JsonObject.class);
        }
        pageSize = data.get("page_size").getAsInt();
        signedInUser = data.get("signed_in_user").getAsString();
        for (JsonElement user : data.getAsJsonArray("users")) {
            users.put(str(user.getAsJsonObject(), "id"), user.getAsJsonObject());
        }
        for (JsonElement item : data.getAsJsonArray("media")) {
            JsonObject m = item.getAsJsonObject();
            if (!users.containsKey(str(m, "user"))) {
                throw new IllegalArgumentException("media " + str(m, "id") + " names an unknown user");
            }
            media.put(str(m, "id"), m);
            likers.put(str(m, "id"), new HashSet<>(strings(m, "liked_by")));
        }
        mediaDir = new File(dataFile.getAbsoluteFile().getParentFile(), "media");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server for the data file on 127.0.0.1 at a free port. */
    public static InstagramServer start(File dataFile) throws IOException {
        return start(dataFile, 0);
    }

    /** Starts it at the given port (0: a free one), e.g. again where the app already points. */
    public static InstagramServer start(File dataFile, int port) throws IOException {
        InstagramServer server = new InstagramServer(dataFile, port);
        server.http.start();
        return server;
    }

    /** The address to give jInstagram's InstagramConfig.setBaseURI, e.g. http://127.0.0.1:PORT. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                form(new String(ex.getRequestBody().readAllBytes(), UTF_8)).forEach(params::putIfAbsent);
            }
            if (path.startsWith("/v1/")) {
                send(ex, 200, api(ex, path.substring(3), params));
            } else if (path.startsWith("/media/")) {
                sendFile(ex, path.substring(7));
            } else if (path.matches("/oauth/authorize/?")) {
                authorize(ex, params);
            } else if (path.equals("/oauth/access_token")) {
                accessToken(ex, params);
            } else {
                sendText(ex, 404, "Not found");
            }
        } catch (ApiError e) {
            Map<String, Object> error = Map.of("error_type", e.type, "code", 400, "error_message", e.getMessage());
            send(ex, 400, tree(path.startsWith("/oauth/") ? error : Map.of("meta", error)));
        } catch (RuntimeException e) {
            sendText(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(HttpExchange ex, String path, Map<String, String> params) {
        String viewer = viewer(params.get("access_token"));
        String[] g;
        // Only the likes path refuses GET here, and it takes every other method, DELETE included,
        // as adding the viewer's like; Instagram's API v1 answers GET there with the users who
        // like the media and DELETE by removing the like.
        if ("GET".equals(ex.getRequestMethod()) == path.matches("/media/[^/]+/likes")) {
            throw new ApiError("APIInvalidParametersError", "this endpoint does not accept " + ex.getRequestMethod());
        }
        if (path.equals("/users/search")) {
            String q = required(params, "q").toLowerCase(Locale.ROOT);
            JsonArray found = new JsonArray();
            users.values().stream().filter(u -> str(u, "username").toLowerCase(Locale.ROOT).contains(q)
                            || str(u, "full_name").toLowerCase(Locale.ROOT).contains(q))
                    .limit(count(params, Integer.MAX_VALUE)).forEach(u -> found.add(userJson(ex, u)));
            return paged(found, new JsonObject());
        }
        if (path.equals("/users/self/feed")) {
            return page(ex, params, feedItems(m -> owner(m).equals(viewer) || follows(viewer, owner(m))), false, viewer);
        }
        if ((g = match("/users/([^/]+)", path)) != null) {
            JsonObject user = user(viewer, g[0], false);
            JsonObject info = userJson(ex, user);
            String id = str(user, "id");
            info.add("counts", tree(Map.of("media", media.values().stream().filter(m -> owner(m).equals(id)).count(),
                    "follows", strings(user, "follows").size(),
                    "followed_by", users.keySet().stream().filter(u -> follows(u, id)).count())));
            return ok(info);
        }
        if ((g = match("/users/([^/]+)/media/recent", path)) != null) {
            String id = str(user(viewer, g[0], false), "id");
            return page(ex, params, feedItems(m -> owner(m).equals(id)), false, viewer);
        }
        if ((g = match("/users/([^/]+)/relationship", path)) != null) {
            String id = str(user(viewer, g[0], true), "id");
            return ok(tree(Map.of("outgoing_status", follows(viewer, id) ? "follows" : "none",
                    "incoming_status", follows(id, viewer) ? "followed_by" : "none",
                    "target_user_is_private", bool(users.get(id), "private"))));
        }
        if (path.equals("/media/popular")) {
            List<JsonObject> items = feedItems(m -> canView(viewer, owner(m)));
            items.sort(Comparator.comparingInt((JsonObject m) -> -likeCount(m)).thenComparing(NEWEST_FIRST));
            return list(ex, items.subList(0, Math.min(items.size(), count(params, items.size()))), viewer, new JsonObject());
        }
        if (path.equals("/media/search")) {
            // The radius is fixed at NEARBY_METERS and any distance parameter is ignored, whereas
            // Instagram's media search takes a distance parameter to set it.
            double lat = number(params, "lat"), lng = number(params, "lng");
            List<JsonObject> items = feedItems(m -> canView(viewer, owner(m)) && m.has("location")
                    && meters(lat, lng, m.getAsJsonObject("location")) <= NEARBY_METERS);
            return list(ex, items.subList(0, Math.min(items.size(), count(params, items.size()))), viewer, new JsonObject());
        }
        if ((g = match("/media/([^/]+)/likes", path)) != null) {
            Set<String> likes = likers.get(str(viewableMedia(viewer, g[0]), "id"));
            likes.add(viewer);
            return ok(JsonNull.INSTANCE);
        }
        if ((g = match("/tags/([^/]+)/media/recent", path)) != null) {
            String tag = g[0].toLowerCase(Locale.ROOT);
            return page(ex, params, feedItems(m -> canView(viewer, owner(m))
                    && strings(m, "tags").stream().anyMatch(t -> t.equalsIgnoreCase(tag))), true, viewer);
        }
        throw new ApiError("APINotFoundError", "this endpoint does not exist");
    }

    /** One page of items after the max_id (or max_tag_id) cursor, with a next_url while more remain. */
    private JsonObject page(HttpExchange ex, Map<String, String> params, List<JsonObject> items, boolean tag, String viewer) {
        String cursor = params.containsKey("max_tag_id") ? params.get("max_tag_id") : params.get("max_id");
        int from = cursor == null ? 0 : items.size(); // an unknown cursor gives an empty page
        for (int i = 0; cursor != null && i < items.size(); i++) {
            if (str(items.get(i), "id").equals(cursor)) from = i + 1;
        }
        int to = Math.min(items.size(), from + count(params, pageSize));
        JsonObject pagination = new JsonObject();
        if (to < items.size()) {
            String last = str(items.get(to - 1), "id");
            StringBuilder next = new StringBuilder(base(ex) + ex.getRequestURI().getRawPath())
                    .append("?access_token=").append(enc(params.get("access_token")));
            params.forEach((key, value) -> {
                // The sig parameter is dropped from next_url and never verified here, though
                // Instagram checks it when a client enforces signed requests.
                if (!Arrays.asList("access_token", "max_id", "max_tag_id", "sig").contains(key)) {
                    next.append('&').append(enc(key)).append('=').append(enc(value));
                }
            });
            next.append(tag ? "&max_tag_id=" : "&max_id=").append(enc(last));
            pagination.addProperty("next_url", next.toString());
            pagination.addProperty("next_max_id", last);
            if (tag) pagination.addProperty("next_max_tag_id", last);
        }
        return list(ex, items.subList(from, to), viewer, pagination);
    }

    private void authorize(HttpExchange ex, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (params.get("client_id") == null || redirect == null || !"code".equals(params.get("response_type"))) {
            throw new ApiError("OAuthException",
                    "You must include a valid client_id, response_type, and redirect_uri parameters");
        }
        // A code is issued at once and the caller is redirected with no sign-in or consent page,
        // which Instagram's authorize endpoint shows first.
        String code = new BigInteger(130, random).toString(32);
        codes.put(code, redirect);
        String state = params.get("state");
        ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (state == null ? "" : "&state=" + enc(state)));
        ex.sendResponseHeaders(302, -1);
    }

    private void accessToken(HttpExchange ex, Map<String, String> params) throws IOException {
        // Neither client_id nor client_secret is checked here, though Instagram's token exchange
        // requires both; only a POSTed, unused code and its matching redirect_uri are needed.
        String redirect = "POST".equals(ex.getRequestMethod()) ? codes.remove(String.valueOf(params.get("code"))) : null;
        if (redirect == null) throw new ApiError("OAuthException", "No matching code found.");
        if (!redirect.equals(params.get("redirect_uri"))) {
            throw new ApiError("OAuthException", "Redirect URI doesn't match original redirect URI");
        }
        // Every code is exchanged for the token and profile of the data file's signed_in_user,
        // whatever account signed in, while Instagram returns those of the account that
        // authorized.
        JsonObject user = users.get(signedInUser);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", str(user, "access_token"));
        answer.add("user", userJson(ex, user));
        send(ex, 200, answer);
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File file = new File(mediaDir, name);
        if (!name.matches("\\w[\\w.-]*") || !file.isFile()) {
            sendText(ex, 404, "No such file");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "mp4", "video/mp4").getOrDefault(ext, "application/octet-stream");
        write(ex, 200, type, bytes);
    }

    private JsonObject mediaJson(HttpExchange ex, JsonObject m, String viewer) {
        String id = str(m, "id");
        JsonObject user = userJson(ex, users.get(owner(m)));
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", str(m, "type"));
        json.addProperty("created_time", str(m, "created_time"));
        json.addProperty("link", base(ex) + "/p/" + id + "/");
        json.add("user", user);
        if (m.has("caption")) {
            JsonObject caption = new JsonObject();
            caption.addProperty("text", str(m, "caption"));
            caption.addProperty("created_time", str(m, "created_time"));
            caption.add("from", user);
            json.add("caption", caption);
        }
        json.add("likes", tree(Map.of("count", likeCount(m))));
        // The comment count is always 0 here, unlike Instagram, which reports how many comments
        // the media has.
        json.add("comments", tree(Map.of("count", 0)));
        json.addProperty("user_has_liked", likers.get(id).contains(viewer));
        int[] size = imageSize(str(m, "image"));
        // Every rendition gets the same URL and the size of that one file, while Instagram serves
        // each rendition as its own image at its own size.
        json.add("images", renditions(absolute(ex, str(m, "image")), size, "thumbnail", "low_resolution", "standard_resolution"));
        if (m.has("video")) {
            json.add("videos", renditions(absolute(ex, str(m, "video")), size, "low_resolution", "standard_resolution"));
        }
        json.add("tags", m.has("tags") ? m.get("tags") : new JsonArray());
        json.add("location", m.has("location") ? m.get("location") : JsonNull.INSTANCE);
        return json;
    }

    private JsonObject userJson(HttpExchange ex, JsonObject user) {
        JsonObject json = new JsonObject();
        for (String key : new String[] {"id", "username", "full_name", "bio", "website"}) {
            json.addProperty(key, str(user, key));
        }
        json.addProperty("profile_picture", absolute(ex, str(user, "profile_picture")));
        return json;
    }

    private static JsonObject renditions(String url, int[] size, String... names) {
        JsonObject all = new JsonObject();
        for (String name : names) {
            JsonObject one = new JsonObject();
            one.addProperty("url", url);
            one.addProperty("width", size[0]);
            one.addProperty("height", size[1]);
            all.add(name, one);
        }
        return all;
    }

    private int[] imageSize(String url) {
        return imageSizes.computeIfAbsent(url, u -> {
            try {
                BufferedImage image = ImageIO.read(new File(mediaDir, u.substring(u.lastIndexOf('/') + 1)));
                return image == null ? new int[2] : new int[] {image.getWidth(), image.getHeight()};
            } catch (IOException e) {
                return new int[2];
            }
        });
    }

    private String viewer(String token) {
        if (token == null || token.isEmpty()) {
            throw new ApiError("OAuthParameterException", "Missing client_id or access_token URL parameter.");
        }
        for (JsonObject user : users.values()) {
            if (token.equals(str(user, "access_token"))) return str(user, "id");
        }
        throw new ApiError("OAuthAccessTokenException", "The access_token provided is invalid.");
    }

    /** The user named in the path ("self" is the viewer); unless only known, one the viewer may see. */
    private JsonObject user(String viewer, String id, boolean known) {
        JsonObject user = users.get("self".equals(id) ? viewer : id);
        if (user == null) throw new ApiError("APINotFoundError", "this user does not exist");
        if (!known && !canView(viewer, str(user, "id"))) throw new ApiError("APINotAllowedError", "you cannot view this resource");
        return user;
    }

    private JsonObject viewableMedia(String viewer, String id) {
        JsonObject m = media.get(id);
        if (m == null) throw new ApiError("APINotFoundError", "invalid media id");
        if (!canView(viewer, owner(m))) throw new ApiError("APINotAllowedError", "you cannot view this resource");
        return m;
    }

    private boolean canView(String viewer, String owner) {
        return viewer.equals(owner) || !bool(users.get(owner), "private") || follows(viewer, owner);
    }

    private boolean follows(String follower, String followed) {
        return strings(users.get(follower), "follows").contains(followed);
    }

    /** The media that pass the filter, newest first. */
    private List<JsonObject> feedItems(Predicate<JsonObject> filter) {
        return media.values().stream().filter(filter).sorted(NEWEST_FIRST).collect(Collectors.toCollection(ArrayList::new));
    }

    /** The like count of the data, less its liked_by users, plus whoever likes it now. */
    private int likeCount(JsonObject m) {
        return m.get("likes").getAsInt() - strings(m, "liked_by").size() + likers.get(str(m, "id")).size();
    }

    private static String owner(JsonObject m) {
        return str(m, "user");
    }

    private static double meters(double lat, double lng, JsonObject location) {
        double lat2 = location.get("latitude").getAsDouble(), lng2 = location.get("longitude").getAsDouble();
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isEmpty() ? getBaseUrl() : "http://" + host;
    }

    private String absolute(HttpExchange ex, String url) {
        return url.startsWith("/") ? base(ex) + url : url;
    }

    /** {"meta": {"code": 200}, "data": data}. */
    private static JsonObject ok(JsonElement data) {
        JsonObject answer = tree(Map.of("meta", Map.of("code", 200)));
        answer.add("data", data);
        return answer;
    }

    private JsonObject list(HttpExchange ex, List<JsonObject> items, String viewer, JsonObject pagination) {
        JsonArray data = new JsonArray();
        items.forEach(m -> data.add(mediaJson(ex, m, viewer)));
        return paged(data, pagination);
    }

    private static JsonObject paged(JsonArray data, JsonObject pagination) {
        JsonObject answer = ok(data);
        // The last page carries no pagination at all, which is how the app tells the end.
        if (pagination.size() > 0) answer.add("pagination", pagination);
        return answer;
    }

    private static JsonObject tree(Map<String, ?> map) {
        return GSON.toJsonTree(map).getAsJsonObject();
    }

    private static String[] match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    private static String required(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null) throw new ApiError("APIInvalidParametersError", "missing " + key + " parameter");
        return value;
    }

    private static double number(Map<String, String> params, String key) {
        try {
            return Double.parseDouble(required(params, key));
        } catch (NumberFormatException e) {
            throw new ApiError("APIInvalidParametersError", "invalid " + key + " parameter");
        }
    }

    private static int count(Map<String, String> params, int fallback) {
        String count = params.get("count");
        return count != null && count.matches("0*[1-9]\\d{0,8}") ? Integer.parseInt(count) : fallback;
    }

    private static String str(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean bool(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).getAsBoolean();
    }

    private static List<String> strings(JsonObject json, String key) {
        List<String> values = new ArrayList<>();
        if (json != null && json.has(key)) json.getAsJsonArray(key).forEach(v -> values.add(v.getAsString()));
        return values;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return params;
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, UTF_8);
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        write(ex, status, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        write(ex, status, "text/plain; charset=utf-8", text.getBytes(UTF_8));
    }

    private static void write(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** An error that is answered as Instagram's error JSON with HTTP 400. */
    private static final class ApiError extends RuntimeException {
        final String type;

        ApiError(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
