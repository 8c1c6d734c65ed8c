/*
 * Stand-in for the EOS backend, which can't be had here. It answers the calls the app makes
 * (see API.md), keeps all state in memory and is seeded from seed.json beside this class.
 *
 * Paths: the API lives under /api/v1.0/ (so api.baseUrl is baseUrl()). Other paths:
 *  - GET  /activate/{token}   opens the activation link printed on register (activationLink()).
 *  - GET  /reset/{token}      opens the reset link printed on password reset; sets and shows a
 *                             temporary password.
 *  - GET  /status.json        the status document {date_reached, ios_link, android_link}
 *                             (also answered at any path ending in "-check-prod.json").
 *  - POST /m/credit_card      the card form (assets/PaymentMethodDetailFirstForm.html posts here,
 *                             application/x-www-form-urlencoded). Fields: account_token,
 *                             user_token, locale, card_number, exp_month (1-12), exp_year (yy or
 *                             yyyy), cvv, holder; an optional "cancel" field gives CANCELLED. The
 *                             answer is an HTML page whose element of class "response" holds
 *                             {"type":"ok"} or {"type":"error","cause":C} (C = INVALID_INFO,
 *                             EXPIRED, NOT_SUPPORTED or CANCELLED), then it navigates to
 *                             eos://credit_card. The new card replaces the account's card.
 *  - POST /mixpanel/track, /mixpanel/engage   analytics sink: keeps each post's "data" field as
 *                             the library encodes it (analyticsData()) and answers 1.
 *  - GET  /mixpanel/decide    answers that there is nothing to show or change.
 *  - GET  /img/{name}.png     small generated PNGs (news images); GET /pages/{name}: plain pages.
 * Every reply carries X-SERVER-NOW (yyyy-MM-dd'T'HH:mm:ssZ, UTC). API calls need
 * X-EOS-CLIENT-TOKEN = the seed's client_token; account calls need X-EOS-USER-TOKEN, and an
 * unknown or dropped one gets 401 authenticationFailed with WWW-Authenticate. Inactive accounts
 * may log in (the app itself reports "not activated" from the account's active flag); their
 * other calls, except the account itself, get 403 ACCOUNT_NOT_ACTIVATED.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class EosStubServer {

    private static final String API = "/api/v1.0/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();
    private static final String[] NOTIF_TYPES = {"PARKING_CREATE", "PARKING_EXTENDED", "TIME_TO_END",
            "PARKING_CLOSED", "PARKING_INTERRUPTED", "OFFENSE_PAYED"};
    private static final String[] CHANNELS = {"SMS", "EMAIL", "APPLE_PUSH"};

    // ---- state ----
    static class Account {
        String token, username, password, name, email, country, language, parkingMode = "VALUE";
        String activation, defaultVehicle;
        boolean active;
        List<Vehicle> vehicles = new ArrayList<Vehicle>();
        List<Card> cards = new ArrayList<Card>();
        JsonObject billing;
        Map<String, Boolean> notif = new HashMap<String, Boolean>();
    }
    /** Vehicle, Card and Offence fields carry the JSON names, so Gson reads the seed into them and writes them out. */
    static class Vehicle { String token, number, comment, type; int ranking; boolean is_favorite, automatic_debit_authorized; }
    static class Card { String token, account_token, card_token, exp_date, number, type; }
    static class Session {
        String token, account, position, plateType, plateId, currency;
        long start, end, charged; double cost; Long ended; JsonElement coords;
    }
    static class Payment { String token, account, currency, what; double amount; long time; Card card; }
    static class Offence {
        String token, context, reference, status, plate, expirationDate, locale;
        double infractionAmount, paidAmount, unpaidAmount;
    }

    private final JsonObject seed;
    private final String clientToken;
    private final Map<String, JsonObject> contexts = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> positions = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> rules = new HashMap<String, JsonObject>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> userTokens = new HashMap<String, String>();
    private final Map<String, String> resetTokens = new HashMap<String, String>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final List<Payment> payments = new ArrayList<Payment>();
    private final List<Offence> offences = new ArrayList<Offence>();
    private final Map<String, String> devices = new HashMap<String, String>();
    private final String lastModified;
    private String dateReached;
    private int notModifiedAnswers;
    private final Map<String, List<String>> analytics = new HashMap<String, List<String>>();

    private HttpServer http;
    private ExecutorService pool;

    // ---- lifecycle and hooks ----
    public static EosStubServer start(int port) {
        EosStubServer s = new EosStubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        s.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "eos-stub");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.pool);
        final EosStubServer self = s;
        s.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { self.handle(ex); }
        });
        s.http.start();
        return s;
    }

    public static void main(String[] args) {
        EosStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Forgets every user session token, so the next account call gets 401. */
    public synchronized void dropSessions() { userTokens.clear(); }

    /** null: date_reached is null. Otherwise an ISO date or yyyy-MM-dd: date_reached is true once it has passed. */
    public synchronized void setDateReached(String dateOrNull) { dateReached = dateOrNull; }

    /** The activation link printed when the user registered (null if none). */
    public synchronized String activationLink(String username) {
        Account a = byName(username);
        return a == null || a.activation == null ? null : baseUrl() + "activate/" + a.activation;
    }

    /** The username of the account a push registration id was sent for (null if none). */
    public synchronized String deviceOwner(String registrationId) {
        Account a = accounts.get(devices.get(registrationId));
        return a == null ? null : a.username;
    }

    /** How many geo searches were answered 304 Not Modified. */
    public synchronized int notModifiedAnswers() { return notModifiedAnswers; }

    /** The "data" fields posted to /mixpanel/{endpoint} ("track" or "engage"), oldest first. */
    public synchronized List<String> analyticsData(String endpoint) {
        List<String> data = analytics.get(endpoint);
        return data == null ? new ArrayList<String>() : new ArrayList<String>(data);
    }

    // ---- seed ----
    private EosStubServer() {
        InputStream in = EosStubServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json not found beside EosStubServer");
        seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        clientToken = str(seed, "client_token");
        lastModified = httpDate(System.currentTimeMillis());
        for (JsonElement ce : seed.getAsJsonArray("contexts")) {
            JsonObject c = ce.getAsJsonObject().deepCopy();
            JsonArray zones = (JsonArray) c.remove("zones");
            contexts.put(str(c, "token"), c);
            for (JsonElement ze : zones) {
                JsonObject z = ze.getAsJsonObject().deepCopy();
                JsonArray points = (JsonArray) z.remove("points");
                rules.put(str(z, "token"), (JsonObject) z.remove("rule"));
                z.addProperty("type", "ZONE_POSITION");
                z.add("parent_token", JsonNull.INSTANCE);
                z.addProperty("has_children", points.size() > 0);
                z.addProperty("context_token", str(c, "token"));
                z.addProperty("has_geodata", z.has("geoInfo"));
                positions.put(str(z, "token"), z);
                for (JsonElement pe : points) {
                    JsonObject p = pe.getAsJsonObject();
                    double lat = p.get("lat").getAsDouble(), lng = p.get("lng").getAsDouble();
                    JsonObject o = obj("token", str(p, "token"), "type", "POINT_POSITION",
                            "parent_token", str(z, "token"), "has_children", false,
                            "description", str(p, "description"), "context_token", str(c, "token"),
                            "parking_allowed", z.get("parking_allowed").getAsBoolean(), "code", str(p, "code"),
                            "coordinate", obj("latitude", lat, "longitude", lng, "lat", lat, "lng", lng));
                    positions.put(str(o, "token"), o);
                }
            }
        }
        for (JsonElement oe : seed.getAsJsonArray("offences")) {
            Offence f = GSON.fromJson(oe, Offence.class);
            f.token = "off-" + f.reference;
            f.unpaidAmount = "ACTIVE".equals(f.status) ? round(f.infractionAmount - f.paidAmount) : 0;
            offences.add(f);
        }
        for (JsonElement ae : seed.getAsJsonArray("accounts")) {
            Account a = GSON.fromJson(ae, Account.class);
            a.email = a.username;
            if (!a.vehicles.isEmpty()) a.defaultVehicle = a.vehicles.get(0).token;
            for (Card c : a.cards) c.account_token = a.token;
            accounts.put(a.token, a);
        }
    }

    // ---- HTTP plumbing ----
    static class ApiError extends RuntimeException {
        final int code; final String type; final String display;
        ApiError(int code, String type, String message, String display) {
            super(message);
            this.code = code; this.type = type; this.display = display;
        }
    }

    private static ApiError err(int code, String type, String message) { return new ApiError(code, type, message, null); }

    /** An error whose meta.display_message the app shows as is. */
    private static ApiError shown(int code, String type, String message) { return new ApiError(code, type, message, message); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Object answer;
            synchronized (this) { answer = route(ex); }
            if (answer instanceof byte[]) return; // already sent
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
        } catch (ApiError e) {
            JsonObject body = obj("type", e.type, "message", e.getMessage());
            if (e.display != null) body.add("meta", obj("display_message", e.display));
            if (e.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Token realm=\"eos\"");
            send(ex, e.code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject body = obj("type", "serverError", "message", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("X-SERVER-NOW", iso(System.currentTimeMillis()));
        if (type != null) h.set("Content-Type", type);
        if (code == 304 || body == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
        ex.close();
        return new byte[0];
    }

    private static byte[] html(HttpExchange ex, int code, String title, String bodyHtml) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + bodyHtml + "</body></html>";
        return send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Object route(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        if (!path.startsWith(API)) return routeOther(ex, m, path);
        if (!clientToken.equals(ex.getRequestHeaders().getFirst("X-EOS-CLIENT-TOKEN")))
            throw err(403, "invalidClientToken", "Missing or unknown X-EOS-CLIENT-TOKEN");
        String[] p = path.substring(API.length()).replaceAll("/+$", "").split("/", -1);
        String k = m + " " + String.join("/", p);
        if (at(k, "POST auth/accounts")) return login(body(ex));
        if (at(k, "POST accounts")) return register(body(ex));
        if (at(k, "POST accounts/reset/*")) return resetPassword(p[2]);
        if (at(k, "GET accounts/*")) return accountJson(owner(ex, p[1]));
        if (at(k, "PUT accounts/*")) return updateAccount(owner(ex, p[1]), body(ex));
        if (at(k, "POST accounts/*/change_password")) return changePassword(owner(ex, p[1]), body(ex));
        if (at(k, "GET accounts/*/billing")) return billing(mine(ex, p[1]));
        if (at(k, "POST accounts/*/billing")) return saveBilling(mine(ex, p[1]), body(ex));
        if (at(k, "GET accounts/*/vehicles")) return vehiclesJson(mine(ex, p[1]));
        if (at(k, "POST accounts/*/vehicles")) return addVehicle(mine(ex, p[1]), body(ex));
        if (at(k, "PUT accounts/*/vehicles/*")) return updateVehicle(mine(ex, p[1]), p[3], body(ex));
        if (at(k, "DELETE accounts/*/vehicles/*")) return deleteVehicle(mine(ex, p[1]), p[3]);
        if (at(k, "GET accounts/*/payments")) return paymentsJson(mine(ex, p[1]), first(q, "date_from"));
        if (at(k, "GET paymentmethods/*")) return cardsJson(mine(ex, p[1]));
        if (at(k, "DELETE paymentmethods/remove/*")) return removeCard(active(user(ex)), p[2]);
        if (at(k, "GET paymentmethods/payments/*/invoice")) return invoice(ex, active(user(ex)), p[2]);
        if (at(k, "POST notifications/gcns/*/*")) {
            devices.put(p[2], owner(ex, p[3]).token);
            return new JsonObject();
        }
        if (at(k, "GET notifications/*")) return notificationsJson(mine(ex, p[1]));
        if (at(k, "POST notifications/*")) return saveNotifications(mine(ex, p[1]), json(ex));
        if (at(k, "GET centers/services")) {
            JsonArray arr = new JsonArray();
            for (JsonObject c : contexts.values()) arr.add(c);
            return obj("offset", 0, "total_count", arr.size(), "page_size", arr.size(), "result", arr);
        }
        if (at(k, "GET geo/search")) return geoSearch(ex, q);
        if (at(k, "GET parking/sessions")) return sessionsJson(owner(ex, first(q, "account")), first(q, "session_state"));
        if (at(k, "POST parking/sessions")) return startSession(active(user(ex)), body(ex));
        if (at(k, "POST parking/sessions/*")) return extendSession(active(user(ex)), p[2], body(ex));
        if (at(k, "POST parking/sessions/*/end")) return endSession(active(user(ex)), p[2]);
        if (at(k, "POST parking/fares/table")) return faresTable(active(user(ex)), body(ex));
        if (at(k, "POST parking/fares")) return realDuration(active(user(ex)), body(ex));
        if (at(k, "GET offenses/context/*/ref/*")) return offenceJson(p[2], p[4]);
        if (at(k, "POST offenses/pay")) return payOffence(active(user(ex)), body(ex));
        if (at(k, "GET news/channels")) return channelsJson(locale(first(q, "locale")));
        if (at(k, "GET news/news/*")) return articlesJson(p[2], locale(first(q, "locale")));
        throw err(404, "notFound", "No such endpoint: " + m + " " + path);
    }

    /** Whether "METHOD a/b/c" matches a pattern where * stands for one path segment. */
    private static boolean at(String key, String pattern) { return key.matches(pattern.replace("*", "[^/]*")); }

    private Object routeOther(HttpExchange ex, String m, String path) throws IOException {
        if (path.equals("/m/credit_card") && m.equals("POST")) return cardForm(ex);
        if (m.equals("POST") && (path.equals("/mixpanel/track") || path.equals("/mixpanel/engage"))) {
            String endpoint = path.substring("/mixpanel/".length());
            // Each post is stored and answered 1 whatever its data field holds, even when that
            // field is empty or missing; Mixpanel's track and engage endpoints answer 0 when they
            // cannot accept the data.
            analytics.computeIfAbsent(endpoint, e -> new ArrayList<String>()).add(nz(first(query(text(ex)), "data")));
            return send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
        }
        // The decide answer is fixed: every list is empty and the query is ignored, whereas
        // Mixpanel's decide endpoint returns the notifications, surveys, variants and event
        // bindings set up for the project and user.
        if (m.equals("GET") && path.equals("/mixpanel/decide"))
            return obj("notifications", new JsonArray(), "surveys", new JsonArray(), "variants", new JsonArray(),
                    "event_bindings", new JsonArray());
        if (m.equals("GET") && (path.equals("/status.json") || path.endsWith("-check-prod.json"))) {
            JsonElement reached = JsonNull.INSTANCE;
            if (dateReached != null) {
                Long d = parseDate(dateReached);
                reached = new JsonPrimitive(d == null || d <= System.currentTimeMillis());
            }
            JsonObject st = seed.getAsJsonObject("status");
            return obj("date_reached", reached, "ios_link", absolute(str(st, "ios_link")), "android_link", absolute(str(st, "android_link")));
        }
        if (m.equals("GET") && path.startsWith("/activate/")) {
            Account a = null;
            for (Account x : accounts.values()) if (path.substring(10).equals(x.activation)) a = x;
            if (a == null) return html(ex, 404, "Activation", "<h1>Unknown activation link</h1>");
            a.active = true;
            return html(ex, 200, "Activation", "<h1>Account " + esc(a.username) + " is active</h1>");
        }
        if (m.equals("GET") && path.startsWith("/reset/")) {
            Account a = accounts.get(resetTokens.remove(path.substring(7)));
            if (a == null) return html(ex, 404, "Password reset", "<h1>Unknown or used reset link</h1>");
            a.password = randomToken().substring(0, 10);
            System.out.println("[eos-stub] new password for " + a.username + ": " + a.password);
            return html(ex, 200, "Password reset", "<h1>New password</h1><p id=\"password\">" + esc(a.password) + "</p>");
        }
        if (m.equals("GET") && path.startsWith("/img/") && path.endsWith(".png")) {
            int big = path.contains("small") ? 16 : 64;
            return send(ex, 200, "image/png", png(big, big, path.hashCode() & 0xFFFFFF));
        }
        if (m.equals("GET") && path.startsWith("/pages/"))
            return html(ex, 200, path.substring(7), "<h1>" + esc(path.substring(7)) + "</h1><p>Stand-in page.</p>");
        return html(ex, 404, "Not found", "<h1>Not found</h1>");
    }

    // ---- auth ----
    private Account user(HttpExchange ex) {
        String t = ex.getRequestHeaders().getFirst("X-EOS-USER-TOKEN");
        if (t != null && t.contains("%")) t = decode(t);
        Account a = t == null ? null : accounts.get(userTokens.get(t));
        if (a == null) throw err(401, "authenticationFailed", "Unknown or expired user session token");
        return a;
    }

    private Account owner(HttpExchange ex, String accountToken) {
        Account a = user(ex);
        if (!a.token.equals(accountToken)) throw err(403, "forbidden", "The account token does not match the session");
        return a;
    }

    private Account mine(HttpExchange ex, String accountToken) { return active(owner(ex, accountToken)); }

    private static Account active(Account a) {
        if (!a.active) throw shown(403, "ACCOUNT_NOT_ACTIVATED", "The account is not activated yet");
        return a;
    }

    private Account byName(String name) {
        if (name == null) return null;
        for (Account a : accounts.values())
            if (name.equalsIgnoreCase(a.username) || name.equalsIgnoreCase(a.email)) return a;
        return null;
    }

    private JsonObject login(JsonObject b) {
        Account a = byName(str(b, "username"));
        if (a == null || !a.password.equals(str(b, "password")))
            throw err(401, "authenticationFailed", "Wrong username or password");
        String t = randomToken();
        userTokens.put(t, a.token);
        return obj("account_token", a.token, "client_token", clientToken, "user_session_token", t);
    }

    private JsonObject register(JsonObject b) {
        String email = str(b, "email") != null ? str(b, "email") : str(b, "username");
        String pw = str(b, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw shown(400, "invalidEmail", "The email address is not valid");
        if (pw == null || pw.length() < 1) throw shown(400, "invalidNewPassword", "The password is missing");
        if (byName(email) != null) throw err(400, "emailInUse", "The email is already registered");
        Account a = new Account();
        a.token = randomToken();
        a.username = a.email = email;
        a.password = pw;
        a.name = str(b, "name") != null ? str(b, "name") : "";
        a.country = up(str(b, "country"), "PT");
        a.language = language(str(b, "language"), "en");
        a.activation = randomToken();
        accounts.put(a.token, a);
        System.out.println("[eos-stub] activation link for " + email + ": " + baseUrl() + "activate/" + a.activation);
        return accountJson(a);
    }

    private JsonObject resetPassword(String username) {
        Account a = byName(username);
        if (a == null) throw err(404, "accNotFound", "No account for " + username);
        String t = randomToken();
        resetTokens.put(t, a.token);
        System.out.println("[eos-stub] password reset link for " + a.username + ": " + baseUrl() + "reset/" + t);
        return new JsonObject();
    }

    private JsonObject changePassword(Account a, JsonObject b) {
        if (!a.password.equals(str(b, "currentPassword"))) throw err(400, "invalidPassword", "The current password is wrong");
        String np = str(b, "newPassword");
        if (np == null || np.isEmpty()) throw shown(400, "invalidNewPassword", "The new password is missing");
        a.password = np;
        return new JsonObject();
    }

    // ---- account ----
    private JsonObject accountJson(Account a) {
        Vehicle d = vehicle(a, a.defaultVehicle);
        JsonObject billing = a.billing;
        String fiscal = billing != null && billing.get("fiscal_id").isJsonObject()
                ? str(billing.getAsJsonObject("fiscal_id"), "fiscal_id") : null;
        return obj("token", a.token, "username", a.username, "name", a.name, "email", a.email,
                "country", a.country, "language", a.language, "type", "PERSONAL", "active", a.active,
                "fiscalId", fiscal, "parkingMode", a.parkingMode,
                "activeBillingAccount", obj("token", a.token + "-billing", "billingType", "CARD", "currencyUnit", "EUR"),
                "vehicles", vehiclesJson(a), "defaultVehicle", d == null ? null : vehicleJson(d));
    }

    private JsonObject updateAccount(Account a, JsonObject b) {
        String email = str(b, "email");
        if (email != null && !email.equalsIgnoreCase(a.email)) {
            Account other = byName(email);
            if (other != null && other != a) throw err(400, "emailInUse", "The email is already registered");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw shown(400, "invalidEmail", "The email address is not valid");
            a.email = email;
        }
        if (str(b, "name") != null) a.name = str(b, "name");
        a.country = up(str(b, "country"), a.country);
        a.language = language(str(b, "language"), a.language);
        if ("VALUE".equalsIgnoreCase(str(b, "parkingMode")) || "START_STOP".equalsIgnoreCase(str(b, "parkingMode")))
            a.parkingMode = str(b, "parkingMode").toUpperCase(Locale.ROOT);
        if (b.has("defaultVehicle")) {
            JsonElement dv = b.get("defaultVehicle");
            Vehicle v = null;
            if (dv.isJsonObject()) {
                v = vehicle(a, str(dv.getAsJsonObject(), "token"));
                if (v == null) v = vehicleByNumber(a, str(dv.getAsJsonObject(), "number"));
            }
            a.defaultVehicle = v == null ? null : v.token;
        }
        return accountJson(a);
    }

    private static String language(String l, String fallback) {
        if (l == null) return fallback;
        l = l.toLowerCase(Locale.ROOT);
        return l.equals("pt") || l.equals("es") || l.equals("en") ? l : fallback;
    }

    // ---- billing ----
    private JsonObject billing(Account a) {
        if (a.billing != null) return a.billing;
        return obj("token", a.token + "-billing", "account", a.token, "address", "", "city", "", "country", a.country,
                "county", "", "fiscal_id", null, "name", a.name, "vat_country", a.country, "zip", "", "type", "GENERIC");
    }

    private JsonObject saveBilling(Account a, JsonObject b) {
        String vat = up(str(b, "vat_country"), a.country);
        String fid = sub(b, "fiscal_id") != null ? str(sub(b, "fiscal_id"), "fiscal_id") : str(b, "fiscal_id");
        fid = fid == null ? "" : fid.toUpperCase(Locale.ROOT).replaceAll("[\\s.\\-]", "");
        if (fid.startsWith(vat) && vat.length() == 2 && fid.length() > 2 && !validFiscalId(vat, fid)) fid = fid.substring(2);
        if (!fid.isEmpty() && !validFiscalId(vat, fid))
            throw err(400, "invalid_fiscal_id", "The fiscal id " + fid + " is not valid for " + vat);
        a.billing = obj("token", a.token + "-billing", "account", a.token, "address", nz(str(b, "address")),
                "city", nz(str(b, "city")), "country", up(str(b, "country"), a.country),
                "county", nz(str(b, "county")), "fiscal_id", fid.isEmpty() ? null : obj("type", "GENERIC", "fiscal_id", fid),
                "name", nz(str(b, "name")), "vat_country", vat, "zip", nz(str(b, "zip")), "type", "GENERIC");
        return a.billing;
    }

    static boolean validFiscalId(String country, String id) {
        if (country.equals("PT")) {
            if (!id.matches("[0-9]{9}")) return false;
            int sum = 0;
            for (int i = 0; i < 8; i++) sum += (id.charAt(i) - '0') * (9 - i);
            int check = 11 - sum % 11;
            return (check >= 10 ? 0 : check) == id.charAt(8) - '0';
        }
        if (country.equals("ES")) {
            String letters = "TRWAGMYFPDXBNJZSQVHLCKE";
            if (id.matches("[XYZ][0-9]{7}[A-Z]")) id = "XYZ".indexOf(id.charAt(0)) + id.substring(1);
            if (id.matches("[0-9]{8}[A-Z]")) return letters.charAt(Integer.parseInt(id.substring(0, 8)) % 23) == id.charAt(8);
            return id.matches("[ABCDEFGHJNPQRSUVW][0-9]{7}[0-9A-J]");
        }
        return id.matches("[A-Z0-9]{4,20}");
    }

    // ---- vehicles ----
    private static Vehicle vehicle(Account a, String token) {
        for (Vehicle v : a.vehicles) if (v.token.equals(token)) return v;
        return null;
    }

    private static Vehicle vehicleByNumber(Account a, String number) {
        for (Vehicle v : a.vehicles) if (number != null && plateKey(v.number).equals(plateKey(number))) return v;
        return null;
    }

    private static String plateKey(String n) { return n.toUpperCase(Locale.ROOT).replaceAll("[\\s\\-.]", ""); }

    private static JsonObject vehicleJson(Vehicle v) {
        return GSON.toJsonTree(v).getAsJsonObject();
    }

    private JsonArray vehiclesJson(Account a) {
        JsonArray arr = new JsonArray();
        for (Vehicle v : a.vehicles) arr.add(vehicleJson(v));
        return arr;
    }

    private JsonObject addVehicle(Account a, JsonObject b) {
        String number = str(b, "number");
        String type = up(str(b, "type"), "GENERIC");
        JsonObject formats = seed.getAsJsonObject("plate_formats");
        String re = formats.has(type) ? str(formats, type) : str(formats, "GENERIC");
        if (number == null || number.trim().isEmpty()) throw err(400, "invalid_plate", "Please enter the plate number.");
        if (!plateKey(number.trim()).matches(re))
            throw err(400, "invalid_plate", "The plate " + number.trim() + " is not a valid " + type + " plate.");
        if (vehicleByNumber(a, number) != null)
            throw err(400, "invalid_plate", "The plate " + number.trim() + " is already registered on this account.");
        Vehicle v = new Vehicle();
        v.token = randomToken();
        v.number = number.trim().toUpperCase(Locale.ROOT);
        v.type = type;
        v.comment = str(b, "comment");
        v.is_favorite = b.has("is_favorite") && b.get("is_favorite").getAsBoolean();
        v.automatic_debit_authorized = b.has("automatic_debit_authorized") && b.get("automatic_debit_authorized").getAsBoolean();
        a.vehicles.add(v);
        if (a.defaultVehicle == null) a.defaultVehicle = v.token;
        return vehicleJson(v);
    }

    private JsonObject updateVehicle(Account a, String token, JsonObject b) {
        Vehicle v = vehicle(a, token);
        if (v == null) throw shown(404, "vehicleNotFound", "The vehicle does not exist");
        if (b.has("comment")) v.comment = str(b, "comment");
        if (b.has("is_favorite")) v.is_favorite = b.get("is_favorite").getAsBoolean();
        if (b.has("automatic_debit_authorized")) v.automatic_debit_authorized = b.get("automatic_debit_authorized").getAsBoolean();
        if (b.has("ranking")) v.ranking = b.get("ranking").getAsInt();
        return vehicleJson(v);
    }

    private JsonObject deleteVehicle(Account a, String token) {
        Vehicle v = vehicle(a, token);
        if (v == null) throw shown(404, "vehicleNotFound", "The vehicle does not exist");
        a.vehicles.remove(v);
        if (token.equals(a.defaultVehicle)) a.defaultVehicle = null;
        return new JsonObject();
    }

    // ---- cards and payments ----
    private static JsonObject cardJson(Card c) {
        return GSON.toJsonTree(c).getAsJsonObject();
    }

    private static JsonArray cardsJson(Account a) {
        JsonArray arr = new JsonArray();
        for (Card c : a.cards) arr.add(cardJson(c));
        return arr;
    }

    private JsonObject removeCard(Account a, String token) {
        for (Card c : a.cards) {
            if (c.token.equals(token)) {
                a.cards.remove(c);
                return new JsonObject();
            }
        }
        throw shown(404, "cardNotFound", "The card does not exist");
    }

    private Payment pay(Account a, double amount, String currency, String what) {
        if (a.cards.isEmpty()) throw shown(400, "noPaymentMethod", "Please add a payment card first");
        Payment p = new Payment();
        p.token = randomToken();
        p.account = a.token;
        p.amount = round(amount);
        p.currency = currency;
        p.what = what;
        p.time = System.currentTimeMillis();
        p.card = a.cards.get(0);
        payments.add(p);
        return p;
    }

    private JsonArray paymentsJson(Account a, String dateFrom) {
        Long from = dateFrom == null ? null : parseDate(dateFrom);
        JsonArray arr = new JsonArray();
        for (int i = payments.size() - 1; i >= 0; i--) {
            Payment p = payments.get(i);
            if (!p.account.equals(a.token) || (from != null && p.time < from)) continue;
            arr.add(obj("token", p.token, "amount", p.amount, "currency", p.currency, "datetime", dateObj(p.time),
                    "pay_document", cardJson(p.card)));
        }
        return arr;
    }

    private Object invoice(HttpExchange ex, Account a, String token) throws IOException {
        for (Payment p : payments) {
            if (p.token.equals(token) && p.account.equals(a.token)) {
                String[] lines = {"EOS - Invoice", "", "Invoice: " + p.token, "Date: " + iso(p.time),
                        "Customer: " + a.name + " <" + a.email + ">", "Item: " + p.what,
                        String.format(Locale.US, "Total: %.2f %s", p.amount, p.currency),
                        "Paid with: " + p.card.type + " " + p.card.number};
                return send(ex, 200, "application/pdf", pdf(lines));
            }
        }
        throw shown(404, "paymentNotFound", "The payment does not exist");
    }

    private Object cardForm(HttpExchange ex) throws IOException {
        Map<String, List<String>> f = query(text(ex));
        String cause = null;
        String acc = decode(nz(first(f, "account_token"))), ut = decode(nz(first(f, "user_token")));
        Account a = accounts.get(userTokens.get(ut));
        String number = nz(first(f, "card_number")).replaceAll("[\\s\\-]", "");
        String type = number.startsWith("4") ? "VISA" : number.matches("(5[1-5]|2[2-7]).*") ? "MASTERCARD" : null;
        int month = toInt(first(f, "exp_month")), year = toInt(first(f, "exp_year"));
        if (year >= 0 && year < 100) year += 2000;
        if (first(f, "cancel") != null) cause = "CANCELLED";
        else if (a == null || !a.token.equals(acc) || !a.active) cause = "INVALID_INFO";
        else if (!number.matches("[0-9]{12,19}") || !luhn(number) || month < 1 || month > 12 || year < 2000
                || !nz(first(f, "cvv")).matches("[0-9]{3,4}") || nz(first(f, "holder")).trim().isEmpty()) cause = "INVALID_INFO";
        else if (type == null) cause = "NOT_SUPPORTED";
        else {
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            end.clear();
            end.set(year, month, 1); // first day of the month after expiry
            if (end.getTimeInMillis() <= System.currentTimeMillis()) cause = "EXPIRED";
        }
        JsonObject r = cause == null ? obj("type", "ok") : obj("type", "error", "cause", cause);
        if (cause == null) {
            Card c = new Card();
            c.token = randomToken();
            c.card_token = randomToken();
            c.account_token = a.token;
            c.number = "**** **** **** " + number.substring(number.length() - 4);
            c.exp_date = String.format(Locale.US, "%02d%02d", month, year % 100);
            c.type = type;
            a.cards.clear();
            a.cards.add(c);
        }
        return html(ex, 200, "Card", "<div class=\"response\">" + GSON.toJson(r) + "</div>"
                + "<p>" + (cause == null ? "Card saved." : "Card not saved: " + cause) + "</p>"
                + "<script>window.location.href='eos://credit_card';</script>");
    }

    private static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    // ---- notifications ----
    private JsonArray notificationsJson(Account a) {
        JsonArray arr = new JsonArray();
        for (String t : NOTIF_TYPES) {
            JsonArray items = new JsonArray();
            for (String c : CHANNELS) {
                Boolean on = a.notif.get(t + "/" + c);
                if (on == null) on = c.equals("APPLE_PUSH") || (c.equals("EMAIL") && t.equals("OFFENSE_PAYED"));
                items.add(obj("token", a.token + "-" + t + "-" + c, "channel_type", c, "is_enabled", on));
            }
            arr.add(obj("token", a.token + "-" + t, "notif_type", t, "config_items", items));
        }
        return arr;
    }

    private JsonObject saveNotifications(Account a, JsonElement body) {
        if (!body.isJsonArray()) throw err(400, "badRequest", "Expected a list of notification configurations");
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            String t = str(c, "notif_type");
            if (t == null || !Arrays.asList(NOTIF_TYPES).contains(t.toUpperCase(Locale.ROOT)) || !c.has("config_items")
                    || !c.get("config_items").isJsonArray()) continue;
            for (JsonElement ie : c.getAsJsonArray("config_items")) {
                JsonObject i = ie.getAsJsonObject();
                String ch = str(i, "channel_type");
                if (ch != null && Arrays.asList(CHANNELS).contains(ch) && i.has("is_enabled"))
                    a.notif.put(t.toUpperCase(Locale.ROOT) + "/" + ch, i.get("is_enabled").getAsBoolean());
            }
        }
        return new JsonObject();
    }

    // ---- geo ----
    private Object geoSearch(HttpExchange ex, Map<String, List<String>> q) throws IOException {
        boolean poly = "true".equals(first(q, "polygon_info"));
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject p : positions.values()) {
            if ((q.containsKey("context_token") && q.get("context_token").contains(str(p, "context_token")))
                    || (q.containsKey("token") && q.get("token").contains(str(p, "token"))))
                found.add(p);
        }
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (lastModified.equals(ims)) {
            notModifiedAnswers++;
            return send(ex, 304, null, null);
        }
        JsonArray arr = new JsonArray();
        for (JsonObject p : found) {
            JsonObject o = p.deepCopy();
            if (!poly) o.remove("geoInfo");
            arr.add(o);
        }
        return obj("offset", 0, "total_count", arr.size(), "page_size", arr.size(), "result", arr);
    }

    // ---- fares ----
    /** The zone a position (zone or point) is priced by; must allow parking. */
    private JsonObject zoneOf(String positionToken) {
        JsonObject p = positionToken == null ? null : positions.get(positionToken);
        if (p == null) throw shown(404, "positionNotFound", "Unknown parking zone");
        if (!p.get("parking_allowed").getAsBoolean()) throw shown(400, "ParkingNotAllowed", "Parking is not allowed in this zone");
        return p.has("code") ? positions.get(str(p, "parent_token")) : p;
    }

    /** When charged time spent from start ends, skipping hours outside the rule's "hours" [from, to). */
    private static long realEnd(JsonObject rule, long start, long charged) {
        if (!rule.has("hours")) return start + charged;
        int from = rule.getAsJsonArray("hours").get(0).getAsInt(), to = rule.getAsJsonArray("hours").get(1).getAsInt();
        long t = start, left = charged;
        Calendar c = Calendar.getInstance();
        while (left > 0) {
            c.setTimeInMillis(t);
            int h = c.get(Calendar.HOUR_OF_DAY);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (h >= to) c.add(Calendar.DAY_OF_MONTH, 1);
            if (h < from || h >= to) {
                c.set(Calendar.HOUR_OF_DAY, from);
                t = c.getTimeInMillis();
                continue;
            }
            c.set(Calendar.HOUR_OF_DAY, to);
            long chunk = Math.min(left, c.getTimeInMillis() - t);
            t += chunk;
            left -= chunk;
        }
        return t;
    }

    /** Fares {minutes, cost} from the rule: first step is min_minutes (or step_minutes for an extension). */
    private static List<double[]> fares(JsonObject rule, long alreadyMin, boolean extension) {
        int step = rule.get("step_minutes").getAsInt(), max = rule.get("max_minutes").getAsInt();
        int first = extension ? step : rule.get("min_minutes").getAsInt();
        double pph = rule.get("price_per_hour").getAsDouble();
        List<double[]> out = new ArrayList<double[]>();
        for (int m = Math.max(first, 1); m + alreadyMin <= max; m += step) out.add(new double[]{m, round(pph * m / 60.0)});
        return out;
    }

    /** A fare as the app reads it: charged time added at start, real duration counted from "from". */
    private static JsonObject stay(double[] f, JsonObject rule, long start, long from) {
        long charged = (long) f[0] * 60000L;
        return obj("cost", f[1], "real_duration", realEnd(rule, start, charged) - from, "charged_duration", charged);
    }

    /** The active session of this account the body names by its token, or null. */
    private Session extended(Account a, JsonObject b) {
        Session s = sessions.get(str(b, "token"));
        return s != null && s.account.equals(a.token) && isActive(s) ? s : null;
    }

    private JsonObject faresTable(Account a, JsonObject b) {
        Session s = extended(a, b);
        JsonObject zone = zoneOf(s != null ? s.position : str(b, "position_token"));
        JsonObject rule = rules.get(str(zone, "token"));
        long start = s != null ? s.end : System.currentTimeMillis() / 1000L * 1000L; // whole seconds, as dt_start carries it
        // An extension's durations run from the session's start, to its new end.
        long from = s != null ? s.start : start;
        List<double[]> fs = fares(rule, s != null ? s.charged / 60000L : 0, s != null);
        if (fs.isEmpty()) throw shown(400, "ParkingNotAllowed", "The maximum parking time in this zone has been reached");
        int view = rule.has("view_minutes") ? rule.get("view_minutes").getAsInt() : 15;
        JsonArray values = new JsonArray(), simple = new JsonArray();
        for (int i = 0; i < fs.size(); i++) {
            JsonObject o = stay(fs.get(i), rule, start, from);
            values.add(o);
            if (i == 0 || i == fs.size() - 1 || ((int) fs.get(i)[0]) % view == 0) simple.add(o);
        }
        return obj("dt_start", dateObj(from), "fee", rule.has("fee") ? rule.get("fee") : null,
                "values", values, "simple_view", simple);
    }

    /** The fare a cost_time_pair asks for: by charged duration_ms when given, else the largest one the cost pays. */
    private static double[] pick(List<double[]> fs, JsonObject pair) {
        if (pair == null) return null;
        JsonElement d = pair.get("duration_ms"), c = pair.get("cost");
        double[] best = null;
        for (double[] f : fs) {
            if (d != null && !d.isJsonNull()) {
                if ((long) f[0] * 60000L == d.getAsLong()) return f;
            } else if (c != null && !c.isJsonNull() && f[1] <= c.getAsDouble() + 0.0001) {
                best = f;
            }
        }
        return best;
    }

    private JsonObject realDuration(Account a, JsonObject b) {
        Session s = extended(a, b);
        JsonObject zone = zoneOf(s != null ? s.position : str(b, "position_token"));
        JsonObject rule = rules.get(str(zone, "token"));
        long start = s != null ? s.end : System.currentTimeMillis();
        JsonObject pair = sub(b, "cost_time_pair");
        if (pair != null) pair.remove("duration_ms"); // priced by cost here
        // An extension asks for the session's new total (paid so far plus the extension).
        if (pair != null && s != null && pair.has("cost") && !pair.get("cost").isJsonNull())
            pair.addProperty("cost", round(pair.get("cost").getAsDouble() - s.cost));
        double[] f = pick(fares(rule, s != null ? s.charged / 60000L : 0, s != null), pair);
        double asked = pair != null && pair.has("cost") && !pair.get("cost").isJsonNull() ? pair.get("cost").getAsDouble() : 0;
        if (f == null) return obj("token", s == null ? null : s.token, "cost", asked, "duration_ms", 0,
                "error_cause", "COST_TOO_LOW", "errorMessage", "The amount does not buy the minimum parking time");
        return obj("token", s == null ? null : s.token, "cost", f[1], "duration_ms", realEnd(rule, start, (long) f[0] * 60000L) - (s != null ? s.start : start),
                "error_cause", null, "errorMessage", null);
    }

    // ---- sessions ----
    private static boolean isActive(Session s) { return s.ended == null && System.currentTimeMillis() < s.end; }

    private JsonObject sessionJson(Session s) {
        long end = s.ended != null ? Math.min(s.ended, s.end) : s.end;
        return obj("token", s.token, "type", "MANAGED", "account_token", s.account, "position_token", s.position,
                "cost_time_pair", obj("cost", s.cost, "duration_ms", end - s.start, "charged_duration_ms", s.charged),
                "plate", obj("type", s.plateType, "id", s.plateId), "dtstart", dateObj(s.start),
                "coordinates", s.coords, "interruptible", true);
    }

    private JsonArray sessionsJson(Account a, String state) {
        boolean wantActive = !"CLOSED".equalsIgnoreCase(state);
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions.values()) if (s.account.equals(a.token) && isActive(s) == wantActive) list.add(s);
        JsonArray arr = new JsonArray();
        for (int i = 0; i < list.size(); i++) arr.add(sessionJson(list.get(wantActive ? i : list.size() - 1 - i)));
        return arr;
    }

    private JsonObject startSession(Account a, JsonObject b) {
        JsonObject zone = zoneOf(str(b, "position_token"));
        JsonObject rule = rules.get(str(zone, "token"));
        JsonObject plate = sub(b, "plate");
        String plateId = plate == null ? null : str(plate, "id");
        if (plateId == null || plateId.trim().isEmpty()) throw shown(400, "invalid_plate", "The vehicle plate is missing");
        for (Session o : sessions.values())
            if (isActive(o) && plateKey(o.plateId).equals(plateKey(plateId)))
                throw shown(400, "sessionAlreadyActive", "The vehicle " + plateId + " is already parked");
        JsonObject pair = sub(b, "cost_time_pair");
        double[] f = pick(fares(rule, 0, false), pair);
        if (f == null) throw shown(400, "invalidDuration", "The chosen parking time is not available in this zone");
        Session s = new Session();
        s.token = randomToken();
        s.account = a.token;
        s.position = str(b, "position_token");
        s.plateType = str(plate, "type") == null ? "GENERIC" : str(plate, "type");
        s.plateId = plateId;
        s.currency = str(contexts.get(str(zone, "context_token")), "currency");
        s.start = System.currentTimeMillis() / 1000L * 1000L; // whole seconds, as dtstart carries it
        s.charged = (long) f[0] * 60000L;
        s.end = realEnd(rule, s.start, s.charged);
        s.cost = f[1];
        s.coords = b.has("coordinates") ? b.get("coordinates") : JsonNull.INSTANCE;
        pay(a, s.cost, s.currency, "Parking " + str(zone, "name") + " " + plateId + " (" + (long) f[0] + " min)");
        sessions.put(s.token, s);
        return sessionJson(s);
    }

    private Session ownSession(Account a, String token) {
        Session s = sessions.get(token);
        if (s == null || !s.account.equals(a.token)) throw shown(404, "sessionNotFound", "The parking session does not exist");
        if (!isActive(s)) throw shown(400, "sessionNotActive", "The parking session has already ended");
        return s;
    }

    private JsonObject extendSession(Account a, String token, JsonObject b) {
        Session s = ownSession(a, token);
        JsonObject rule = rules.get(str(zoneOf(s.position), "token"));
        JsonObject pair = sub(b, "cost_time_pair");
        double[] f = pick(fares(rule, s.charged / 60000L, true), pair);
        if (f == null) throw shown(400, "invalidDuration", "The chosen extension is not available in this zone");
        pay(a, f[1], s.currency, "Parking extension " + s.plateId + " (" + (long) f[0] + " min)");
        s.cost = round(s.cost + f[1]);
        s.charged += (long) f[0] * 60000L;
        s.end = realEnd(rule, s.end, (long) f[0] * 60000L);
        return new JsonObject();
    }

    private JsonObject endSession(Account a, String token) {
        ownSession(a, token).ended = System.currentTimeMillis();
        return new JsonObject();
    }

    // ---- offences ----
    private Offence offence(String context, String reference) {
        for (Offence f : offences) if (f.context.equals(context) && f.reference.equalsIgnoreCase(reference)) return f;
        return null;
    }

    private String status(Offence f) {
        Long exp = f.expirationDate == null ? null : parseDate(f.expirationDate);
        return "ACTIVE".equals(f.status) && exp != null && exp < System.currentTimeMillis() ? "EXPIRED" : f.status;
    }

    private double debt(Offence f) {
        double total = 0;
        for (Offence o : offences)
            if (o.context.equals(f.context) && plateKey(o.plate).equals(plateKey(f.plate)) && "ACTIVE".equals(status(o))) total += o.unpaidAmount;
        return round(total);
    }

    private JsonObject offenceJson(String context, String reference) {
        JsonObject c = contexts.get(context);
        Offence f = c == null || !c.get("offense_payment").getAsBoolean() ? null : offence(context, reference);
        if (f == null) return obj("token", null, "status", "INVALID", "reference", reference);
        JsonObject o = GSON.toJsonTree(f).getAsJsonObject();
        o.remove("context");
        o.addProperty("status", status(f));
        o.addProperty("totalVehicleDebtAmount", debt(f));
        o.addProperty("amount", f.infractionAmount);
        return o;
    }

    private JsonObject payOffence(Account a, JsonObject b) {
        String ctx = str(b, "context");
        Offence f = offence(ctx, nz(str(b, "offense_reference")));
        if (f == null || contexts.get(ctx) == null || !contexts.get(ctx).get("offense_payment").getAsBoolean())
            throw shown(404, "offenceNotFound", "The offence does not exist");
        if (!"ACTIVE".equals(status(f))) throw shown(400, "offenceNotPayable", "The offence can no longer be paid");
        List<Offence> paying = new ArrayList<Offence>();
        boolean all = "PAY_ALL".equals(str(b, "payment_mode"));
        if (!all && !"PAY_OFFENSE".equals(str(b, "payment_mode"))) throw err(400, "badRequest", "Unknown payment_mode");
        for (Offence o : offences)
            if (o == f || (all && o.context.equals(f.context) && plateKey(o.plate).equals(plateKey(f.plate)) && "ACTIVE".equals(status(o))))
                paying.add(o);
        double total = 0;
        for (Offence o : paying) total += o.unpaidAmount;
        total = round(total);
        double amount = b.has("amount") ? b.get("amount").getAsDouble() : -1;
        if (Math.abs(amount - total) > 0.005)
            throw shown(400, "invalidAmount", String.format(Locale.US, "The amount due is %.2f", total));
        Payment p = pay(a, total, str(contexts.get(ctx), "currency"), "Offence " + f.reference + (all ? " and others" : ""));
        for (Offence o : paying) {
            o.paidAmount = round(o.paidAmount + o.unpaidAmount);
            o.unpaidAmount = 0;
            o.status = "PAID";
        }
        return obj("token", p.token, "offense_satus", "PAID", "offense_payment_date", iso(p.time), "paid_amount", total,
                "offence_code", Integer.parseInt(f.reference.substring(3)), "plate", f.plate, "locale", f.locale,
                "error_cause", null, "errorMessage", null);
    }

    // ---- news ----
    private static String locale(String l) {
        return l == null || l.length() < 2 ? "en" : l.substring(0, 2).toLowerCase(Locale.ROOT);
    }

    private static JsonObject tr(JsonObject map, String loc) {
        return map.has(loc) ? map.getAsJsonObject(loc) : map.getAsJsonObject("en");
    }

    private JsonArray channelsJson(String loc) {
        JsonObject news = seed.getAsJsonObject("news");
        JsonArray arr = new JsonArray();
        for (JsonElement ce : news.getAsJsonArray("channels")) {
            JsonObject c = ce.getAsJsonObject();
            Long last = null;
            for (JsonElement ae : news.getAsJsonArray("articles")) {
                JsonObject art = ae.getAsJsonObject();
                Long d = parseDate(str(art, "date"));
                if (str(c, "token").equals(str(art, "channel")) && d != null && (last == null || d > last)) last = d;
            }
            JsonObject names = c.getAsJsonObject("names");
            arr.add(obj("token", str(c, "token"), "Name", names.has(loc) ? str(names, loc) : str(names, "en"),
                    "type", str(c, "type"), "last_modifed", last == null ? null : dateObj(last)));
        }
        return arr;
    }

    private JsonObject articlesJson(String channel, String loc) {
        JsonObject news = seed.getAsJsonObject("news");
        boolean known = false;
        for (JsonElement ce : news.getAsJsonArray("channels")) known |= channel.equals(str(ce.getAsJsonObject(), "token"));
        if (!known) throw shown(404, "channelNotFound", "The news channel does not exist");
        JsonArray arr = new JsonArray();
        for (JsonElement ae : news.getAsJsonArray("articles")) {
            JsonObject art = ae.getAsJsonObject();
            if (!channel.equals(str(art, "channel"))) continue;
            JsonObject t = tr(art.getAsJsonObject("tr"), loc);
            JsonArray links = new JsonArray();
            for (JsonElement le : art.getAsJsonArray("links")) {
                JsonObject l = le.getAsJsonObject();
                links.add(obj("token", str(l, "token"), "link", absolute(str(l, "link")), "title", str(l, "title")));
            }
            String img = baseUrl() + "img/" + str(art, "image");
            arr.add(obj("token", str(art, "token"), "visible", art.get("visible").getAsBoolean(), "title", str(t, "title"),
                    "sub_title", str(t, "sub_title"), "text", str(t, "text"),
                    "small_image", obj("token", str(art, "token") + "-s", "location", img + "-small.png", "description", str(t, "title")),
                    "regular_image", obj("token", str(art, "token") + "-r", "location", img + ".png", "description", str(t, "title")),
                    "links", links, "last_modifed", dateObj(parseDate(str(art, "date")))));
        }
        return obj("result", arr);
    }

    /** Seed links starting with "/" point at this server. */
    private String absolute(String link) { return link != null && link.startsWith("/") ? baseUrl() + link.substring(1) : link; }

    // ---- documents ----
    /** A one-page PDF with the given lines in Helvetica, built by hand with a correct xref table. */
    static byte[] pdf(String[] lines) {
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td\n");
        for (String l : lines) {
            StringBuilder e = new StringBuilder();
            for (char ch : l.toCharArray()) {
                if (ch == '(' || ch == ')' || ch == '\\') e.append('\\');
                e.append(ch < 32 || ch > 126 ? '?' : ch);
            }
            content.append('(').append(e).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format(Locale.US, "%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int len = data.length;
        out.write(new byte[]{(byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, len);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    // ---- small helpers ----
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static String up(String s, String fallback) { return s == null || s.isEmpty() ? fallback : s.toUpperCase(Locale.ROOT); }

    private static JsonObject sub(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return -1; }
    }

    private static double round(double v) { return Math.round(v * 100.0) / 100.0; }

    private static String randomToken() {
        byte[] b = new byte[12];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private static JsonObject dateObj(long t) { return obj("date", iso(t)); }

    private static String httpDate(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    /** ISO (with offset or Z, "+" possibly turned into a space by a query string), yyyy-MM-dd, or epoch ms. */
    static Long parseDate(String s) {
        if (s == null) return null;
        s = s.trim().replace(' ', '+');
        if (s.matches("-?[0-9]{9,}")) return Long.parseLong(s);
        if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
        if (s.matches(".*[+-][0-9]{2}:[0-9]{2}$")) s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(s, pos);
                if (d != null && pos.getIndex() == s.length()) return d.getTime();
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        return null;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String esc(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new HashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : decode(part.substring(eq + 1));
            if (!q.containsKey(k)) q.put(k, new ArrayList<String>());
            q.get(k).add(v);
        }
        return q;
    }

    private static String first(Map<String, List<String>> q, String k) {
        return q.containsKey(k) ? q.get(k).get(0) : null;
    }

    private static String text(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonElement json(HttpExchange ex) throws IOException {
        String t = text(ex);
        try {
            return t.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(t);
        } catch (RuntimeException e) {
            throw err(400, "badRequest", "The body is not valid JSON");
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        JsonElement e = json(ex);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }
}
