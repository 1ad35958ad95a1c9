// Stand-in for the SDK's own server: an HTTPS server on port 443 of the loopback address that
// the hosts file gives the SDK's host names (127.0.0.1 by default). It answers the endpoints
// config.HostConfig names (and the /rest/v2/init that SdkInitializer posts to). It keeps accounts,
// tokens, orders and support-message counts in memory, checks the signature of signed requests,
// signs the data it returns (Crypto.sign's rule, with the app's private key), and reads the apps,
// the init config and the agreement texts from sdk-server.json beside it. Tests change its state
// through the static hooks below.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.syrelia.sdk.utils.Crypto;

import config.HostConfig;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SdkServer {

    /** The data file, on the test class path. */
    private static final String DATA_FILE = "/sdk-server.json";

    static final int OK = 200;
    static final int STATS_OK = 1200;
    static final int LOG_SAVED = 10770;
    static final int VPN_ON = 20200;
    static final int UNKNOWN_APP = 4001;
    static final int APP_REFUSED = 4003;
    static final int MISSING_PARAM = 4004;
    static final int BAD_SIGNATURE = 4010;
    static final int BAD_TOKEN = 4011;
    static final int ACCOUNT_TAKEN = 4020;
    static final int PASSWORDS_DIFFER = 4021;
    static final int WRONG_PASSWORD = 4022;
    static final int NO_ACCOUNT = 4023;
    static final int BANNED = 4030;

    private static HttpsServer server;
    private static ExecutorService executor;

    private static final Object lock = new Object();
    /** app id -> private key, in file order. */
    private static Map<String, String> apps;
    private static JSONObject config;
    private static Map<String, String> agreements;
    private static Map<String, String> refusedApps;
    private static List<Account> accounts;
    /** login token -> uuid */
    private static Map<String, String> tokens;
    /** app id + device id -> statistics token */
    private static Map<String, String> statsTokens;
    private static Map<String, Order> orders;
    private static List<Object[]> requests;
    private static int sequence;

    static final class Account {
        String appId, uuid, username, account, password, email, name, facebookId, googleId, deviceId,
                from, fcmToken;
        String wallet = "0";
        boolean banned;
        int supportMessages;
    }

    static final class Order {
        String id, appId, uuid, productId, extInfo, channel, receipt;
        boolean paid;
    }

    private SdkServer() {
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Starts the server on port 443 of the address the hosts file gives the SDK's API host, with
     * the key store named by -Dserver.keyStore and -Dserver.keyStorePassword, and loads the data file if it was not loaded. Does nothing when
     * already running.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        synchronized (lock) {
            if (apps == null) {
                load();
            }
        }
        char[] password = System.getProperty("server.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("server.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // The JDK's TLS code reads its named groups once, through the first security provider.
        // Read them now, before Robolectric puts Conscrypt first: Conscrypt rejects some of them.
        ssl.createSSLEngine();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(new URL(HostConfig.getApiHost()).getHost()), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", SdkServer::handle);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "sdk-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);
        https.start();
        server = https;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * Forgets every account, token, order, refusal and logged request, and reads the data file
     * again (undoing setConfig).
     */
    public static void reset() {
        synchronized (lock) {
            load();
        }
    }

    private static void load() {
        JSONObject data;
        try (InputStream in = SdkServer.class.getResourceAsStream(DATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException(DATA_FILE + " is not on the class path");
            }
            data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        apps = new LinkedHashMap<>();
        JSONObject appKeys = data.getJSONObject("apps");
        for (String id : appKeys.keySet()) {
            apps.put(id, appKeys.getString(id));
        }
        config = data.getJSONObject("config");
        agreements = new HashMap<>();
        JSONObject texts = data.getJSONObject("agreements");
        for (String type : texts.keySet()) {
            agreements.put(type, texts.getString(type));
        }
        refusedApps = new HashMap<>();
        accounts = new ArrayList<>();
        tokens = new HashMap<>();
        statsTokens = new HashMap<>();
        orders = new LinkedHashMap<>();
        requests = new ArrayList<>();
        sequence = 0;
    }

    // ---------------------------------------------------------------- test hooks

    /** The first app id in the data file. */
    public static String appId() {
        synchronized (lock) {
            ensureLoaded();
            return apps.keySet().iterator().next();
        }
    }

    /** The private key the server holds for an app id, or null. */
    public static String appKey(String appId) {
        synchronized (lock) {
            ensureLoaded();
            return apps.get(appId);
        }
    }

    /** Sets one field of the init config (a GameConfig field name; value any JSON value). */
    public static void setConfig(String field, Object value) {
        synchronized (lock) {
            ensureLoaded();
            config.put(field, value);
        }
    }

    /** From now on the init request of this app fails with this message. */
    public static void refuseApp(String appId, String message) {
        synchronized (lock) {
            ensureLoaded();
            refusedApps.put(appId, message);
        }
    }

    /** Bans the account with this username or uuid; false when there is none. */
    public static boolean banAccount(String usernameOrUuid) {
        synchronized (lock) {
            Account account = findAccount(usernameOrUuid);
            if (account == null) {
                return false;
            }
            account.banned = true;
            return true;
        }
    }

    /** One more support message waits for the account with this username or uuid. */
    public static boolean postSupportMessage(String usernameOrUuid) {
        synchronized (lock) {
            Account account = findAccount(usernameOrUuid);
            if (account == null) {
                return false;
            }
            account.supportMessages++;
            return true;
        }
    }

    /**
     * Registers an account for the first app (as a sign-up would) and returns a login token for
     * it.
     */
    public static String addAccount(String account, String password, String email) {
        synchronized (lock) {
            ensureLoaded();
            Account a = newAccount(appId(), "account");
            a.account = account;
            a.username = account;
            a.password = password;
            a.email = email;
            return issueToken(a);
        }
    }

    /** The fields of the account with this username or uuid, or null. */
    public static Map<String, String> account(String usernameOrUuid) {
        synchronized (lock) {
            return describe(findAccount(usernameOrUuid));
        }
    }

    /** The fields of the guest account of this device, or null. */
    public static Map<String, String> guestAccount(String deviceId) {
        synchronized (lock) {
            ensureLoaded();
            for (Account a : accounts) {
                if ("guest".equals(a.from) && deviceId.equals(a.deviceId)) {
                    return describe(a);
                }
            }
            return null;
        }
    }

    /** The fields of an order, or null. */
    public static Map<String, String> order(String orderId) {
        synchronized (lock) {
            ensureLoaded();
            Order o = orders.get(orderId);
            if (o == null) {
                return null;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("order_id", o.id);
            fields.put("app_id", o.appId);
            fields.put("uuid", o.uuid);
            fields.put("product_id", o.productId);
            fields.put("extInfo", o.extInfo);
            fields.put("channel", o.channel);
            fields.put("paid", String.valueOf(o.paid));
            fields.put("receipt", o.receipt);
            return fields;
        }
    }

    /** The params (query and form) of every request received for a path, oldest first. */
    public static List<Map<String, String>> requests(String path) {
        synchronized (lock) {
            ensureLoaded();
            List<Map<String, String>> found = new ArrayList<>();
            for (Object[] request : requests) {
                if (request[0].equals(path)) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> params = (Map<String, String>) request[1];
                    found.add(new LinkedHashMap<>(params));
                }
            }
            return found;
        }
    }

    /** One header (e.g. Host, SDKVersion) of every request received for a path, oldest first. */
    public static List<String> headers(String path, String name) {
        synchronized (lock) {
            ensureLoaded();
            List<String> found = new ArrayList<>();
            for (Object[] request : requests) {
                if (request[0].equals(path)) {
                    found.add(((Headers) request[2]).getFirst(name));
                }
            }
            return found;
        }
    }

    private static void ensureLoaded() {
        if (apps == null) {
            load();
        }
    }

    private static Map<String, String> describe(Account a) {
        if (a == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("uuid", a.uuid);
        fields.put("username", a.username);
        fields.put("account", a.account);
        fields.put("email", a.email);
        fields.put("name", a.name);
        fields.put("from", a.from);
        fields.put("facebook_id", a.facebookId);
        fields.put("google_id", a.googleId);
        fields.put("device_id", a.deviceId);
        fields.put("fcm_token", a.fcmToken);
        fields.put("banned", String.valueOf(a.banned));
        fields.put("support_messages", String.valueOf(a.supportMessages));
        return fields;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            Reply reply;
            synchronized (lock) {
                ensureLoaded();
                requests.add(new Object[]{path, params, exchange.getRequestHeaders()});
                reply = route(path, params);
            }
            byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
            exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    static final class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply route(String path, Map<String, String> p) {
        switch (path) {
            case "/rest/v2/init":
                return init(p);
            case "/api/v1/stats/init":
                return statsInit(p);
            case "/api/v1/service/event":
                return event(p);
            case "/api/v1/service/init":
                return webOrderId();
            case "/rest/v2/messages":
                return messages(p);
            case "/rest/v2.1/passport/signup":
                return signup(p);
            case "/rest/v2.1/passport/signin":
                return signin(p);
            case "/rest/v2.1/passport/try":
                return tryLogin(p);
            case "/rest/v2.1/passport/login_facebook":
                return socialLogin(p, "facebook");
            case "/rest/v2.1/passport/login_google":
            case "/rest/v2.1/passport/check":
                return socialLogin(p, "google");
            case "/rest/v2.1/passport/google":
                return googlePassportPage();
            case "/rest/v2/passport/reset":
                return resetPassword(p);
            case "/rest/v2/order/id":
                return tokenLogin(p);
            case "/rest/v2/order/create":
                return createOrder(p);
            case "/rest/v2/pay/notify/GooglePlay":
            case "/rest/v2/pay/notify/OneStore":
                return notifyPaid(p, p.get("order_id"), p.get("originalJson"), p.get("originalJson"));
            case "/rest/v2/pay/notify/Amazon":
                return notifyPaid(p, p.get("orderId"), p.get("receiptId"), null);
            case "/rest/v2/pay/notify/Samsung":
                return notifyPaid(p, samsungOrder(p), p.get("purchase_id"), null);
            case "/rest/v2/log/android":
                return paymentLog(p);
            case "/rest/v2/pay":
                return payPage(p, "web");
            case "/rest/v2/pay/mol":
                return payPage(p, "mol");
            case "/rest/v2/games/agreement":
                return agreement(p);
            default:
                if (path.startsWith("/web/")) {
                    return webPage(path.substring("/web/".length()), p);
                }
                return new Reply(404, "text/plain", "no such endpoint: " + path);
        }
    }

    // ---------------------------------------------------------------- endpoints

    /** Start-up: the app's init config, unless the app is unknown or refused. */
    private static Reply init(Map<String, String> p) {
        String appId = p.get("app_id");
        String key = apps.get(appId);
        if (key == null) {
            return fail(UNKNOWN_APP, "unknown app_id " + appId, null);
        }
        if (refusedApps.containsKey(appId)) {
            return fail(APP_REFUSED, refusedApps.get(appId), null);
        }
        Map<String, Object> data = new LinkedHashMap<>(config);
        data.put("app_id", appId);
        return success(OK, "success", data, key);
    }

    /** Statistics session: one token per app and device. */
    private static Reply statsInit(Map<String, String> p) {
        String appId = p.get("app_id");
        String key = apps.get(appId);
        if (key == null) {
            return fail(UNKNOWN_APP, "unknown app_id " + appId, null);
        }
        String deviceId = p.get("device_id");
        if (isEmpty(deviceId)) {
            return fail(MISSING_PARAM, "device_id is required", null);
        }
        String token = statsTokens.get(appId + "\n" + deviceId);
        if (token == null) {
            token = newToken();
            statsTokens.put(appId + "\n" + deviceId, token);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        return success(STATS_OK, "success", data, key);
    }

    /** A statistics event; it is kept in the request log. */
    private static Reply event(Map<String, String> p) {
        String appId = null;
        for (Map.Entry<String, String> entry : statsTokens.entrySet()) {
            if (entry.getValue().equals(p.get("token"))) {
                appId = entry.getKey().substring(0, entry.getKey().indexOf('\n'));
            }
        }
        if (appId == null) {
            return fail(BAD_TOKEN, "unknown statistics token", null);
        }
        if (isEmpty(p.get("event"))) {
            return fail(MISSING_PARAM, "event is required", null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("event", p.get("event"));
        return success(STATS_OK, "success", data, apps.get(appId));
    }

    /** A new order id for web payment; the pay page fills in the rest. */
    private static Reply webOrderId() {
        String appId = appId();
        Order order = newOrder(appId, null, null, null, "web");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", order.id);
        return success(OK, "success", data, apps.get(appId));
    }

    /** The poll: waiting support messages and the ban flag of an account. */
    private static Reply messages(Map<String, String> p) {
        String appId = p.get("app_id");
        String key = apps.get(appId);
        if (key == null) {
            return fail(UNKNOWN_APP, "unknown app_id " + appId, null);
        }
        Account account = null;
        for (Account a : accounts) {
            if (a.appId.equals(appId) && a.username.equals(p.get("username"))) {
                account = a;
            }
        }
        if (account == null) {
            return fail(NO_ACCOUNT, "no account " + p.get("username"), null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msg_cs", account.supportMessages);
        data.put("banned", account.banned ? "Y" : "N");
        return success(OK, "success", data, key);
    }

    private static Reply signup(Map<String, String> p) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        String name = p.get("account");
        if (isEmpty(name) || isEmpty(p.get("password"))) {
            return fail(MISSING_PARAM, "account and password are required", null);
        }
        if (!p.get("password").equals(p.get("confirm_password"))) {
            return fail(PASSWORDS_DIFFER, "the passwords differ", null);
        }
        for (Account a : accounts) {
            if (a.appId.equals(p.get("app_id")) && (name.equals(a.account) || name.equals(a.username))) {
                return fail(ACCOUNT_TAKEN, "account " + name + " already exists", null);
            }
        }
        Account a = newAccount(p.get("app_id"), "account");
        a.account = name;
        a.username = name;
        a.password = p.get("password");
        a.email = p.get("email");
        a.deviceId = p.get("device_id");
        return loginResult(a, true, key);
    }

    private static Reply signin(Map<String, String> p) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        for (Account a : accounts) {
            if (a.appId.equals(p.get("app_id")) && a.account != null && a.account.equals(p.get("account"))
                    && a.password != null && a.password.equals(p.get("password"))) {
                if (a.banned) {
                    return fail(BANNED, "account banned", null);
                }
                return loginResult(a, false, key);
            }
        }
        return fail(WRONG_PASSWORD, "wrong account or password", null);
    }

    /** Guest login: one account per app and device id. */
    private static Reply tryLogin(Map<String, String> p) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        String deviceId = p.get("device_id");
        if (isEmpty(deviceId)) {
            return fail(MISSING_PARAM, "device_id is required", null);
        }
        for (Account a : accounts) {
            if (a.appId.equals(p.get("app_id")) && "guest".equals(a.from) && deviceId.equals(a.deviceId)) {
                if (a.banned) {
                    return fail(BANNED, "account banned", null);
                }
                return loginResult(a, false, key);
            }
        }
        Account a = newAccount(p.get("app_id"), "guest");
        a.username = "guest" + a.uuid;
        a.deviceId = deviceId;
        return loginResult(a, true, key);
    }

    /** Facebook or Google login: the account param is that service's user id. */
    private static Reply socialLogin(Map<String, String> p, String service) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        String id = p.get("account");
        if (isEmpty(id)) {
            return fail(MISSING_PARAM, "account is required", null);
        }
        for (Account a : accounts) {
            String known = "facebook".equals(service) ? a.facebookId : a.googleId;
            if (a.appId.equals(p.get("app_id")) && id.equals(known)) {
                if (a.banned) {
                    return fail(BANNED, "account banned", null);
                }
                return loginResult(a, false, key);
            }
        }
        Account a = newAccount(p.get("app_id"), service);
        a.username = ("facebook".equals(service) ? "fb" : "gg") + a.uuid;
        if ("facebook".equals(service)) {
            a.facebookId = id;
        } else {
            a.googleId = id;
        }
        a.email = p.get("email");
        a.name = p.get("name");
        return loginResult(a, true, key);
    }

    /** The page the SDK web view loads for Google sign-in on the web. */
    private static Reply googlePassportPage() {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Google sign-in</title></head><body>"
                + "<h3>Google sign-in</h3>"
                + "<form onsubmit=\"window.Morefun.GG_Login(this.gid.value, '', this.gname.value); return false;\">"
                + "<p>Google id <input name=\"gid\"></p><p>Name <input name=\"gname\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form></body></html>";
        return new Reply(200, "text/html", page);
    }

    private static Reply resetPassword(Map<String, String> p) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        String email = p.get("email");
        for (Account a : accounts) {
            if (!isEmpty(email) && email.equals(a.email) && apps.get(a.appId).equals(key)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("email", email);
                data.put("username", a.username);
                return success(OK, "a reset mail was sent to " + email, data, key);
            }
        }
        return fail(NO_ACCOUNT, "no account with the email " + email, null);
    }

    /** Token login (the SDK posts it to /rest/v2/order/id); fcm_token is sent unsigned. */
    private static Reply tokenLogin(Map<String, String> p) {
        String key = signer(p, "fcm_token");
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        Account a = tokenAccount(p.get("token"));
        if (a == null || !apps.get(a.appId).equals(key)) {
            return fail(BAD_TOKEN, "invalid token", null);
        }
        if (a.banned) {
            return fail(BANNED, "account banned", null);
        }
        if (p.containsKey("fcm_token")) {
            a.fcmToken = p.get("fcm_token");
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("uuid", a.uuid);
        user.put("username", a.username);
        user.put("from", a.from);
        user.put("account_status", "normal");
        user.put("wallet", a.wallet);
        if ("1".equals(p.get("vpn_status"))) {
            return fail(VPN_ON, "Logging in through a VPN is not allowed; turn the VPN off.", signed(user, key));
        }
        return success(OK, "success", user, key);
    }

    private static Reply createOrder(Map<String, String> p) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        Account a = tokenAccount(p.get("token"));
        if (a == null || !a.uuid.equals(p.get("uuid")) || !a.appId.equals(p.get("app_id"))) {
            return fail(BAD_TOKEN, "invalid token", null);
        }
        if (isEmpty(p.get("product_id"))) {
            return fail(MISSING_PARAM, "product_id is required", null);
        }
        Order order = newOrder(a.appId, a.uuid, p.get("product_id"), p.get("extInfo"),
                p.get("tag") != null ? p.get("tag") : "store");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_id", order.id);
        return success(OK, "success", data, key);
    }

    /**
     * A store reports a purchase for an order: "ok" marks it paid (again "ok" for the same
     * receipt); any other answer is the reason it was not.
     */
    private static Reply notifyPaid(Map<String, String> p, String orderId, String receipt, String purchaseJson) {
        if (signer(p) == null) {
            return new Reply(200, "text/plain", "signature error");
        }
        Order order = orderId == null ? null : orders.get(orderId);
        if (order == null || order.uuid == null) {
            return new Reply(200, "text/plain", "order not found");
        }
        if (isEmpty(receipt)) {
            return new Reply(200, "text/plain", "receipt missing");
        }
        if (purchaseJson != null) {
            try {
                String product = JSON.parseObject(purchaseJson).getString("productId");
                if (product != null && !product.equals(order.productId)) {
                    return new Reply(200, "text/plain", "product does not match the order");
                }
            } catch (RuntimeException e) {
                return new Reply(200, "text/plain", "receipt unreadable");
            }
        }
        if (order.paid && !receipt.equals(order.receipt)) {
            return new Reply(200, "text/plain", "order already paid");
        }
        order.paid = true;
        order.receipt = receipt;
        return new Reply(200, "text/plain", "ok");
    }

    /**
     * Samsung's verify names no order: the order already paid with this purchase id, else the
     * newest unpaid order of this account for this product (the one the player just paid).
     */
    private static String samsungOrder(Map<String, String> p) {
        String newest = null;
        for (Order order : orders.values()) {
            if (order.paid && order.receipt.equals(p.get("purchase_id"))) {
                return order.id;
            }
            if (!order.paid && order.uuid != null && order.uuid.equals(p.get("uuid"))
                    && order.productId != null && order.productId.equals(p.get("product_id"))) {
                newest = order.id;
            }
        }
        return newest;
    }

    /** A failed payment reported by the SDK; kept in the request log. */
    private static Reply paymentLog(Map<String, String> p) {
        String key = signer(p);
        if (key == null) {
            return fail(BAD_SIGNATURE, "signature error", null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_id", p.get("order_id"));
        return success(LOG_SAVED, "log saved", data, key);
    }

    /** The web pay page (web: for the order from /api/v1/service/init; mol: makes an order). */
    private static Reply payPage(Map<String, String> p, String channel) {
        String key = signer(p);
        if (key == null) {
            return page(403, "Payment", "signature error");
        }
        Account a = tokenAccount(p.get("token"));
        if (a == null || !a.uuid.equals(p.get("uuid"))) {
            return page(403, "Payment", "invalid token");
        }
        Order order;
        if ("web".equals(channel)) {
            order = orders.get(p.get("order_id"));
            if (order == null || order.uuid != null) {
                return page(404, "Payment", "order not found");
            }
            order.appId = a.appId;
            order.uuid = a.uuid;
            order.productId = p.get("product_id");
            order.extInfo = p.get("extInfo");
        } else {
            order = newOrder(a.appId, a.uuid, p.get("product_id"), p.get("extInfo"), channel);
        }
        return page(200, "Payment", "Order " + order.id + " for " + a.username
                + (order.productId != null ? ", product " + order.productId : "") + ": waiting for payment.");
    }

    private static Reply agreement(Map<String, String> p) {
        String text = agreements.get(p.get("type"));
        if (!apps.containsKey(p.get("app_id")) || text == null) {
            return new Reply(404, "text/plain", "no agreement " + p.get("type"));
        }
        return new Reply(200, "text/html", text);
    }

    /** The service pages the init config links to (customer service, user centre). */
    private static Reply webPage(String name, Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : p.entrySet()) {
            if (!"token".equals(entry.getKey())) {
                text.append(entry.getKey()).append(": ").append(entry.getValue()).append("; ");
            }
        }
        Account a = tokenAccount(p.get("token"));
        if (a != null) {
            text.append("signed in as ").append(a.username);
        }
        return page(200, name, text.toString());
    }

    // ---------------------------------------------------------------- state helpers

    private static Account newAccount(String appId, String from) {
        Account a = new Account();
        a.appId = appId;
        a.uuid = String.valueOf(10000000 + (++sequence));
        a.from = from;
        accounts.add(a);
        return a;
    }

    private static Account findAccount(String usernameOrUuid) {
        ensureLoaded();
        for (Account a : accounts) {
            if (usernameOrUuid.equals(a.uuid) || usernameOrUuid.equals(a.username)) {
                return a;
            }
        }
        return null;
    }

    private static Account tokenAccount(String token) {
        String uuid = token == null ? null : tokens.get(token);
        return uuid == null ? null : findAccount(uuid);
    }

    private static String issueToken(Account a) {
        String token = newToken();
        tokens.put(token, a.uuid);
        return token;
    }

    private static Order newOrder(String appId, String uuid, String productId, String extInfo, String channel) {
        Order order = new Order();
        order.id = String.format("%d%04d", System.currentTimeMillis(), ++sequence % 10000);
        order.appId = appId;
        order.uuid = uuid;
        order.productId = productId;
        order.extInfo = extInfo;
        order.channel = channel;
        orders.put(order.id, order);
        return order;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Reply loginResult(Account a, boolean isNew, String key) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("new", isNew ? 1 : 0);
        data.put("token", issueToken(a));
        data.put("username", a.username);
        return success(OK, "success", data, key);
    }

    // ---------------------------------------------------------------- signing and replies

    /**
     * The key of the app whose signature the request carries (over all params but signature and
     * the unsigned ones), or null. With an app_id only that app's key is tried, else every app's.
     */
    private static String signer(Map<String, String> p, String... unsigned) {
        String signature = p.get("signature");
        if (signature == null) {
            return null;
        }
        Map<String, Object> signedParams = new HashMap<>(p);
        signedParams.remove("signature");
        for (String name : unsigned) {
            signedParams.remove(name);
        }
        List<String> keys = new ArrayList<>();
        if (p.containsKey("app_id")) {
            if (apps.containsKey(p.get("app_id"))) {
                keys.add(apps.get(p.get("app_id")));
            }
        } else {
            keys.addAll(apps.values());
        }
        for (String key : keys) {
            if (Crypto.sign(signedParams, key).equals(signature)) {
                return key;
            }
        }
        return null;
    }

    private static Map<String, Object> signed(Map<String, Object> data, String key) {
        Map<String, Object> result = new LinkedHashMap<>(data);
        result.put("signature", Crypto.sign(result, key));
        return result;
    }

    private static Reply success(int messageCode, String message, Map<String, Object> data, String key) {
        return envelope("success", messageCode, message, signed(data, key));
    }

    private static Reply fail(int messageCode, String message, Object data) {
        return envelope("fail", messageCode, message, data);
    }

    private static Reply envelope(String status, int messageCode, String message, Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("serverTime", System.currentTimeMillis() / 1000);
        body.put("messageCode", messageCode);
        body.put("message", message);
        body.put("data", data);
        return new Reply(200, "application/json", JSON.toJSONString(body));
    }

    private static Reply page(int code, String title, String text) {
        return new Reply(code, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body><h3>" + escape(title) + "</h3><p>" + escape(text)
                + "</p></body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
