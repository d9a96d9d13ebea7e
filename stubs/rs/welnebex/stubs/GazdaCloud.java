/*
 * Stand-in for the Gazda cloud (auth, profiles, farm documents, access, push, payments, notices, admin)
 * and for the forecast service: one HTTPS server on 127.0.0.1, in memory, answering the endpoints the
 * app calls in the shapes it reads. It is a licence server, so it always refuses access: an account's
 * activity is AccessPlan.evaluate of the account's access state, which this server never fills with a
 * trial, paid or manual range or an admin role. Only test code may put those into User.access, or add
 * notice content to notices.
 */
package rs.welnebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.welnebex.app.AccessPlan;

public final class GazdaCloud {
    /** An account: its login, profile and the access state the licence server evaluates. */
    public static final class User {
        final String id, email, salt = token();
        String hash, code = "", codeType = "";
        boolean confirmed, vet;
        final JSONObject profile;
        /** Access ranges and roles; this server leaves it empty, only test code may fill it. */
        public final JSONObject access = new JSONObject();

        User(String id, String email, String password, JSONObject profile) throws Exception {
            this.id = id;
            this.email = email;
            this.profile = profile;
            hash = hash(password);
        }

        String hash(String password) throws Exception {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        }
    }

    static final class Failure extends Exception {
        final int status;
        final JSONObject body;

        Failure(int status, String code, String message) throws Exception {
            super(message);
            this.status = status;
            body = new JSONObject().put("code", code).put("error_code", code).put("message", message).put("msg", message);
        }
    }

    static GazdaCloud running;
    public final String url;
    final Map<String, User> users = new LinkedHashMap<>();
    /** Live access tokens (to the user's id) and refresh tokens (to their session's access token). */
    public final Map<String, String> sessions = new HashMap<>(), refreshes = new HashMap<>();
    /** Farm documents (version, document) and push devices (userId, token, enabled) by id. */
    public final Map<String, JSONObject> farms = new HashMap<>(), devices = new HashMap<>();
    final List<JSONObject> payments = new ArrayList<>();
    /** Notice content by event id: admin notices (title, body) and vet notices (summary). */
    public final Map<String, JSONObject> notices = new HashMap<>();
    /** Makes account ids and mailed codes; seeded, so that a piped session of the launcher replays alike. */
    final Random seeded = new Random(2026);
    /** Mails the server sent: address, kind and code. */
    public final List<String> outbox = new ArrayList<>();

    /** Starts the server once per class loader and points the app's settings at it. */
    public static synchronized GazdaCloud start() throws Exception {
        if (running == null) running = new GazdaCloud();
        System.setProperty("welnebex.cloud", running.url);
        System.setProperty("welnebex.forecast", running.url + "/forecast");
        return running;
    }

    GazdaCloud() throws Exception {
        // The server's own TLS key, made by keytool and trusted by the app's HTTPS connections from here on.
        char[] password = "welnebex".toCharArray();
        File store = File.createTempFile("stub-tls", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "welnebex", "-alias", "stub", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }));
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void reset() {
        users.clear(); sessions.clear(); refreshes.clear(); farms.clear(); devices.clear();
        payments.clear(); notices.clear(); outbox.clear();
    }

    public synchronized User user(String email) {
        for (User user : users.values()) if (user.email.equals(email)) return user;
        return null;
    }

    static String token() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    void exchange(HttpExchange http) {
        int status = 200;
        Object answer;
        try {
            String method = http.getRequestMethod(), path = http.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            if (http.getRequestURI().getRawQuery() != null) for (String pair : http.getRequestURI().getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            if (path.equals("/forecast")) { forecast(http, query); return; }
            String text = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String bearer = http.getRequestHeaders().getFirst("Authorization");
            synchronized (this) { answer = answer(method + " " + path, query, body, bearer == null ? "" : bearer.replaceFirst("^Bearer ", "")); }
        } catch (Failure failure) {
            status = failure.status;
            answer = failure.body;
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject(Map.of("code", "bad_request", "message", String.valueOf(error.getMessage())));
        }
        try {
            byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().set("Content-Type", "application/json");
            http.sendResponseHeaders(bytes.length == 0 ? 204 : status, bytes.length == 0 ? -1 : bytes.length);
            http.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally { http.close(); }
    }

    Object answer(String route, Map<String, String> query, JSONObject body, String bearer) throws Exception {
        switch (route) {
            case "POST /auth/v1/signup": return signup(body);
            case "POST /auth/v1/resend": {
                User user = user(body.optString("email"));
                if (user != null && !user.confirmed) mail(user, "signup");
                return new JSONObject();
            }
            case "POST /auth/v1/recover": {
                User user = user(body.optString("email"));
                if (user != null && user.confirmed) mail(user, "recovery");
                return new JSONObject();
            }
            case "POST /auth/v1/verify": {
                User user = user(body.optString("email"));
                if (user == null || user.code.isEmpty() || !user.code.equals(body.optString("token")) || !user.codeType.equals(body.optString("type")))
                    throw new Failure(403, "otp_expired", "Token has expired or is invalid");
                user.code = "";
                user.confirmed = true;
                return session(user);
            }
            case "POST /auth/v1/token": {
                if (!"refresh_token".equals(query.get("grant_type"))) throw new Failure(400, "unsupported_grant_type", "Unsupported grant type");
                String access = refreshes.remove(body.optString("refresh_token"));
                User user = access == null ? null : users.get(sessions.remove(access));
                if (user == null) throw new Failure(400, "refresh_token_not_found", "Invalid Refresh Token");
                return session(user);
            }
            case "POST /auth/v1/logout": {
                sessions.remove(bearer);
                refreshes.values().removeIf(bearer::equals);
                return null;
            }
            case "PUT /auth/v1/user": {
                User user = caller(bearer);
                if (body.optString("password").length() < 8) throw new Failure(422, "weak_password", "Password should be at least 8 characters");
                if (user.hash(body.getString("password")).equals(user.hash)) throw new Failure(422, "same_password", "New password should be different");
                user.hash = user.hash(body.getString("password"));
                return new JSONObject().put("id", user.id).put("email", user.email);
            }
            case "POST /functions/v1/gazda-login": return login(body);
            case "GET /rest/v1/gazda_profiles": {
                User user = caller(bearer);
                return new JSONArray().put(new JSONObject().put("profile", user.profile));
            }
            case "GET /rest/v1/gazda_farms": {
                JSONObject farm = farms.get(caller(bearer).id);
                if (farm == null) return new JSONArray();
                JSONObject row = new JSONObject().put("version", farm.getLong("version"));
                if (query.getOrDefault("select", "").contains("document")) row.put("document", farm.get("document"));
                return new JSONArray().put(row);
            }
            case "POST /functions/v1/gazda-ads": {
                User admin = admin(caller(bearer));
                if (!"adminDeleteAccount".equals(body.optString("action"))) throw new Failure(400, "unknown_action", "Nepoznata radnja.");
                User target = users.remove(body.optString("userId"));
                if (target == null) throw new Failure(404, "user_not_found", "Nalog ne postoji.");
                farms.remove(target.id);
                sessions.values().removeIf(target.id::equals);
                return new JSONObject().put("deleted", target.id).put("by", admin.id);
            }
        }
        if (route.startsWith("POST /rest/v1/rpc/")) return rpc(route.substring(18), body, caller(bearer));
        throw new Failure(404, "not_found", "Nepoznata adresa.");
    }

    Object signup(JSONObject body) throws Exception {
        String email = body.optString("email");
        JSONObject data = body.optJSONObject("data") == null ? new JSONObject() : body.getJSONObject("data");
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Failure(400, "validation_failed", "Unable to validate email address");
        if (body.optString("password").length() < 8) throw new Failure(422, "weak_password", "Password should be at least 8 characters");
        if (user(email) != null) throw new Failure(422, "user_already_exists", "User already registered");
        boolean vet = "veterinarian".equals(data.optString("gazdaRole"));
        if (vet && data.optString("vetCode").isEmpty()) throw new Failure(400, "invite_required", "Potreban je pozivni kod.");
        if (!vet && data.optJSONObject("gazdaProfile") == null) throw new Failure(400, "profile_required", "Nedostaje profil gazdinstva.");
        JSONObject profile = vet ? new JSONObject().put("email", email).put("accountType", "veterinarian").put("vetCode", data.getString("vetCode"))
            : new JSONObject(data.getJSONObject("gazdaProfile").toString()).put("email", email);
        User user = new User(new UUID(seeded.nextLong(), seeded.nextLong()).toString(), email, body.getString("password"), profile);
        user.vet = vet;
        profile.put("cloudUserId", user.id);
        users.put(user.id, user);
        if (!vet) farms.put(user.id, new JSONObject().put("version", 1).put("document", new JSONObject().put("records", new JSONArray()).put("settings", new JSONObject())));
        mail(user, "signup");
        return new JSONObject().put("id", user.id).put("email", email).put("email_confirmed_at", JSONObject.NULL);
    }

    Object login(JSONObject body) throws Exception {
        String mode = body.optString("mode", "email"), identifier = body.optString("identifier").trim();
        User found = null;
        for (User user : users.values()) {
            String value = mode.equals("phone") ? user.profile.optString("phone") : mode.equals("farm") ? user.profile.optString("farmId") : user.email;
            if (!value.isEmpty() && value.equalsIgnoreCase(identifier)) found = user;
        }
        if (found == null || !found.hash(body.optString("password")).equals(found.hash)) throw new Failure(400, "invalid_credentials", "Podaci za prijavu ili šifra nisu ispravni.");
        if (!found.confirmed) throw new Failure(400, "email_not_confirmed", "Email not confirmed");
        return session(found);
    }

    void mail(User user, String type) {
        user.code = String.format("%06d", seeded.nextInt(1_000_000));
        user.codeType = type;
        outbox.add(user.email + " " + type + " " + user.code);
    }

    JSONObject session(User user) throws Exception {
        String access = token(), refresh = token();
        sessions.put(access, user.id);
        refreshes.put(refresh, access);
        // The answer gives expires_in 3600, but no access token here stops working when that time
        // passes. A token stays in sessions until logout, a refresh or reset removes it. Supabase
        // Auth, by contrast, rejects an access token once it has expired.
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer").put("expires_in", 3600)
            .put("user", new JSONObject().put("id", user.id).put("email", user.email).put("email_confirmed_at", user.confirmed ? Instant.now().toString() : null));
    }

    User caller(String bearer) throws Exception {
        User user = users.get(sessions.get(bearer));
        if (user == null) throw new Failure(401, "invalid_jwt", "JWT expired");
        return user;
    }

    JSONObject activity(User user) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject state = new JSONObject(user.access.toString()).put("userId", user.id).put("isVeterinarian", user.vet).put("serverNow", now);
        return AccessPlan.evaluate(state, Instant.ofEpochMilli(now).atZone(ZoneId.of("Europe/Belgrade")).toLocalDate(), now);
    }

    JSONArray payments(User user) {
        JSONArray requests = new JSONArray();
        for (JSONObject request : payments) if (user.id.equals(request.optString("userId"))) requests.put(request);
        return requests;
    }

    User admin(User user) throws Exception {
        if (!activity(user).optBoolean("isAdmin")) throw new Failure(403, "42501", "Administracija nije dostupna.");
        return user;
    }

    Object rpc(String name, JSONObject body, User user) throws Exception {
        JSONObject payload = body.optJSONObject("payload") == null ? new JSONObject() : body.getJSONObject("payload");
        switch (name) {
            case "gazda_access_status": return activity(user);
            case "gazda_account_activity":
                if (!user.id.equals(payload.optString("accountId"))) throw new Failure(403, "42501", "Nalog ne odgovara prijavi.");
                return activity(user);
            case "gazda_sync": {
                if (!activity(user).optBoolean("active")) throw new Failure(403, "access_denied", "Pristup nalogu nije aktivan.");
                JSONObject farm = farms.get(user.id);
                if (farm == null) throw new Failure(404, "farm_not_found", "Serverska evidencija nije pronađena.");
                if (farm.getLong("version") != body.getLong("expected_version")) return new JSONObject().put("applied", false).put("version", farm.getLong("version"));
                farm.put("version", farm.getLong("version") + 1).put("document", body.getJSONObject("new_document"));
                return new JSONObject().put("applied", true).put("version", farm.getLong("version"));
            }
            case "gazda_push_register_v2":
                devices.put(body.getString("device_id"), new JSONObject().put("userId", user.id).put("token", body.getString("fcm_token")).put("enabled", body.getBoolean("enabled")));
                return new JSONObject().put("registered", true);
            case "gazda_push_unregister":
                devices.remove(body.getString("device_id"));
                return new JSONObject();
            case "gazda_vet_notice": {
                JSONObject notice = notices.get(body.optString("event_id"));
                return notice == null || !user.id.equals(notice.optString("userId")) ? new JSONObject() : new JSONObject().put("summary", notice.optString("summary"));
            }
            case "gazda_admin_notice_content": {
                JSONObject notice = notices.get(body.optString("event_id"));
                if (notice == null || !user.id.equals(notice.optString("userId"))) throw new Failure(404, "not_found", "Obaveštenje nije pronađeno.");
                return notice;
            }
            case "gazda_payment_request": {
                JSONObject request = new JSONObject(payload.toString()).put("id", UUID.randomUUID().toString()).put("userId", user.id)
                    .put("status", "pending").put("createdAt", Instant.now().toString());
                payments.add(request);
                return request;
            }
            case "gazda_payment_requests": return payments(user);
            case "gazda_account_notices": {
                JSONArray mine = new JSONArray();
                for (JSONObject notice : notices.values()) if (user.id.equals(notice.optString("userId")) && "admin_notice".equals(notice.optString("kind"))) mine.put(notice);
                return mine;
            }
        }
        if (!name.startsWith("gazda_admin_")) throw new Failure(404, "PGRST202", "Nepoznata funkcija.");
        admin(user);
        switch (name) {
            case "gazda_admin_users": {
                JSONArray found = new JSONArray();
                for (User other : users.values()) if (other.email.contains(body.optString("search_text")) || other.profile.toString().contains(body.optString("search_text")))
                    found.put(new JSONObject().put("id", other.id).put("email", other.email).put("status", activity(other).getString("status")));
                JSONArray page = new JSONArray();
                for (int index = body.optInt("page_offset"); index < found.length() && page.length() < 50; index++) page.put(found.get(index));
                return page;
            }
            case "gazda_admin_user": case "gazda_admin_review": {
                User target = users.get(body.optString("target_user"));
                if (target == null) throw new Failure(404, "user_not_found", "Nalog ne postoji.");
                return new JSONObject().put("id", target.id).put("email", target.email).put("profile", target.profile).put("access", activity(target)).put("payments", payments(target));
            }
            case "gazda_admin_directory": {
                JSONArray profiles = new JSONArray();
                for (User other : users.values()) profiles.put(other.profile);
                return profiles;
            }
            case "gazda_admin_storage": {
                JSONArray sizes = new JSONArray();
                for (Map.Entry<String, JSONObject> farm : farms.entrySet())
                    sizes.put(new JSONObject().put("userId", farm.getKey()).put("bytes", farm.getValue().get("document").toString().getBytes(StandardCharsets.UTF_8).length));
                return sizes;
            }
            case "gazda_admin_payments": {
                JSONArray month = new JSONArray();
                for (JSONObject request : payments) if (request.optString("createdAt").startsWith(body.optString("month_key"))) month.put(request);
                return month;
            }
            case "gazda_admin_send_notice": {
                if (!users.containsKey(body.optString("target_user"))) throw new Failure(404, "user_not_found", "Nalog ne postoji.");
                String id = UUID.randomUUID().toString();
                notices.put(id, new JSONObject().put("id", id).put("userId", body.getString("target_user")).put("kind", "admin_notice")
                    .put("clientId", body.optString("client_id")).put("title", body.getString("notice_title")).put("body", body.getString("notice_body")));
                return new JSONObject().put("id", id);
            }
        }
        // Approving, billing, deactivating and payments would write access ranges: a licence server refuses them.
        throw new Failure(403, "42501", "Licencni server ne menja pristup.");
    }

    /** The compact forecast for the asked point: hourly steps from a plain model of place and hour. */
    void forecast(HttpExchange http, Map<String, String> query) throws Exception {
        double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
        ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0);
        JSONArray series = new JSONArray();
        for (int step = 0; step < 24; step++) {
            ZonedDateTime at = hour.plusHours(step);
            double local = (at.getHour() + lon / 15 + 24) % 24, temperature = 30 - Math.abs(lat) * 0.5 + 6 * Math.sin((local - 9) * Math.PI / 12);
            series.put(new JSONObject().put("time", at.toInstant().toString()).put("data", new JSONObject()
                .put("instant", new JSONObject().put("details", new JSONObject().put("air_temperature", Math.round(temperature * 10) / 10.0)))
                .put("next_1_hours", new JSONObject().put("summary", new JSONObject().put("symbol_code", local >= 6 && local < 20 ? "clearsky_day" : "clearsky_night")))));
        }
        byte[] bytes = new JSONObject().put("type", "Feature")
            .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat)))
            .put("properties", new JSONObject().put("meta", new JSONObject().put("updated_at", hour.toInstant().toString())).put("timeseries", series))
            .toString().getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", "application/json");
        http.getResponseHeaders().set("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(30)));
        http.sendResponseHeaders(200, bytes.length);
        http.getResponseBody().write(bytes);
        http.close();
    }
}
