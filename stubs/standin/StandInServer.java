/*
 * Stand-in for the two servers the app talks to: the game's QuaneDex account server
 * (under /quanedex) and the LorbeRix game server game.php (at /game.php).
 * Everything is kept in memory; every answer is computed from the request it answers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final int port;
    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final JSONObject gameInfo;

    // QuaneDex state
    private int nextUserId = 10001;
    private int nextAccessId = 1;
    private final Set<String> accounts = new HashSet<>();                // user ids
    private final Map<String, String[]> named = new HashMap<>();         // user name -> {user_id, password}
    private final Map<String, String> guests = new HashMap<>();          // unique_id -> user_id
    private final Set<String> boundGuests = new HashSet<>();             // user ids of guests that got a name
    private final Map<String, String> fbUsers = new HashMap<>();         // fb_user_id -> user_id
    private final Set<String> fbSyncKeys = new HashSet<>();
    private final List<Map<String, String>> fbSyncs = new ArrayList<>();
    private final Set<String> orders = new LinkedHashSet<>();
    // game.php state
    private final List<Map<String, String>> logPosts = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        this.port = port;
        try (InputStream in = StandInServer.class.getResourceAsStream("game_info.json")) {
            if (in == null) throw new IOException("game_info.json not on the class path");
            gameInfo = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("game_info.json is not valid JSON", e);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        // Started from a daemon thread so the dispatcher thread is a daemon too and an
        // in-process server never keeps the JVM alive; main() waits on its own.
        Thread starter = new Thread(http::start, "standin-start-" + port);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server on this port, or returns the one already running on it in this JVM. */
    public static synchronized StandInServer start(int port) {
        StandInServer s = RUNNING.get(port);
        if (s == null) {
            try {
                s = new StandInServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server cannot start on port " + port, e);
            }
            RUNNING.put(port, s);
        }
        return s;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        start(port);
        System.out.println("StandInServer listening on http://127.0.0.1:" + port
                + " (/quanedex, /game.php)");
        try {
            Thread.currentThread().join();   // run until killed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        synchronized (StandInServer.class) {
            RUNNING.remove(port, this);
        }
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() { return port; }

    /** Posts received by game.php: form fields plus "action" (stepStart posts also carry "sign_ok"). */
    public synchronized List<Map<String, String>> logPosts() {
        return Collections.unmodifiableList(new ArrayList<>(logPosts));
    }

    /** Accepted Facebook syncs: the request's data fields plus "kind" (like, share or invite). */
    public synchronized List<Map<String, String>> facebookSyncs() {
        return Collections.unmodifiableList(new ArrayList<>(fbSyncs));
    }

    /** Order ids accepted by /order/sync, in arrival order. */
    public synchronized List<String> orderIds() {
        return Collections.unmodifiableList(new ArrayList<>(orders));
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/game.php")) {
                send(ex, 200, gamePhp(ex).toString());
            } else if (path.startsWith("/quanedex/")) {
                quanedex(ex, path.substring("/quanedex".length()));
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(ex, 500, obj("errMsg", String.valueOf(e)).toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---------------------------------------------------------------- QuaneDex

    private static final class Answer {
        final int code; final String msg; final JSONObject data;
        Answer(int code, String msg, JSONObject data) { this.code = code; this.msg = msg; this.data = data; }
    }

    private static Answer ok(JSONObject data) { return new Answer(1001, "success", data); }
    private static Answer refused(String msg) { return new Answer(1002, msg, new JSONObject()); }

    private void quanedex(HttpExchange ex, String path) throws IOException {
        JSONObject req = null;
        try {
            req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // answered below as 1003
        }
        long timestamp = req == null ? 0 : req.optLong("timestamp", 0);
        Answer a;
        if (req == null) {
            a = new Answer(1003, "request body is not JSON", new JSONObject());
        } else if (!"POST".equals(ex.getRequestMethod())) {
            a = new Answer(1003, "POST only", new JSONObject());
        } else if (req.optJSONObject("data") == null) {
            a = new Answer(1003, "request has no data", new JSONObject());
        } else {
            try {
                a = route(path, req.optJSONObject("data"));
            } catch (RuntimeException e) {
                a = new Answer(1003, "server error: " + e, new JSONObject());
            }
            if (a == null) {
                send(ex, 404, "{\"error\":\"not found\"}");
                return;
            }
        }
        send(ex, 200, obj("timestamp", timestamp, "state", obj("code", a.code, "msg", a.msg), "data", a.data).toString());
    }

    private synchronized Answer route(String path, JSONObject d) {
        switch (path) {
            case "/game/info": return gameInfo(d);
            case "/user/login": return login(d);
            case "/user/guest": return guest(d);
            case "/user/facebook": return facebookLogin(d);
            case "/user/bind": return bind(d);
            case "/user/accesskey": return accessKey(d);
            case "/facebook/like": return facebookSync("like", d);
            case "/facebook/share": return facebookSync("share", d);
            case "/facebook/invite": return facebookSync("invite", d);
            case "/order/sync": return orderSync(d);
            default: return null;
        }
    }

    private Answer gameInfo(JSONObject d) {
        JSONObject info = gameInfo.optJSONObject(d.optString("game_id"));
        return info == null ? refused("unknown game id") : ok(info);
    }

    private String newAccount() {
        String id = String.valueOf(nextUserId++);
        accounts.add(id);
        return id;
    }

    private Answer login(JSONObject d) {
        String[] acc = named.get(d.optString("user_name"));
        if (acc == null || !acc[1].equals(d.optString("password"))) return refused("wrong user name or password");
        return ok(obj("user_id", acc[0], "user_name", d.optString("user_name")));
    }

    private Answer guest(JSONObject d) {
        String uniqueId = d.optString("unique_id");
        if (uniqueId.isEmpty()) return refused("missing unique_id");
        return ok(obj("user_id", guests.computeIfAbsent(uniqueId, k -> newAccount())));
    }

    private Answer facebookLogin(JSONObject d) {
        if (d.optString("token").isEmpty()) return refused("empty facebook token");
        String fbUserId = d.optString("fb_user_id");
        if (fbUserId.isEmpty()) return refused("missing fb_user_id");
        return ok(obj("user_id", fbUsers.computeIfAbsent(fbUserId, k -> newAccount())));
    }

    private Answer bind(JSONObject d) {
        String name = d.optString("user_name"), password = d.optString("password");
        String userId = guests.get(d.optString("unique_id"));
        if (userId == null || boundGuests.contains(userId)) return refused("no guest account for that unique_id");
        if (name.isEmpty() || password.isEmpty()) return refused("user name and password required");
        if (named.containsKey(name)) return refused("user name taken");
        named.put(name, new String[] {userId, password});
        boundGuests.add(userId);
        return ok(obj("user_id", userId));
    }

    private Answer accessKey(JSONObject d) {
        if (!accounts.contains(d.optString("account_id"))) return refused("unknown account");
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return ok(obj("access_id", String.valueOf(nextAccessId++), "access_key", key.toString()));
    }

    private Answer facebookSync(String kind, JSONObject d) {
        if (!fbSyncKeys.add(kind + "|" + d.optString("account_id") + "|" + d.optString("role_id"))) {
            return refused("already synced");
        }
        Map<String, String> rec = new LinkedHashMap<>();
        for (Iterator<String> it = d.keys(); it.hasNext(); ) {
            String k = it.next();
            rec.put(k, String.valueOf(d.opt(k)));
        }
        rec.put("kind", kind);
        fbSyncs.add(rec);
        return ok(new JSONObject());
    }

    private Answer orderSync(JSONObject d) {
        String orderId = d.optString("order_id");
        if (orderId.isEmpty()) return refused("missing order_id");
        if (d.optString("signature").isEmpty()) return new Answer(1003, "cannot verify the purchase: no signature", new JSONObject());
        if (!orders.add(orderId)) return refused("order already synced");
        return ok(obj("order_id", orderId));
    }

    // ---------------------------------------------------------------- LorbeRix game.php

    private JSONObject gamePhp(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), f);
        parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
        String action = f.getOrDefault("action", "");
        if ("connect".equals(f.get("mt"))) return connect(f.get("sdkx_token"));
        if (action.equals("api.Point!stepStart")) {
            String expected = md5Hex(f.get("step") + "," + f.get("state") + "," + f.get("deviceid"));
            expected = expected.substring(Math.max(0, expected.length() - 10));
            boolean signOk = expected.equals(f.get("sign"));
            f.put("sign_ok", String.valueOf(signOk));
            record(f);
            return obj("code", signOk ? 0 : 1, "msg", signOk ? "ok" : "bad sign");
        }
        if (action.equals("api.Error!setError")) {
            record(f);
            return obj("code", 0, "msg", "ok");
        }
        return obj("code", 1, "msg", "unknown action");
    }

    private synchronized void record(Map<String, String> fields) {
        fields.putIfAbsent("action", "");
        logPosts.add(Collections.unmodifiableMap(fields));
    }

    private JSONObject connect(String sdkxToken) {
        if (sdkxToken == null || sdkxToken.isEmpty()) return obj("errMsg", "missing sdkx_token");
        byte[] token = new byte[16];
        random.nextBytes(token);
        String accessToken = String.format("%032x", new BigInteger(1, token));
        // uid derived from the sdkx_token: the same token always gives the same uid
        String uid = String.valueOf(100000 + new BigInteger(1, md5(sdkxToken)).mod(BigInteger.valueOf(900000)).intValue());
        return obj("access_token", accessToken, "uid", uid);
    }

    /** Builds a JSON object from key, value, key, value, ... (android's org.json put() throws a checked exception). */
    private static JSONObject obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return new JSONObject(m);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String s) {
        return new BigInteger(1, md5(s)).toString(16);
    }
}
