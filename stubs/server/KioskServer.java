/*
 * Stand-in for the publisher's kiosk server: the core controller (applicationController.php) that
 * com.ralvavan.dp.connection.ConnectionHelper talks to, the media URL (issue parts, title and
 * issue images) and the Kyashu image service. The real server can't be had here; this one answers
 * what ConnectionHelper sends, computing every answer from its catalogue (data/catalogue.json) and
 * from the accounts and sessions it keeps in memory. It listens on 127.0.0.1 only.
 *
 * Settings (system property, else environment variable, else default):
 *   kiosk.port      / KIOSK_PORT        port, default 8765
 *   kiosk.data      / KIOSK_DATA        data folder, default ./data (run.sh passes stubs/server/data)
 *   kiosk.serverKey / KIOSK_SERVER_KEY  the certificate's server key that seals answers, default "kiosk-stand-in"
 *
 * Transport, shared with the libdpconnect stand-in (stubs/native/dpconnect.c):
 *   request  form fields appCertificate, deviceId, locale, country, data, version, pattern, service
 *            (POST body or GET query); data = Base64 of the UTF-8 JSON payload.
 *   answer   {"result":{"status":"<code>","message":"..."},"data":{"crypt":B64(json),
 *            "seal":{"crypted":B64(byte length of json, decimal),"envKey":B64(server key)}}}
 *   Status codes are ConnectionError.ConnectionErrorType values (0 = no error).
 *
 * Issue parts: a catalogue part with "pack": {"from": "<folder under data>", "files": [...]} is
 * written at start-up as the zip media/<file> of those files and folders (paths kept relative to
 * "from"), with fixed entry times so that its bytes, and the source hash, stay the same between runs.
 *
 * Stats: the addStats requests it receives are kept in memory; GET /stats lists their payloads
 * (JSON array, oldest first) so that tests can see what was recorded.
 *
 * Build and run: stubs/server/run.sh (javac with gson on the class path).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class KioskServer {

    // Status codes (ConnectionError.ConnectionErrorType)
    static final int NO_ERROR = 0, BAD_PARAMETER = 5, BAD_APPLICATION = 6, MISSING_FIELDS = 103,
            MALFORMED_DATA = 105, NO_SERVER_CONNECTION = 201, BAD_LOGIN = 202, INVALID_LOGIN = 203,
            INVALID_PASSWORD = 204, LOGIN_ALREADY_USED = 205, USER_NOT_FOUND = 212, NO_TITLE_FOUND = 304,
            ISSUE_NOT_FOUND = 305, NO_PRODUCT_FOUND = 306, ISSUE_NOT_ACQUIRED = 309, NO_SOURCE_FOUND = 311,
            VOUCHER_ALREADY_USED = 601, BAD_VOUCHER_CODE = 602, UNKNOWN_ERROR = 1000;

    static final String DEVICE_TYPE = "device";
    static final String AVE_TYPE = "avepublishing";

    /** A request refused with a status code. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A user account: a device's own account, or an e-mail account of some connection type. */
    static final class Account {
        String passwordHash;
        String metadata = "{}";
        final Set<String> purchasedIssues = new LinkedHashSet<>();
        final Set<String> libraryIssues = new LinkedHashSet<>();
        final Set<String> subscriptions = new LinkedHashSet<>();
        final Set<String> usedVouchers = new LinkedHashSet<>();
        final Map<String, Map<String, JsonObject>> userData = new HashMap<>();
    }

    /** An open session: the device's uid, the account it acts for, its push subscription. */
    static final class Session {
        final String token;
        final String uid;
        Account account;
        JsonObject push;
        final long created = now();

        Session(String token, String uid, Account account) {
            this.token = token;
            this.uid = uid;
            this.account = account;
        }
    }

    /** Everything one request carries. */
    static final class Request {
        Map<String, String> form;
        JsonObject data;
        Session session;
    }

    private final int _port;
    private final Path _dataDir;
    private final String _serverKey;
    private final JsonObject _catalogue;
    private final Gson _gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Account> _accounts = new HashMap<>();
    private final Map<String, Session> _sessions = new HashMap<>();
    private final List<JsonObject> _stats = new ArrayList<>();

    KioskServer(int port, Path dataDir, String serverKey) throws IOException {
        _port = port;
        _dataDir = dataDir.toAbsolutePath().normalize();
        _serverKey = serverKey;
        _catalogue = JsonParser.parseString(Files.readString(_dataDir.resolve("catalogue.json"))).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("kiosk.port", "KIOSK_PORT", "8765"));
        Path data = Paths.get(setting("kiosk.data", "KIOSK_DATA", "data"));
        KioskServer server = new KioskServer(port, data, setting("kiosk.serverKey", "KIOSK_SERVER_KEY", "kiosk-stand-in"));
        server.packParts();
        server.start();
    }

    static String setting(String property, String env, String defaultValue) {
        String value = System.getProperty(property);
        if (value == null || value.isEmpty()) {
            value = System.getenv(env);
        }
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Writes the zip of each catalogue part that has a "pack" (see the top of this file). */
    void packParts() throws IOException {
        for (JsonElement issue : _catalogue.getAsJsonArray("issues")) {
            JsonObject i = issue.getAsJsonObject();
            if (!i.has("parts")) {
                continue;
            }
            for (JsonElement part : i.getAsJsonArray("parts")) {
                JsonObject p = part.getAsJsonObject();
                if (!p.has("pack")) {
                    continue;
                }
                JsonObject pack = p.getAsJsonObject("pack");
                Path from = _dataDir.resolve(str(pack, "from")).normalize();
                List<Path> files = new ArrayList<>();
                for (JsonElement name : pack.getAsJsonArray("files")) {
                    try (Stream<Path> walk = Files.walk(from.resolve(name.getAsString()))) {
                        walk.filter(Files::isRegularFile).sorted().forEach(files::add);
                    }
                }
                Path zip = _dataDir.resolve("media").resolve(str(p, "file")).normalize();
                Files.createDirectories(zip.getParent());
                try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                    for (Path file : files) {
                        ZipEntry entry = new ZipEntry(from.relativize(file).toString().replace('\\', '/'));
                        entry.setTime(1767225600000L);
                        out.putNextEntry(entry);
                        Files.copy(file, out);
                        out.closeEntry();
                    }
                }
            }
        }
    }

    void start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
        http.createContext("/applicationController.php", this::handleController);
        http.createContext("/kyashu", this::handleKyashu);
        http.createContext("/media/", this::handleMedia);
        http.createContext("/stats", this::handleStats);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        System.out.println("Kiosk server stand-in on http://127.0.0.1:" + _port + "/applicationController.php, data " + _dataDir);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handleController(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                answer = answer(form);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = result(UNKNOWN_ERROR, String.valueOf(e));
        }
        send(exchange, 200, "application/json; charset=utf-8", _gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The payloads of the addStats requests recorded so far. */
    private void handleStats(HttpExchange exchange) throws IOException {
        String json;
        synchronized (this) {
            json = _gson.toJson(_stats);
        }
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The Kyashu image service: the image named by "id" (or the first of "ids"). */
    private void handleKyashu(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String id = query.getOrDefault("id", "");
        if (id.isEmpty() && query.containsKey("ids")) {
            id = query.get("ids").split(";")[0];
        }
        sendFile(exchange, findFile("images", id));
    }

    /** Static files under data/media: the issue parts and the title/issue images. */
    private void handleMedia(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/media/".length()), StandardCharsets.UTF_8);
        Path file = _dataDir.resolve("media").resolve(path).normalize();
        if (!Files.isRegularFile(file)) {
            int slash = path.lastIndexOf('/');
            file = findFile(slash < 0 ? "" : path.substring(0, slash), path.substring(slash + 1));
        }
        sendFile(exchange, file);
    }

    /** data/media/dir/name, or the first data/media/dir/name.* file; null if none or outside. */
    private Path findFile(String dir, String name) throws IOException {
        Path media = _dataDir.resolve("media").normalize();
        Path folder = media.resolve(dir).normalize();
        if (name.isEmpty() || !folder.startsWith(media) || !Files.isDirectory(folder)) {
            return null;
        }
        Path exact = folder.resolve(name).normalize();
        if (exact.startsWith(media) && Files.isRegularFile(exact)) {
            return exact;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.getFileName().toString().startsWith(name + "."))
                    .sorted().findFirst().orElse(null);
        }
    }

    private void sendFile(HttpExchange exchange, Path file) throws IOException {
        Path media = _dataDir.resolve("media").normalize();
        if (file == null || !file.normalize().startsWith(media) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (!head) {
                output.write(body);
            }
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> form = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                form.put(key, value);
            }
        }
        return form;
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Envelope

    static JsonObject result(int status, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("status", String.valueOf(status));
        result.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return answer;
    }

    /** The sealed data envelope that DataHelper.stringWithDataDictionary hands to the native lib. */
    JsonObject seal(JsonElement payload) {
        byte[] json = _gson.toJson(payload).getBytes(StandardCharsets.UTF_8);
        Base64.Encoder b64 = Base64.getEncoder();
        JsonObject seal = new JsonObject();
        seal.addProperty("crypted", b64.encodeToString(String.valueOf(json.length).getBytes(StandardCharsets.US_ASCII)));
        seal.addProperty("envKey", b64.encodeToString(_serverKey.getBytes(StandardCharsets.UTF_8)));
        JsonObject envelope = new JsonObject();
        envelope.addProperty("crypt", b64.encodeToString(json));
        envelope.add("seal", seal);
        return envelope;
    }

    JsonObject answer(Map<String, String> form) {
        String raw = form.get("data");
        if (raw == null || raw.isEmpty()) {
            return result(BAD_PARAMETER, "no data");
        }
        String bundleId = str(app(), "bundleId");
        if (!bundleId.equals(form.get("appCertificate"))) {
            return result(BAD_APPLICATION, "unknown application " + form.get("appCertificate"));
        }
        Request request = new Request();
        request.form = form;
        try {
            request.data = JsonParser.parseString(new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return result(MALFORMED_DATA, "data is not Base64 JSON");
        }
        String pattern = form.getOrDefault("pattern", "");
        String service = form.getOrDefault("service", "");
        try {
            JsonElement payload;
            if (pattern.isEmpty() && "hello".equals(str(request.data, "pattern"))) {
                payload = connect(request);
            } else if ("account".equals(pattern) && "create".equals(service)) {
                payload = createAccount(request.data);
            } else {
                request.session = session(request.data);
                payload = dispatch(pattern, service, request);
            }
            JsonObject answer = result(NO_ERROR, "OK");
            answer.add("data", seal(payload != null ? payload : new JsonObject()));
            return answer;
        } catch (Failure f) {
            return result(f.status, f.getMessage());
        }
    }

    /** The open session named by the payload's token, which must belong to the payload's uid. */
    Session session(JsonObject data) {
        Session session = _sessions.get(str(data, "token"));
        if (session == null || !session.uid.equals(str(data, "uid"))) {
            throw new Failure(NO_SERVER_CONNECTION, "no session for this token");
        }
        return session;
    }

    JsonElement dispatch(String pattern, String service, Request r) {
        JsonObject d = r.data;
        Account a = r.session.account;
        switch (pattern + "/" + service) {
            case "getSetupData/": return setupData(a);
            case "account/lookup": findAccount(d, false); return new JsonObject();
            case "account/link": return link(r);
            case "account/unlink": return unlink(r);
            case "account/getMetadata": return obj("data", a.metadata);
            case "account/clean": a.purchasedIssues.clear(); a.libraryIssues.clear(); a.subscriptions.clear(); return new JsonObject();
            case "dataUserCollection/getAll": return userDataGetAll(a, d);
            case "dataUserCollection/get": return userDataGet(a, d);
            case "dataUserCollection/add": return userDataAdd(a, d);
            case "dataUserCollection/remove": return userDataRemove(a, d);
            case "notification/subscribe": return pushSubscribe(r);
            case "notification/update_channel": return pushChannels(r);
            case "notification/update_location": return pushLocation(r);
            case "notification/unsubscribe": r.session.push = null; return new JsonObject();
            case "category/getAll": return obj("categories", wrapAll("category", categoriesOut(list("categories"))));
            case "category/get": return categoryGet(d);
            case "category/getContent": return categoryContent(a, d);
            case "navigationMenu/get": return navigationMenu();
            case "title/getAll": return titlesGetAll(a, d);
            case "title/get": return obj("title", titleOut(title(str(d, "titleId")), a));
            case "issue/getAll": return issuesGetAll(a, d);
            case "issue/getLatest": return issuesLatest(a, d);
            case "issue/getByIds": return obj("issues", wrapAll("issue", issuesOut(byIds(strings(d.get("issueIds"))), a)));
            case "issue/getWithSimpleQuery": return simpleQuery(a, d);
            case "issue/add": return addIssue(a, d);
            case "issue/selectIssue": return selectIssue(a, d);
            case "issue/getPurchased": case "issue/getAllAcquired": return purchased(a, d);
            case "issue/getUserLibrary": return library(a, d);
            case "issue/addInUserLibrary": return changeLibrary(a, d, true);
            case "issue/removeFromUserLibrary": return changeLibrary(a, d, false);
            case "issue/getSource": return source(d, ownedIssue(a, str(d, "issueId")), str(d, "kind"));
            case "issue/getIssueAndSource": return issueAndSource(a, d, issue(str(d, "issueId")));
            case "issue/getIssueAndSourceForTitle": return issueAndSource(a, d, latestOfTitle(str(d, "titleId")));
            case "issue/getSourceByZaveId": return sourceByZaveId(a, d);
            case "search/": return search(a, d);
            case "featuredItems/get": return featuredItems(d);
            case "title/getAllCurrentSubscriptions": return obj("products", wrapAll("product", subscribed(a, title(str(d, "titleId")))));
            case "purchase/getUserSubscriptions": return obj("products", wrapAll("product", subscribed(a, null)));
            case "title/subscribe": return subscribe(d);
            case "purchase/restore": return restore(d);
            case "applicationProduct/get": return products(d);
            case "voucher/redeem": return redeem(a, d);
            case "rights/update": return obj("issueIds", toArray(a.purchasedIssues));
            case "storeModel/get": return storeModel(r);
            case "storeModel/getLocalizations": return storeModelLocales(d);
            case "addStats/data": _stats.add(d); return obj("recorded", _stats.size());
            default: throw new Failure(BAD_PARAMETER, "unknown request " + pattern + "/" + service);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Connect, setup, accounts

    JsonElement connect(Request r) {
        JsonObject d = r.data;
        String uid = str(d, "uid");
        if (uid.isEmpty()) {
            throw new Failure(MISSING_FIELDS, "uid is missing");
        }
        Account account;
        if (d.has("email") && !str(d, "email").isEmpty()) {
            account = findAccount(d, true);
        } else {
            account = _accounts.computeIfAbsent(key(DEVICE_TYPE, uid), k -> new Account());
        }
        // One session per device: a new connect ends the device's former session.
        _sessions.values().removeIf(s -> s.uid.equals(uid));
        Session session = new Session(newToken(), uid, account);
        _sessions.put(session.token, session);

        JsonObject settings = new JsonObject();
        settings.addProperty("metadata", _gson.toJson(app().get("metadata")));
        JsonObject out = new JsonObject();
        out.addProperty("applicationBundleId", str(app(), "bundleId"));
        out.addProperty("token", session.token);
        out.addProperty("tester", false);
        out.addProperty("time", now());
        out.addProperty("metadata", account.metadata);
        out.add("applicationSettings", settings);
        return out;
    }

    JsonElement setupData(Account a) {
        JsonObject user = obj("isTester", false, "metadata", a.metadata);
        JsonObject application = obj("metadata", _gson.toJson(app().get("metadata")));
        JsonObject out = obj("user", user, "application", application);
        out.addProperty("time", now());
        return out;
    }

    static String key(String type, String email) {
        return type.toLowerCase(Locale.ROOT) + ":" + email.trim().toLowerCase(Locale.ROOT);
    }

    static boolean isOAuth(String type) {
        return type.equalsIgnoreCase("facebook") || type.toLowerCase(Locale.ROOT).startsWith("external:");
    }

    /** The account named by email/connectionType; with checkPassword, its password must match. */
    Account findAccount(JsonObject d, boolean checkPassword) {
        String type = str(d, "connectionType").isEmpty() ? AVE_TYPE : str(d, "connectionType");
        Account account = _accounts.get(key(type, str(d, "email")));
        if (account == null) {
            throw new Failure(checkPassword ? BAD_LOGIN : USER_NOT_FOUND, "no such account");
        }
        if (checkPassword && !isOAuth(type) && !hash(str(d, "password")).equals(account.passwordHash)) {
            throw new Failure(BAD_LOGIN, "wrong password");
        }
        return account;
    }

    JsonElement createAccount(JsonObject d) {
        String email = str(d, "email").trim();
        String type = str(d, "connectionType").isEmpty() ? AVE_TYPE : str(d, "connectionType");
        if (email.isEmpty()) {
            throw new Failure(MISSING_FIELDS, "email is missing");
        }
        if (type.equals(AVE_TYPE) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Failure(INVALID_LOGIN, "not an e-mail address");
        }
        if (!isOAuth(type) && str(d, "password").isEmpty()) {
            throw new Failure(INVALID_PASSWORD, "password is missing");
        }
        if (_accounts.containsKey(key(type, email))) {
            throw new Failure(LOGIN_ALREADY_USED, "account exists");
        }
        Account account = new Account();
        account.passwordHash = isOAuth(type) ? null : hash(str(d, "password"));
        if (d.has("metadatas") && !d.get("metadatas").isJsonNull()) {
            account.metadata = _gson.toJson(d.get("metadatas"));
        }
        _accounts.put(key(type, email), account);
        return new JsonObject();
    }

    /** Links the device to an account: the session then acts for it, with the device's issues. */
    JsonElement link(Request r) {
        Account account = findAccount(r.data, true);
        Account device = r.session.account;
        account.purchasedIssues.addAll(device.purchasedIssues);
        account.libraryIssues.addAll(device.libraryIssues);
        r.session.account = account;
        return obj("metadata", account.metadata);
    }

    /**
     * Unlinks: the session goes back to the device's own account, keeping its token (as link keeps
     * it), so requests already sent with it are still answered.
     */
    JsonElement unlink(Request r) {
        findAccount(r.data, true);
        r.session.account = _accounts.computeIfAbsent(key(DEVICE_TYPE, r.session.uid), k -> new Account());
        return obj("token", r.session.token);
    }

    // ---------------------------------------------------------------------------------------
    // Remote user data: type -> key -> {key, data, timestamp}; answered as a JSON array.

    JsonElement userDataGetAll(Account a, JsonObject d) {
        long since = lng(d, "since", Long.MIN_VALUE);
        List<JsonObject> entries = new ArrayList<>(a.userData.getOrDefault(str(d, "type"), Map.of()).values());
        entries.removeIf(e -> lng(e, "timestamp", 0) < since);
        entries.sort(Comparator.comparingLong(e -> lng(e, "timestamp", 0)));
        return toJsonArray(page(entries, d));
    }

    JsonElement userDataGet(Account a, JsonObject d) {
        Map<String, JsonObject> entries = a.userData.getOrDefault(str(d, "type"), Map.of());
        JsonArray out = new JsonArray();
        for (String key : strings(d.get("keys"))) {
            if (entries.containsKey(key)) {
                out.add(entries.get(key));
            }
        }
        return out;
    }

    JsonElement userDataAdd(Account a, JsonObject d) {
        Map<String, JsonObject> entries = a.userData.computeIfAbsent(str(d, "type"), k -> new LinkedHashMap<>());
        JsonElement items = d.get("dataForKey");
        if (items != null && items.isJsonPrimitive()) {
            items = JsonParser.parseString(items.getAsString());
        }
        JsonArray list = new JsonArray();
        if (items != null && items.isJsonArray()) {
            list = items.getAsJsonArray();
        } else if (items != null && items.isJsonObject()) {
            list.add(items);
        }
        for (JsonElement item : list) {
            if (item.isJsonObject() && !str(item.getAsJsonObject(), "key").isEmpty()) {
                JsonObject entry = item.getAsJsonObject().deepCopy();
                if (!entry.has("timestamp")) {
                    entry.addProperty("timestamp", now());
                }
                entries.put(str(entry, "key"), entry);
            }
        }
        return obj("count", entries.size());
    }

    JsonElement userDataRemove(Account a, JsonObject d) {
        Map<String, JsonObject> entries = a.userData.getOrDefault(str(d, "type"), new HashMap<>());
        strings(d.get("keys")).forEach(entries::remove);
        return obj("count", entries.size());
    }

    // ---------------------------------------------------------------------------------------
    // Push

    JsonElement pushSubscribe(Request r) {
        JsonObject push = new JsonObject();
        push.addProperty("notificationToken", str(r.data, "notificationToken"));
        push.add("titles", r.data.has("titles") ? r.data.get("titles") : new JsonArray());
        push.add("deviceInformation", r.data.get("deviceInformation"));
        r.session.push = push;
        return obj("subscribed", true);
    }

    JsonElement pushChannels(Request r) {
        if (r.session.push == null) {
            throw new Failure(BAD_PARAMETER, "not subscribed");
        }
        r.session.push.add("channels", r.data.get("channels"));
        return new JsonObject();
    }

    /** The device's position for geolocated pushes, as updateNotificationsLocation sends it. */
    JsonElement pushLocation(Request r) {
        if (r.session.push == null) {
            throw new Failure(BAD_PARAMETER, "not subscribed");
        }
        r.session.push.add("long", r.data.get("long"));
        r.session.push.add("lat", r.data.get("lat"));
        return new JsonObject();
    }

    // ---------------------------------------------------------------------------------------
    // Catalogue: titles, issues, categories

    JsonObject app() {
        return _catalogue.getAsJsonObject("application");
    }

    List<JsonObject> list(String name) {
        List<JsonObject> out = new ArrayList<>();
        if (_catalogue.has(name)) {
            for (JsonElement e : _catalogue.getAsJsonArray(name)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    JsonObject find(String listName, String id, int status) {
        for (JsonObject o : list(listName)) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        throw new Failure(status, listName + " " + id + " not found");
    }

    JsonObject title(String id) {
        return find("titles", id, NO_TITLE_FOUND);
    }

    JsonObject issue(String id) {
        return find("issues", id, ISSUE_NOT_FOUND);
    }

    List<JsonObject> byIds(List<String> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : ids) {
            list("issues").stream().filter(i -> str(i, "id").equals(id)).findFirst().ifPresent(out::add);
        }
        return out;
    }

    static List<String> splitIds(String ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids.split("[;,]")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    /** An issue as IssueInfo reads it, with this account's acquired and library flags. */
    JsonObject issueOut(JsonObject i, Account a) {
        JsonObject out = new JsonObject();
        for (String k : new String[] {"id", "titleId", "name", "description", "number", "version", "typeId", "sku", "availability", "publicationDate", "endDate", "headlines", "metadata", "resources"}) {
            if (i.has(k)) {
                out.add(k, i.get(k));
            }
        }
        out.addProperty("titleBundleId", str(i, "titleId"));
        out.addProperty("free", isFree(i));
        out.addProperty("acquired", a != null && (a.purchasedIssues.contains(str(i, "id"))));
        out.addProperty("inAppLibrary", a != null && a.libraryIssues.contains(str(i, "id")));
        out.addProperty("acquirableViaSubsciption", a != null && !subscribed(a, title(str(i, "titleId"))).isEmpty());
        out.addProperty("restrictedAccess", false);
        out.addProperty("test", false);
        return out;
    }

    List<JsonObject> issuesOut(List<JsonObject> issues, Account a) {
        List<JsonObject> out = new ArrayList<>();
        issues.forEach(i -> out.add(issueOut(i, a)));
        return out;
    }

    /** A title as TitleInfo reads it: its products and (wrapped) issues included. */
    JsonObject titleOut(JsonObject t, Account a) {
        JsonObject out = t.deepCopy();
        out.addProperty("creationDate", String.valueOf(lng(t, "creationDate", 0)));
        if (!out.has("headerImages")) {
            out.add("headerImages", new JsonArray());
        }
        List<JsonObject> products = new ArrayList<>();
        JsonArray subscriptions = new JsonArray();
        for (JsonObject p : list("products")) {
            if (strings(p.get("titleIds")).contains(str(t, "id"))) {
                if (isSubscription(p)) {
                    subscriptions.add(obj("product", p));
                } else {
                    products.add(p);
                }
            }
        }
        // The title's subscriptions go out inside one family product (no type), as ProductInfo reads them.
        if (subscriptions.size() > 0) {
            products.add(obj("id", str(t, "id") + "-subscriptions", "label", str(t, "name"), "type", "", "subscriptions", subscriptions));
        }
        out.add("products", wrapAll("product", products));
        out.add("issues", wrapAll("issue", issuesOut(issuesOfTitle(str(t, "id")), a)));
        return out;
    }

    List<JsonObject> issuesOfTitle(String titleId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : list("issues")) {
            if (str(i, "titleId").equals(titleId)) {
                out.add(i);
            }
        }
        out.sort(Comparator.comparingLong((JsonObject i) -> lng(i, "publicationDate", 0)).reversed());
        return out;
    }

    static boolean isFree(JsonObject i) {
        return !i.has("price") || "free".equalsIgnoreCase(str(i, "price")) || "0".equals(str(i, "price"));
    }

    /** IssueAvailability filter bits as ConnectionGlobals.getFilterCode writes them. */
    static boolean passesFilter(JsonObject i, JsonObject d) {
        String availability = str(i, "availability");
        int filter = (int) lng(d, "filter", 0);
        switch (availability) {
            case "SoldOut": return (filter & 0x01) != 0;
            case "RemoveFromSale": return (filter & 0x02) != 0;
            case "ComingSoon": return (filter & 0x04) != 0;
            default: return true;
        }
    }

    /** Every issueFields entry must equal the issue's metadata field of that name. */
    static boolean passesFields(JsonObject i, JsonObject d) {
        if (!d.has("issueFields") || !d.get("issueFields").isJsonObject()) {
            return true;
        }
        JsonObject meta = i.has("metadata") && i.get("metadata").isJsonObject() ? i.getAsJsonObject("metadata") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("issueFields").entrySet()) {
            if (!meta.has(e.getKey()) || !text(meta.get(e.getKey())).equals(text(e.getValue()))) {
                return false;
            }
        }
        return true;
    }

    <T> List<T> page(List<T> all, JsonObject d) {
        int offset = (int) Math.max(0, lng(d, "offset", 0));
        int limit = (int) lng(d, "limit", 0);
        int end = limit > 0 ? Math.min(all.size(), offset + limit) : all.size();
        return offset >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(offset, end));
    }

    static boolean more(List<?> all, JsonObject d) {
        int limit = (int) lng(d, "limit", 0);
        return limit > 0 && lng(d, "offset", 0) + limit < all.size();
    }

    JsonElement titlesGetAll(Account a, JsonObject d) {
        JsonObject filters = d.has("filters") && d.get("filters").isJsonObject() ? d.getAsJsonObject("filters") : new JsonObject();
        List<String> wanted = strings(filters.get("titleIdentifiers"));
        boolean withPurchases = filters.has("titlesWithPurchases") && bool(filters, "titlesWithPurchases");
        List<JsonObject> titles = new ArrayList<>();
        for (JsonObject t : list("titles")) {
            boolean purchased = issuesOfTitle(str(t, "id")).stream().anyMatch(i -> a.purchasedIssues.contains(str(i, "id")));
            if ((wanted.isEmpty() || wanted.contains(str(t, "id"))) && (!withPurchases || purchased)) {
                titles.add(t);
            }
        }
        List<JsonObject> out = new ArrayList<>();
        page(titles, d).forEach(t -> out.add(titleOut(t, a)));
        JsonObject answer = obj("titles", wrapAll("title", out));
        answer.addProperty("moreToLoad", more(titles, d));
        return answer;
    }

    JsonElement issuesGetAll(Account a, JsonObject d) {
        title(str(d, "titleId"));
        long since = lng(d, "timestamp", 0);
        List<JsonObject> issues = new ArrayList<>();
        for (JsonObject i : issuesOfTitle(str(d, "titleId"))) {
            if (lng(i, "publicationDate", 0) >= since && passesFilter(i, d) && passesFields(i, d)) {
                issues.add(i);
            }
        }
        JsonObject answer = obj("issues", wrapAll("issue", issuesOut(page(issues, d), a)));
        answer.addProperty("moreToLoad", more(issues, d));
        return answer;
    }

    /** The latest issues published up to fromDate (default now), per title (numberOfIssuesByTitle, default 1) or overall. */
    JsonElement issuesLatest(Account a, JsonObject d) {
        List<String> titleIds = d.has("titleId") ? List.of(str(d, "titleId")) : strings(d.get("titleIdentifiers"));
        if (titleIds.isEmpty()) {
            list("titles").forEach(t -> titleIds.add(str(t, "id")));
        }
        long until = lng(d, "fromDate", now());
        int perTitle = (int) lng(d, "numberOfIssuesByTitle", 1);
        boolean group = !d.has("groupByTitle") || bool(d, "groupByTitle") || d.has("titleId");
        List<JsonObject> issues = new ArrayList<>();
        for (String titleId : titleIds) {
            int count = 0;
            for (JsonObject i : issuesOfTitle(titleId)) {
                if (lng(i, "publicationDate", 0) <= until && passesFilter(i, d)
                        && (!group || count++ < Math.max(1, perTitle))) {
                    issues.add(i);
                }
            }
        }
        issues.sort(Comparator.comparingLong((JsonObject i) -> lng(i, "publicationDate", 0)).reversed());
        JsonObject answer = obj("issues", wrapAll("issue", issuesOut(page(issues, d), a)));
        answer.addProperty("moreToLoad", more(issues, d));
        return answer;
    }

    /** query: JSON array (or its text) of {titleId | titleIdentifier, limit, offset}. */
    JsonElement simpleQuery(Account a, JsonObject d) {
        JsonElement query = d.get("query");
        if (query != null && query.isJsonPrimitive()) {
            query = JsonParser.parseString(query.getAsString());
        }
        JsonArray out = new JsonArray();
        if (query != null && query.isJsonArray()) {
            for (JsonElement q : query.getAsJsonArray()) {
                JsonObject tq = q.getAsJsonObject();
                String titleId = tq.has("titleIdentifier") ? str(tq, "titleIdentifier") : str(tq, "titleId");
                List<JsonObject> issues = new ArrayList<>();
                issuesOfTitle(titleId).stream().filter(i -> passesFields(i, d)).forEach(issues::add);
                JsonObject entry = obj("titleIdentifier", titleId);
                entry.add("issues", wrapAll("issue", issuesOut(page(issues, tq), a)));
                out.add(entry);
            }
        }
        return obj("issues", out);
    }

    /** issue/add: a free issue is granted; a paid one needs a payment, which this server can't take. */
    JsonElement addIssue(Account a, JsonObject d) {
        JsonObject i = issue(str(d, "issueId"));
        if (!isFree(i)) {
            throw new Failure(ISSUE_NOT_ACQUIRED, "paid issue: no payment service on this server");
        }
        a.purchasedIssues.add(str(i, "id"));
        a.libraryIssues.add(str(i, "id"));
        return obj("issue", issueOut(i, a));
    }

    /** issue/selectIssue: an issue of a title that one of the account's subscriptions covers. */
    JsonElement selectIssue(Account a, JsonObject d) {
        JsonObject i = issue(str(d, "issueId"));
        JsonObject t = title(str(i, "titleId"));
        if (!isFree(i) && !a.purchasedIssues.contains(str(i, "id")) && subscribed(a, t).isEmpty()) {
            throw new Failure(ISSUE_NOT_ACQUIRED, "no subscription covers this issue");
        }
        a.purchasedIssues.add(str(i, "id"));
        return obj("issue", issueOut(i, a));
    }

    JsonElement purchased(Account a, JsonObject d) {
        List<JsonObject> issues = new ArrayList<>();
        byIds(new ArrayList<>(a.purchasedIssues)).stream().filter(i -> passesFields(i, d)).forEach(issues::add);
        JsonObject answer = obj("issues", wrapAll("issue", issuesOut(page(issues, d), a)));
        answer.addProperty("moreToLoad", more(issues, d));
        answer.addProperty("total", issues.size());
        return answer;
    }

    JsonElement library(Account a, JsonObject d) {
        List<JsonObject> issues = byIds(new ArrayList<>(a.libraryIssues));
        issues.removeIf(i -> !passesFields(i, d));
        JsonObject answer = obj("issues", wrapAll("issue", issuesOut(page(issues, d), a)));
        answer.addProperty("moreToLoad", more(issues, d));
        return answer;
    }

    JsonElement changeLibrary(Account a, JsonObject d, boolean add) {
        for (String id : strings(d.get("issueIds"))) {
            issue(id);
            if (add && !a.purchasedIssues.contains(id)) {
                throw new Failure(ISSUE_NOT_ACQUIRED, "issue " + id + " not acquired");
            }
            if (add) {
                a.libraryIssues.add(id);
            } else {
                a.libraryIssues.remove(id);
            }
        }
        return obj("issueIds", toArray(a.libraryIssues));
    }

    JsonObject ownedIssue(Account a, String issueId) {
        JsonObject i = issue(issueId);
        if (!a.purchasedIssues.contains(issueId)) {
            throw new Failure(ISSUE_NOT_ACQUIRED, "issue " + issueId + " not acquired");
        }
        return i;
    }

    String mediaUrl(String relative) {
        return "http://127.0.0.1:" + _port + "/media/" + relative;
    }

    /**
     * The source of an issue: its first part at the top level, the other parts under "resources"
     * (MULTI_PART), and a hash computed from the parts' bytes.
     */
    JsonObject source(JsonObject d, JsonObject i, String kind) {
        List<JsonObject> parts = new ArrayList<>();
        if (i.has("parts")) {
            i.getAsJsonArray("parts").forEach(p -> parts.add(p.getAsJsonObject()));
        }
        if (parts.isEmpty()) {
            throw new Failure(NO_SOURCE_FOUND, "issue " + str(i, "id") + " has no source");
        }
        boolean multi = "MULTI_PART".equalsIgnoreCase(kind);
        MessageDigest digest = sha1();
        digest.update((str(i, "id") + ":" + str(i, "version")).getBytes(StandardCharsets.UTF_8));
        List<JsonObject> described = new ArrayList<>();
        for (JsonObject p : parts) {
            Path file = _dataDir.resolve("media").resolve(str(p, "file")).normalize();
            long size;
            try {
                byte[] bytes = Files.readAllBytes(file);
                digest.update(bytes);
                size = bytes.length;
            } catch (IOException e) {
                throw new Failure(NO_SOURCE_FOUND, "can't read " + file);
            }
            described.add(obj("source", mediaUrl(str(p, "file")), "resource", str(p, "resource"), "size", size));
        }
        JsonObject out = described.get(0).deepCopy();
        out.addProperty("id", str(i, "id") + "-source");
        out.addProperty("hash", hex(digest.digest()));
        out.addProperty("applicationId", str(app(), "id"));
        out.addProperty("kind", multi ? "MULTI_PART" : "DEFAULT");
        out.addProperty("type", "CONTENT");
        out.addProperty("format", i.has("format") ? str(i, "format") : "AVEMAG");
        out.addProperty("screenSize", str(d, "screenSize"));
        out.addProperty("screenDensity", str(d, "screenDensity"));
        out.addProperty("version", (int) lng(i, "version", 1));
        if (multi) {
            out.add("resources", toJsonArray(described.subList(1, described.size())));
        }
        return out;
    }

    /** Login by the credentials in the payload (when any), then the issue with its source. */
    JsonElement issueAndSource(Account a, JsonObject d, JsonObject i) {
        Account account = str(d, "email").isEmpty() ? a : findAccount(d, true);
        JsonObject out = issueOut(i, account);
        if (account.purchasedIssues.contains(str(i, "id")) || isFree(i)) {
            JsonObject src = source(d, i, "MULTI_PART");
            out.add("source", src);
            out.add("sources", toJsonArray(List.of(src)));
        }
        return obj("issue", out);
    }

    JsonObject latestOfTitle(String titleId) {
        title(titleId);
        return issuesOfTitle(titleId).stream().filter(i -> lng(i, "publicationDate", 0) <= now()).findFirst()
                .orElseThrow(() -> new Failure(ISSUE_NOT_FOUND, "title " + titleId + " has no issue"));
    }

    JsonElement sourceByZaveId(Account a, JsonObject d) {
        JsonObject i = ownedIssue(a, str(d, "issueId"));
        String zaveId = str(d, "zaveId");
        if (!zaveId.isEmpty() && !zaveId.equals(str(i, "zaveId"))) {
            throw new Failure(NO_SOURCE_FOUND, "no source " + zaveId + " for issue " + str(i, "id"));
        }
        return source(d, i, "MULTI_PART");
    }

    JsonObject categoryOut(JsonObject c) {
        JsonObject out = c.deepCopy();
        int issues = strings(c.get("issueIds")).size(), titles = strings(c.get("titleIds")).size();
        int subs = strings(c.get("subcategoryIds")).size();
        out.addProperty("itemsCount", issues + titles + subs);
        out.addProperty("subcategoriesCount", subs);
        out.addProperty("typeOfItems", issues > 0 ? "issue" : titles > 0 ? "title" : "category");
        return out;
    }

    List<JsonObject> categoriesOut(List<JsonObject> categories) {
        List<JsonObject> out = new ArrayList<>();
        categories.forEach(c -> out.add(categoryOut(c)));
        return out;
    }

    JsonElement categoryGet(JsonObject d) {
        if (d.has("categoriesIds")) {
            List<JsonObject> found = new ArrayList<>();
            List<String> ids = d.get("categoriesIds").isJsonArray() ? strings(d.get("categoriesIds")) : splitIds(str(d, "categoriesIds"));
            for (String id : ids) {
                found.add(categoryOut(find("categories", id, BAD_PARAMETER)));
            }
            return obj("categories", wrapAll("category", found));
        }
        return obj("category", categoryOut(find("categories", str(d, "categoryId"), BAD_PARAMETER)));
    }

    JsonElement categoryContent(Account a, JsonObject d) {
        JsonObject c = find("categories", str(d, "categoryId"), BAD_PARAMETER);
        List<JsonObject> issues = new ArrayList<>();
        byIds(strings(c.get("issueIds"))).stream().filter(i -> passesFilter(i, d) && passesFields(i, d)).forEach(issues::add);
        List<JsonObject> titles = new ArrayList<>();
        strings(c.get("titleIds")).forEach(id -> titles.add(titleOut(title(id), a)));
        JsonObject content = new JsonObject();
        content.add("issues", wrapAll("issue", issuesOut(page(issues, d), a)));
        content.add("titles", wrapAll("title", page(titles, d)));
        if (!d.has("getCategories") || bool(d, "getCategories")) {
            List<JsonObject> subs = new ArrayList<>();
            strings(c.get("subcategoryIds")).forEach(id -> subs.add(categoryOut(find("categories", id, BAD_PARAMETER))));
            content.add("categories", wrapAll("category", subs));
        }
        JsonObject answer = obj("content", content);
        answer.addProperty("moreToLoad", more(issues, d) || more(titles, d));
        return answer;
    }

    JsonElement navigationMenu() {
        List<JsonObject> out = new ArrayList<>();
        for (String id : strings(_catalogue.get("navigationMenu"))) {
            out.add(categoryOut(find("categories", id, BAD_PARAMETER)));
        }
        return obj("categories", wrapAll("category", out));
    }

    /** Every token must occur (ignoring case) in the name or description of the entity. */
    JsonElement search(Account a, JsonObject d) {
        List<String> tokens = splitIds(str(d, "tokens"));
        List<String> entities = strings(d.get("entities"));
        JsonObject out = new JsonObject();
        if (entities.isEmpty() || entities.contains("issue")) {
            out.add("issues", wrapAll("issue", issuesOut(matching(list("issues"), tokens), a)));
        }
        if (entities.isEmpty() || entities.contains("title")) {
            List<JsonObject> titles = new ArrayList<>();
            matching(list("titles"), tokens).forEach(t -> titles.add(titleOut(t, a)));
            out.add("titles", wrapAll("title", titles));
        }
        if (entities.isEmpty() || entities.contains("category")) {
            out.add("categories", wrapAll("category", categoriesOut(matching(list("categories"), tokens))));
        }
        return out;
    }

    static List<JsonObject> matching(List<JsonObject> items, List<String> tokens) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : items) {
            String text = (str(item, "name") + " " + str(item, "description")).toLowerCase(Locale.ROOT);
            if (!tokens.isEmpty() && tokens.stream().allMatch(t -> text.contains(t.toLowerCase(Locale.ROOT)))) {
                out.add(item);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Featured items, store model

    /** Entries of the key in the asked locale (or its language), else in the catalogue's default locale. */
    JsonElement featuredItems(JsonObject d) {
        JsonObject byKey = _catalogue.has("featuredItems") ? _catalogue.getAsJsonObject("featuredItems") : new JsonObject();
        JsonObject byLocale = byKey.has(str(d, "key")) ? byKey.getAsJsonObject(str(d, "key")) : new JsonObject();
        JsonArray entries = new JsonArray();
        JsonElement found = localized(byLocale, str(d, "forcedLocale"));
        if (found != null) {
            entries = found.getAsJsonArray();
        }
        return obj("entries", entries);
    }

    JsonElement localized(JsonObject byLocale, String locale) {
        String lang = locale.split("[_-]")[0];
        for (String wanted : new String[] {locale, lang, str(app(), "defaultLocale")}) {
            for (Map.Entry<String, JsonElement> e : byLocale.entrySet()) {
                if (!wanted.isEmpty() && e.getKey().equalsIgnoreCase(wanted)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    /** The model of the key in the locale; each element's "data" goes out as Base64 of its JSON. */
    JsonElement storeModel(Request r) {
        JsonObject models = _catalogue.has("storeModels") ? _catalogue.getAsJsonObject("storeModels") : new JsonObject();
        if (!models.has(str(r.data, "key"))) {
            throw new Failure(BAD_PARAMETER, "no store model " + str(r.data, "key"));
        }
        JsonElement model = localized(models.getAsJsonObject(str(r.data, "key")), str(r.data, "locale"));
        if (model == null) {
            throw new Failure(BAD_PARAMETER, "no store model " + str(r.data, "key") + " for " + str(r.data, "locale"));
        }
        JsonObject out = model.getAsJsonObject().deepCopy();
        if (out.has("elements")) {
            for (JsonElement e : out.getAsJsonArray("elements")) {
                JsonObject element = e.getAsJsonObject();
                if (element.has("data") && !element.get("data").isJsonPrimitive()) {
                    element.addProperty("data", Base64.getEncoder().encodeToString(_gson.toJson(element.get("data")).getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
        return out;
    }

    /** The locales of a store model key, as a JSON array (ConnectionHelper reads it as "issues"). */
    JsonElement storeModelLocales(JsonObject d) {
        JsonObject models = _catalogue.has("storeModels") ? _catalogue.getAsJsonObject("storeModels") : new JsonObject();
        JsonArray out = new JsonArray();
        if (models.has(str(d, "key"))) {
            models.getAsJsonObject(str(d, "key")).keySet().forEach(out::add);
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // Purchases, subscriptions, products, vouchers (no payment service: nothing is ever paid)

    JsonElement subscribe(JsonObject d) {
        title(str(d, "titleId"));
        JsonObject product = find("products", str(d, "productId"), NO_PRODUCT_FOUND);
        throw new Failure(ISSUE_NOT_ACQUIRED, "subscription " + str(product, "sku") + " not paid: no payment service on this server");
    }

    /** Nothing was ever paid here, so a restore finds no transaction to give back. */
    JsonElement restore(JsonObject d) {
        JsonObject out = obj("issues", new JsonArray(), "subscriptions", new JsonArray());
        out.addProperty("receiptAccepted", false);
        return out;
    }

    static boolean isSubscription(JsonObject p) {
        return "SUBSCRIPTION_PRODUCT".equals(str(p, "type"));
    }

    /** The account's subscription products, those covering the title when one is given. */
    List<JsonObject> subscribed(Account a, JsonObject title) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : list("products")) {
            if (a.subscriptions.contains(str(p, "id")) && (title == null || strings(p.get("titleIds")).contains(str(title, "id")))) {
                out.add(p);
            }
        }
        return out;
    }

    JsonElement products(JsonObject d) {
        List<String> skus = strings(d.get("productSkus"));
        List<String> types = strings(d.get("productTypes"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : list("products")) {
            if ((skus.isEmpty() || skus.contains(str(p, "sku"))) && (types.isEmpty() || types.contains(str(p, "type")))) {
                out.add(p);
            }
        }
        return obj("products", wrapAll("product", out));
    }

    /**
     * A voucher grants its issues (data may narrow them to {"issueIds":[...]}) and its subscription
     * products, once per account.
     */
    JsonElement redeem(Account a, JsonObject d) {
        String code = str(d, "code").trim();
        JsonObject voucher = list("vouchers").stream().filter(v -> str(v, "code").equalsIgnoreCase(code)).findFirst()
                .orElseThrow(() -> new Failure(BAD_VOUCHER_CODE, "unknown voucher"));
        if (a.usedVouchers.contains(code.toLowerCase(Locale.ROOT)) || lng(voucher, "expires", Long.MAX_VALUE) < now()) {
            throw new Failure(VOUCHER_ALREADY_USED, "voucher used or expired");
        }
        List<String> granted = strings(voucher.get("issueIds"));
        if (!str(d, "data").isEmpty()) {
            JsonObject chosen = JsonParser.parseString(new String(Base64.getDecoder().decode(str(d, "data")), StandardCharsets.UTF_8)).getAsJsonObject();
            // null issueIds (useVouncherCode without issues) narrow nothing
            if (chosen.has("issueIds") && chosen.get("issueIds").isJsonArray()) {
                granted.retainAll(strings(chosen.get("issueIds")));
            }
        }
        a.usedVouchers.add(code.toLowerCase(Locale.ROOT));
        a.purchasedIssues.addAll(granted);
        a.libraryIssues.addAll(granted);
        a.subscriptions.addAll(strings(voucher.get("productIds")));
        return obj("issueIds", toArray(granted), "productIds", toArray(strings(voucher.get("productIds"))));
    }

    // ---------------------------------------------------------------------------------------
    // Small helpers

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    String newToken() {
        byte[] bytes = new byte[16];
        _random.nextBytes(bytes);
        return hex(bytes);
    }

    static MessageDigest sha1() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hash(String password) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String text(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) ? text(o.get(key)) : "";
    }

    static long lng(JsonObject o, String key, long defaultValue) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? (long) Double.parseDouble(o.get(key).getAsString()) : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    static boolean bool(JsonObject o, String key) {
        String v = str(o, key);
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** A JSON array of strings, or a JSON text of one, as a list; a plain string is split on ';'. */
    static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            if (s.startsWith("[")) {
                e = JsonParser.parseString(s);
            } else {
                return splitIds(s);
            }
        }
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(text(item));
            }
        }
        return out;
    }

    static JsonArray toArray(Iterable<String> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    static JsonArray toJsonArray(List<JsonObject> values) {
        JsonArray out = new JsonArray();
        values.forEach(out::add);
        return out;
    }

    /** [{wrapper: item}, ...], the list form ConnectionHelper unwraps. */
    static JsonArray wrapAll(String wrapper, List<JsonObject> items) {
        JsonArray out = new JsonArray();
        for (JsonObject item : items) {
            JsonObject w = new JsonObject();
            w.add(wrapper, item);
            out.add(w);
        }
        return out;
    }

    /** A JSON object of key/value pairs. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < pairs.length; k += 2) {
            Object v = pairs[k + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString());
            o.add((String) pairs[k], e);
        }
        return o;
    }
}
