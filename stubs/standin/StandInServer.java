/*
 * A stand-in for the payments API, the merchant backend and the telemetry RPC service, written for
 * this project so that its client code can run and be tested without any outside server. It
 * listens on 127.0.0.1 only, keeps all state in memory, and computes every answer from the
 * request it is given. It prints one line per handled request: method, path, status.
 */
package standin;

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
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String IRE = "invalid_request_error";
    private static final String CARD = "payment_method_data[card_present]";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final Pattern INTENT_PATH = Pattern.compile("/v1/payment_intents/([^/]+)(?:/(confirm|cancel))?");
    private static final Pattern DETACH_PATH = Pattern.compile("/v1/payment_methods/([^/]+)/detach");
    private static final Pattern METHOD_TYPE = Pattern.compile("payment_method_types\\[(\\d+)]");
    private static final Pattern METADATA = Pattern.compile("metadata\\[(.+)]");
    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})[=Dd](\\d{2})(\\d{2}).*");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> connectionTokens = new ConcurrentHashMap<>();
    private final Map<String, String> apiSessions = new ConcurrentHashMap<>();
    private final Set<String> rpcSessions = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> intents = new HashMap<>();
    private final Map<String, JsonObject> methods = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();
    private final List<JsonObject> traces = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();

    private record Reply(int status, JsonElement body) {}

    private record Card(String brand, String last4, int expMonth, int expYear, String fingerprint, String name) {}

    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient JsonObject error;

        Failure(int status, JsonObject error) {
            super(null, null, false, false);
            this.status = status;
            this.error = error;
        }
    }

    public StandInServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void forgetSessions() {
        apiSessions.clear();
    }

    public List<JsonObject> traces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }

    public List<JsonObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public synchronized JsonObject paymentIntent(String id) {
        JsonObject intent = intents.get(id);
        return intent == null ? null : intent.deepCopy();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        s.start();
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            reply = route(method, path, ex.getRequestURI().getRawQuery(), raw, ex.getRequestHeaders());
        } catch (Failure f) {
            reply = new Reply(f.status, obj("error", f.error));
        } catch (RuntimeException e) {
            reply = new Reply(500, obj("error", error("api_error", null, "Stand-in failure: " + e, null)));
        }
        byte[] out = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("request-id", newId("req_", 14));
        System.out.println(method + " " + path + " " + reply.status());
        ex.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(String method, String path, String query, byte[] raw, Headers headers) {
        boolean post = method.equals("POST");
        if (post && path.endsWith("/GatorService")) return rpc(raw);
        if (method.equals("GET") && path.equals("/getTerminalConnectionToken")) return connectionToken(parseForm(query));
        if (post && path.equals("/capturePaymentIntent")) return capture(parseForm(query));
        Map<String, String> form = parseForm(new String(raw, StandardCharsets.UTF_8));
        Matcher intentPath = INTENT_PATH.matcher(path);
        Matcher detachPath = DETACH_PATH.matcher(path);
        if (post && path.equals("/v1/terminal/connection_tokens/generate_pos_rpc_session")) {
            connectionAccount(headers);
            String token = newId("rpc_", 32);
            rpcSessions.add(token);
            return new Reply(200, obj("sdk_rpc_session_token", token));
        }
        if (post && path.equals("/v1/terminal/connection_tokens/activate")) return activate(headers, form);
        if (post && path.equals("/v1/payment_intents")) return create(sessionAccount(headers), form);
        if (intentPath.matches() && method.equals(intentPath.group(2) == null ? "GET" : "POST")) {
            String account = sessionAccount(headers);
            String id = intentPath.group(1);
            if (intentPath.group(2) == null) return new Reply(200, intent(account, id).deepCopy());
            return intentPath.group(2).equals("confirm") ? confirm(account, id, form) : cancel(account, id);
        }
        if (post && path.equals("/v1/terminal/read_card_payment_method")) return readCard(sessionAccount(headers), form);
        if (post && detachPath.matches()) return detach(sessionAccount(headers), detachPath.group(1));
        throw fail(404, IRE, null, "Unrecognized request URL (" + method + ": " + path + ").", null);
    }

    private Reply connectionToken(Map<String, String> query) {
        String account = query.get("accountid");
        if (account == null || account.isBlank()) throw missing("accountid");
        String secret = newId("pst_test_", 32);
        connectionTokens.put(secret, account);
        return new Reply(200, obj("secret", secret));
    }

    private Reply activate(Headers headers, Map<String, String> form) {
        String account = connectionAccount(headers);
        String serial = form.getOrDefault("device_serial_number", form.get("reader[device_uuid]"));
        String session = newId("ses_", 32);
        apiSessions.put(session, account);
        String readerId = "tmr_" + base62(sha256(serial != null ? serial : bearer(headers)), 14);
        return new Reply(200, obj("account_id", account, "session_token", session, "reader_id", readerId));
    }

    /**
     * This stub ignores form keys it does not know, unlike the real payments API, which rejects a
     * request that carries an unknown parameter.
     */
    private synchronized Reply create(String account, Map<String, String> form) {
        long amount = amount(form.get("amount"), "amount");
        String currency = form.get("currency");
        if (currency == null || currency.isBlank()) throw missing("currency");
        // Any three ASCII letters pass here, so a code such as "zzz" creates an intent; the real
        // API accepts only currencies it supports.
        if (!currency.matches("[A-Za-z]{3}")) throw fail(400, IRE, null, "Invalid currency: " + currency + ".", "currency");
        String capture = form.getOrDefault("capture_method", "automatic");
        if (!capture.equals("manual") && !capture.equals("automatic")) {
            throw fail(400, IRE, null, "Invalid capture_method: " + capture + ".", "capture_method");
        }
        TreeMap<Integer, String> indexed = new TreeMap<>();
        form.forEach((k, v) -> {
            Matcher m = METHOD_TYPE.matcher(k);
            if (m.matches()) indexed.put(Integer.parseInt(m.group(1)), v);
        });
        JsonArray types = new JsonArray();
        (indexed.isEmpty() ? List.of("card_present") : indexed.values()).forEach(types::add);
        String id = newId("pi_", 24);
        JsonObject pi = obj("id", id, "object", "payment_intent", "amount", amount, "amount_capturable", 0,
                "amount_received", 0, "capture_method", capture, "client_secret", id + "_secret_" + newId("", 24),
                "created", Instant.now().getEpochSecond(), "currency", currency.toLowerCase(),
                "customer", form.get("customer"), "description", form.get("description"), "livemode", false,
                "metadata", metadata(form), "payment_method", null, "payment_method_types", types);
        for (String key : List.of("receipt_email", "statement_descriptor", "on_behalf_of", "transfer_group")) {
            if (form.containsKey(key)) pi.addProperty(key, form.get(key));
        }
        if (form.containsKey("application_fee_amount")) {
            pi.addProperty("application_fee_amount", amount(form.get("application_fee_amount"), "application_fee_amount"));
        }
        if (form.containsKey("transfer_data[destination]")) {
            pi.add("transfer_data", obj("destination", form.get("transfer_data[destination]")));
        }
        pi.addProperty("status", "requires_payment_method");
        pi.add("charges", obj("object", "list", "data", new JsonArray(), "has_more", false, "total_count", 0,
                "url", "/v1/charges?payment_intent=" + id));
        intents.put(id, pi);
        owners.put(id, account);
        return new Reply(200, pi.deepCopy());
    }

    private synchronized Reply confirm(String account, String id, Map<String, String> form) {
        JsonObject pi = intent(account, id);
        String status = pi.get("status").getAsString();
        if (!status.equals("requires_payment_method") && !status.equals("requires_confirmation")) {
            throw unexpectedState(pi, "confirm");
        }
        Card card = card(form);
        long amount = pi.get("amount").getAsLong();
        // The decline here depends on the amount alone: 1205 is declined and 1250 is not, whatever
        // card data is sent, while a real decline comes from the card and its issuer.
        if (amount % 100 == 5) {
            Failure decline = fail(402, "card_error", "card_declined", "Your card was declined.", null);
            decline.error.addProperty("decline_code", "generic_decline");
            decline.error.add("payment_intent", pi.deepCopy());
            throw decline;
        }
        boolean manual = pi.get("capture_method").getAsString().equals("manual");
        String methodId = newId("pm_", 24);
        JsonObject present = cardJson(card);
        present.addProperty("read_method", form.get(CARD + "[read_method]"));
        if (card.name() != null) present.addProperty("cardholder_name", card.name());
        JsonObject charge = obj("id", newId("ch_", 24), "object", "charge", "amount", amount, "amount_refunded", 0,
                "captured", !manual, "created", Instant.now().getEpochSecond(), "currency", pi.get("currency"),
                "livemode", false, "paid", true, "payment_intent", id, "payment_method", methodId,
                "payment_method_details", obj("type", "card_present", "card_present", present),
                "refunded", false, "status", "succeeded");
        JsonObject charges = pi.getAsJsonObject("charges");
        charges.getAsJsonArray("data").add(charge);
        charges.addProperty("total_count", charges.getAsJsonArray("data").size());
        pi.addProperty("payment_method", methodId);
        pi.addProperty("status", manual ? "requires_capture" : "succeeded");
        pi.addProperty("amount_capturable", manual ? amount : 0);
        pi.addProperty("amount_received", manual ? 0 : amount);
        return new Reply(200, pi.deepCopy());
    }

    private synchronized Reply cancel(String account, String id) {
        JsonObject pi = intent(account, id);
        String status = pi.get("status").getAsString();
        if (!List.of("requires_payment_method", "requires_confirmation", "requires_capture").contains(status)) {
            throw unexpectedState(pi, "cancel");
        }
        for (JsonElement charge : pi.getAsJsonObject("charges").getAsJsonArray("data")) {
            JsonObject c = charge.getAsJsonObject();
            if (!c.get("captured").getAsBoolean()) {
                c.addProperty("refunded", true);
                c.add("amount_refunded", c.get("amount"));
            }
        }
        pi.addProperty("status", "canceled");
        pi.addProperty("amount_capturable", 0);
        pi.addProperty("canceled_at", Instant.now().getEpochSecond());
        return new Reply(200, pi.deepCopy());
    }

    private synchronized Reply capture(Map<String, String> query) {
        String id = query.get("paymentIntentId");
        String account = query.get("accountId");
        if (id == null || id.isBlank()) throw missing("paymentIntentId");
        JsonObject pi = intents.get(id);
        if (pi == null || (account != null && !account.isEmpty() && !account.equals(owners.get(id)))) {
            throw fail(400, IRE, "resource_missing", "No such payment_intent: '" + id + "'", "paymentIntentId");
        }
        if (!pi.get("status").getAsString().equals("requires_capture")) throw unexpectedState(pi, "capture");
        for (JsonElement charge : pi.getAsJsonObject("charges").getAsJsonArray("data")) {
            charge.getAsJsonObject().addProperty("captured", true);
        }
        pi.addProperty("status", "succeeded");
        pi.add("amount_received", pi.get("amount"));
        pi.addProperty("amount_capturable", 0);
        return new Reply(200, pi.deepCopy());
    }

    private synchronized Reply readCard(String account, Map<String, String> form) {
        Card card = card(form);
        String id = newId("pm_", 24);
        JsonObject pm = obj("id", id, "object", "payment_method", "type", "card_present",
                "created", Instant.now().getEpochSecond(), "customer", form.get("customer"), "livemode", false,
                "metadata", metadata(form), "card", cardJson(card));
        methods.put(id, pm);
        owners.put(id, account);
        return new Reply(200, pm.deepCopy());
    }

    private synchronized Reply detach(String account, String id) {
        JsonObject pm = methods.get(id);
        if (pm == null || !account.equals(owners.get(id))) {
            throw fail(404, IRE, "resource_missing", "No such PaymentMethod: '" + id + "'", "payment_method");
        }
        // Detach succeeds here even when the payment method has no customer; the real API returns
        // an error for a payment method that is not attached to a customer.
        pm.add("customer", JsonNull.INSTANCE);
        return new Reply(200, pm.deepCopy());
    }

    private Reply rpc(byte[] raw) {
        JsonObject payload;
        JsonObject content;
        try {
            payload = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            String encoded = payload.get("content").getAsString().replaceAll("\\s", "");
            byte[] decoded;
            try {
                decoded = Base64.getDecoder().decode(encoded);
            } catch (IllegalArgumentException e) {
                decoded = Base64.getUrlDecoder().decode(encoded);
            }
            content = JsonParser.parseString(new String(decoded, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return new Reply(400, rpcAnswer("BAD_REQUEST", "INVALID_REQUEST"));
        }
        JsonElement token = payload.get("session_token");
        if (token == null || !token.isJsonPrimitive() || !rpcSessions.contains(token.getAsString())) {
            return new Reply(200, rpcAnswer("RPC_OK", "INVALID_SESSION_TOKEN"));
        }
        keep(content, "proxy_traces", traces);
        keep(content, "proxy_events", events);
        return new Reply(200, rpcAnswer("RPC_OK", "OK"));
    }

    private static void keep(JsonObject content, String key, List<JsonObject> into) {
        if (!content.has(key) || !content.get(key).isJsonArray()) return;
        synchronized (into) {
            for (JsonElement e : content.getAsJsonArray(key)) {
                if (e.isJsonObject()) into.add(e.getAsJsonObject());
            }
        }
    }

    private JsonObject rpcAnswer(String rpcCode, String appCode) {
        return obj("rpc_error_code", rpcCode, "app_error_code", appCode, "request_id", newId("req_", 14));
    }

    private String connectionAccount(Headers headers) {
        String token = bearer(headers);
        String account = token == null ? null : connectionTokens.get(token);
        if (account == null) throw fail(401, "authentication_error", null, "Unknown connection token.", null);
        return account;
    }

    private String sessionAccount(Headers headers) {
        String token = bearer(headers);
        String account = token == null ? null : apiSessions.get(token);
        if (account == null) throw fail(401, IRE, "api_key_expired", "The API session token is expired or unknown.", null);
        return account;
    }

    private static String bearer(Headers headers) {
        String auth = headers.getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private JsonObject intent(String account, String id) {
        JsonObject pi = intents.get(id);
        if (pi == null || !account.equals(owners.get(id))) {
            throw fail(404, IRE, "resource_missing", "No such payment_intent: '" + id + "'", "intent");
        }
        return pi;
    }

    private static Failure unexpectedState(JsonObject pi, String action) {
        String status = pi.get("status").getAsString();
        Failure f = fail(400, IRE, "payment_intent_unexpected_state",
                "This PaymentIntent's status is " + status + ", so it cannot " + action + ".", null);
        f.error.add("payment_intent", pi.deepCopy());
        return f;
    }

    private static long amount(String value, String param) {
        if (value == null || value.isBlank()) throw missing(param);
        try {
            long amount = Long.parseLong(value.trim());
            if (amount >= 0 && amount <= 99_999_999L) return amount;
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw fail(400, IRE, null, "Invalid integer: " + value + ".", param);
    }

    private static JsonObject metadata(Map<String, String> form) {
        JsonObject metadata = new JsonObject();
        form.forEach((k, v) -> {
            Matcher m = METADATA.matcher(k);
            if (m.matches()) metadata.addProperty(m.group(1), v);
        });
        return metadata;
    }

    private static Card card(Map<String, String> form) {
        if (!"card_present".equals(form.get("payment_method_data[type]"))) {
            throw fail(400, IRE, "parameter_missing", "payment_method_data[type] must be card_present.",
                    "payment_method_data[type]");
        }
        String type = form.get(CARD + "[type]");
        if ("encrypted_emv".equals(type)) return cardFrom(required(form, CARD + "[emv_data]"), true);
        if ("encrypted_track_data".equals(type)) {
            required(form, CARD + "[track_2_ksn]");
            return cardFrom(required(form, CARD + "[track_2]"), false);
        }
        throw fail(400, IRE, "parameter_missing", "No card data: " + CARD + "[type] is " + type + ".", CARD + "[type]");
    }

    private static String required(Map<String, String> form, String key) {
        String value = form.get(key);
        if (value == null || value.isEmpty()) throw missing(key);
        return value;
    }

    /**
     * Where the data yields no readable expiry or card number, this stub still returns a card,
     * taking expiry month, year and last4 from a hash of the raw data; for example "ABC" as track
     * data gives a hash-derived last4 and a year one to five years ahead, whereas the real API
     * reports what the card itself carries.
     */
    private static Card cardFrom(String data, boolean emv) {
        byte[] h = sha256(data);
        String brand = null;
        String pan = null;
        String name = null;
        String expiry = null;
        int month = 1 + (h[4] & 0xff) % 12;
        int year = Year.now().getValue() + 1 + (h[5] & 0xff) % 5;
        Map<String, byte[]> tlv = emv ? parseTlv(data) : null;
        if (tlv != null) {
            if (tlv.containsKey("5F24")) expiry = HEX.formatHex(tlv.get("5F24"));
            if (tlv.containsKey("4F")) brand = brandForAid(HEX.formatHex(tlv.get("4F")));
            if (tlv.containsKey("5F20")) name = new String(tlv.get("5F20"), StandardCharsets.ISO_8859_1).trim();
            if (tlv.containsKey("5A")) pan = HEX.formatHex(tlv.get("5A")).replace("F", "");
            else if (tlv.containsKey("57")) pan = HEX.formatHex(tlv.get("57")).split("D")[0];
        } else if (!emv) {
            Matcher t = TRACK2.matcher(data.trim());
            if (t.matches()) {
                pan = t.group(1);
                expiry = t.group(2) + t.group(3);
            }
        }
        if (expiry != null && expiry.matches("\\d{4}.*")) {
            int mm = Integer.parseInt(expiry.substring(2, 4));
            if (mm >= 1 && mm <= 12) {
                year = 2000 + Integer.parseInt(expiry.substring(0, 2));
                month = mm;
            }
        }
        if (pan != null && !pan.matches("\\d{8,19}")) pan = null;
        if (brand == null) brand = pan == null ? "unknown" : brandForPan(pan);
        int hashed = ((h[0] & 0x7f) << 24 | (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff)) % 10000;
        String last4 = pan != null ? pan.substring(pan.length() - 4) : String.format("%04d", hashed);
        String fingerprint = base62(pan != null ? sha256(pan) : h, 16);
        return new Card(brand, last4, month, year, fingerprint, name == null || name.isEmpty() ? null : name);
    }

    private static JsonObject cardJson(Card card) {
        // Country is always "US" and funding always "credit" in this stub, whereas the real API
        // reports the country and funding type of the card that was read.
        return obj("brand", card.brand(), "country", "US", "exp_month", card.expMonth(), "exp_year", card.expYear(),
                "fingerprint", card.fingerprint(), "funding", "credit", "last4", card.last4());
    }

    private static String brandForAid(String aid) {
        if (aid.startsWith("A000000003")) return "visa";
        if (aid.startsWith("A000000004")) return "mastercard";
        if (aid.startsWith("A000000025")) return "amex";
        if (aid.startsWith("A000000152")) return "discover";
        return "unknown";
    }

    private static String brandForPan(String pan) {
        int two = Integer.parseInt(pan.substring(0, 2));
        int four = Integer.parseInt(pan.substring(0, 4));
        if (pan.startsWith("4")) return "visa";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) return "mastercard";
        if (two == 34 || two == 37) return "amex";
        if (four == 6011 || two == 65) return "discover";
        return "unknown";
    }

    private static Map<String, byte[]> parseTlv(String text) {
        String s = text.replaceAll("\\s", "");
        if (s.isEmpty() || s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]+")) return null;
        byte[] b = HEX.parseHex(s);
        Map<String, byte[]> out = new HashMap<>();
        return walk(b, 0, b.length, out, 0) && !out.isEmpty() ? out : null;
    }

    private static boolean walk(byte[] b, int pos, int end, Map<String, byte[]> out, int depth) {
        while (pos < end) {
            if (b[pos] == 0x00 || b[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int start = pos;
            boolean constructed = (b[pos] & 0x20) != 0;
            if ((b[pos++] & 0x1F) == 0x1F) {
                do {
                    if (pos >= end) return false;
                } while ((b[pos++] & 0x80) != 0);
            }
            String tag = HEX.formatHex(b, start, pos);
            if (pos >= end) return false;
            int len = b[pos++] & 0xFF;
            if (len == 0x80) return false;
            if (len > 0x80) {
                int n = len - 0x80;
                if (n > 3 || pos + n > end) return false;
                len = 0;
                for (int i = 0; i < n; i++) len = (len << 8) | (b[pos++] & 0xFF);
            }
            if (len > end - pos) return false;
            if (constructed && depth < 8) {
                if (!walk(b, pos, pos + len, out, depth + 1)) return false;
            } else {
                out.putIfAbsent(tag, Arrays.copyOfRange(b, pos, pos + len));
            }
            pos += len;
        }
        return true;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return form;
        try {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            throw fail(400, IRE, null, "Malformed form encoding: " + e.getMessage(), null);
        }
        return form;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static Failure missing(String param) {
        return fail(400, IRE, "parameter_missing", "Missing required param: " + param + ".", param);
    }

    private static Failure fail(int status, String type, String code, String message, String param) {
        return new Failure(status, error(type, code, message, param));
    }

    private static JsonObject error(String type, String code, String message, String param) {
        JsonObject e = obj("type", type, "code", code, "message", message, "param", param);
        e.entrySet().removeIf(entry -> entry.getValue().isJsonNull());
        return e;
    }

    private String newId(String prefix, int length) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    private static String base62(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(ALNUM.charAt((bytes[i % bytes.length] & 0xff) % ALNUM.length()));
        return sb.toString();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
