// Stand-in for the self-care server, for tests and the start; not the real server.
package selfcare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's requests (config, auth, processes, public area) from its own state, built from
 * the data properties (see selfcare.properties). Settings under "config.", "text.", "token.",
 * "sms.", "fail." and "server.time_offset_s" are read at each request; accounts, options and cash
 * codes are read once by the constructor.
 */
public class SelfCareServer {

    /** An SMS the server wants delivered; the host hands it to the device. */
    public static final class Sms {
        public final String to;
        public final String body;

        Sms(String to, String body) {
            this.to = to;
            this.body = body;
        }

        @Override
        public String toString() {
            return "SMS to " + to + ": " + body;
        }
    }

    static final class Account {
        String id, sim, msisdn, user, password, acceptedTerms, puk, nickname, language, tariff;
        boolean newsletter;
        long balance;
        final Set<String> booked = new LinkedHashSet<>();
        final Map<String, Long> used = new TreeMap<>();
    }

    static final class Option {
        String id, name, forwardUri, volumeType;
        long price, volume;
    }

    private static final class TempToken {
        final String token;
        final long validUntil;
        final Account account;

        TempToken(String token, long validUntil, Account account) {
            this.token = token;
            this.validUntil = validUntil;
            this.account = account;
        }
    }

    static final class Session {
        final String principal;
        final Account account;
        final long validUntil;

        Session(String principal, Account account, long validUntil) {
            this.principal = principal;
            this.account = account;
            this.validUntil = validUntil;
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Ends a request with an error status and body {"data":{"text":...}} (or {} without text). */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String text;

        Fail(int status, String text) {
            super(status + " " + text);
            this.status = status;
            this.text = text;
        }
    }

    /** One parsed request. */
    static final class Request {
        String method, path, user, secret, sid;
        final Map<String, String> params = new LinkedHashMap<>();
    }

    public static final String DATA_FILE = "stubs/selfcare/selfcare.properties";
    static final Pattern ACCOUNT_KEY = Pattern.compile("account\\.([^.]+)\\.msisdn");
    static final Pattern OPTION_KEY = Pattern.compile("option\\.([^.]+)\\.name");
    static final Pattern CONFIG_KEY = Pattern.compile("config\\.([^.]+)\\.(.+)");

    final Properties data;
    final Map<String, Account> accounts = new TreeMap<>();
    final Map<String, Option> options = new TreeMap<>();
    final Map<String, Long> cashCodes = new TreeMap<>();
    private final Map<String, TempToken> tempTokens = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> captchas = new LinkedHashMap<>();
    private final List<Sms> outbox = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Screens screens = new Screens(this);
    private String lastCaptchaAnswer;
    private String lastDrs;
    private HttpServer http;

    public SelfCareServer(Properties data) {
        this.data = data;
        for (String key : data.stringPropertyNames()) {
            Matcher m = ACCOUNT_KEY.matcher(key);
            if (m.matches()) {
                accounts.put(m.group(1), account(m.group(1)));
            }
            m = OPTION_KEY.matcher(key);
            if (m.matches()) {
                options.put(m.group(1), option(m.group(1)));
            }
            if (key.startsWith("cashcode.")) {
                cashCodes.put(key.substring("cashcode.".length()), cents(data.getProperty(key)));
            }
        }
    }

    private Account account(String id) {
        String p = "account." + id + ".";
        Account a = new Account();
        a.id = id;
        a.sim = data.getProperty(p + "sim", "");
        a.msisdn = data.getProperty(p + "msisdn");
        a.user = data.getProperty(p + "user", "");
        a.password = data.getProperty(p + "password", "");
        a.acceptedTerms = data.getProperty(p + "terms_accepted", "");
        a.puk = data.getProperty(p + "puk", "");
        a.nickname = data.getProperty(p + "nickname", "");
        a.language = data.getProperty(p + "language", "en");
        a.tariff = data.getProperty(p + "tariff", "standard");
        a.newsletter = Boolean.parseBoolean(data.getProperty(p + "newsletter"));
        a.balance = cents(data.getProperty(p + "balance", "0"));
        for (String o : data.getProperty(p + "booked", "").split(",")) {
            if (!o.trim().isEmpty()) {
                a.booked.add(o.trim());
            }
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(p + "used.")) {
                a.used.put(key.substring((p + "used.").length()), Long.parseLong(data.getProperty(key)));
            }
        }
        return a;
    }

    private Option option(String id) {
        String p = "option." + id + ".";
        Option o = new Option();
        o.id = id;
        o.name = data.getProperty(p + "name");
        o.price = cents(data.getProperty(p + "price", "0"));
        o.volume = Long.parseLong(data.getProperty(p + "volume", "0"));
        o.volumeType = data.getProperty(p + "volume_type", "Data");
        o.forwardUri = data.getProperty(p + "forward_uri");
        return o;
    }

    /** Reads the default data file (relative to the project directory). */
    public static Properties load() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't read " + DATA_FILE, e);
        }
        return p;
    }

    /** The port setting: system property selfcare.port, default 18765. */
    public static int configuredPort() {
        return Integer.getInteger("selfcare.port", 18765);
    }

    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The bound port (useful after start(0)). */
    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    /** The SMS sent since the last call, oldest first; the outbox is emptied. */
    public synchronized List<Sms> takeOutbox() {
        List<Sms> res = new ArrayList<>(outbox);
        outbox.clear();
        return res;
    }

    /** One line per request: "METHOD path [k=v&...] [user=...]", oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The drs parameter of the last logon; null when that logon sent none. */
    public synchronized String lastDrs() {
        return lastDrs;
    }

    /** The answer of the captcha issued last (by the captcha request or a captchaInput item). */
    public synchronized String lastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    public synchronized long balanceCents(String msisdn) {
        return byMsisdn(msisdn).balance;
    }

    public synchronized Set<String> bookedOptions(String msisdn) {
        return new LinkedHashSet<>(byMsisdn(msisdn).booked);
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        String newSid = null;
        synchronized (this) {
            Request r = new Request();
            try {
                r.method = ex.getRequestMethod();
                r.path = ex.getRequestURI().getPath();
                parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, r.params);
                if ("POST".equals(r.method)) {
                    parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                            formCharset(ex.getRequestHeaders().getFirst("Content-Type")), r.params);
                }
                basicAuth(ex.getRequestHeaders().getFirst("Authorization"), r);
                r.sid = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
                if (r.sid == null) {
                    newSid = token(20);
                    r.sid = newSid;
                }
                log(r);
                reply = route(r, ex.getRequestHeaders().getFirst("Host"));
            } catch (Fail f) {
                reply = json(f.status, f.text == null ? new JSONObject() : o("data", o("text", f.text)));
            } catch (RuntimeException e) {
                reply = json(500, o("data", o("text", "Internal error: " + e)));
            }
        }
        if (newSid != null) {
            ex.getResponseHeaders().add("Set-Cookie", "SCSID=" + newSid + "; Path=/");
        }
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request r, String host) {
        String fail = data.getProperty("fail.match");
        if (fail != null && !fail.isEmpty() && r.path.contains(fail)) {
            throw new Fail(Integer.parseInt(data.getProperty("fail.status", "500")), data.getProperty("fail.text"));
        }
        String[] s = r.path.substring(1).split("/");
        String area = s[0];
        if ("info.html".equals(area)) {
            return new Reply(200, "text/html;charset=utf-8", screens.infoPage().getBytes(StandardCharsets.UTF_8));
        }
        if (s.length < 4) {
            throw notFound();
        }
        String rest = join(s, "publiclinks".equals(area) ? 4 : "processes".equals(area) ? 5 : 4);
        switch (area) {
            case "config":
                return config(rest);
            case "auth":
                return auth(r, rest);
            case "processes":
                return process(r, s[4], rest, host);
            case "public":
                return screens.publicPage(r, rest);
            case "publiclinks":
                return json(200, screens.publicLinks());
            default:
                throw notFound();
        }
    }

    private Reply config(String rest) {
        if (rest.startsWith("params/")) {
            Map<String, JSONArray> subjects = new TreeMap<>();
            for (String key : new TreeSet<>(data.stringPropertyNames())) {
                Matcher m = CONFIG_KEY.matcher(key);
                if (m.matches()) {
                    subjects.computeIfAbsent(m.group(1), k -> new JSONArray())
                            .put(o("key", m.group(2), "value", data.getProperty(key)));
                }
            }
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONArray> e : subjects.entrySet()) {
                list.put(o("name", e.getKey(), "properties", e.getValue()));
            }
            return json(200, o("conf", o("now", time(now()), "subjects", list)));
        }
        switch (rest) {
            case "termsofuse":
                return json(200, o("terms", o("text", text("terms"), "version", termsVersion())));
            case "imprint":
                return json(200, o("data", o("text", text("imprint"))));
            case "rdw":
                return json(200, o("data", o("text", text("rdw"))));
            default:
                throw notFound();
        }
    }

    private Reply auth(Request r, String rest) {
        String[] s = rest.split("/");
        if (s.length == 3 && "sim".equals(s[0]) && "start".equals(s[2]) && "POST".equals(r.method)) {
            Account a = bySim(s[1]);
            if (a == null) {
                return json(200, o("response", o("now", time(now()), "errorMessage", text("unknown_sim"))));
            }
            return json(200, o("response", issueTempToken("sim;" + s[1], a)));
        }
        if (s.length == 3 && "msisdn".equals(s[0]) && "start".equals(s[2]) && "POST".equals(r.method)) {
            Account a = byMsisdnOrNull(s[1]);
            if (!checkCaptcha(r.sid, r.params.get("captcha"))) {
                return json(200, o("response", o("now", time(now()), "result", failure("Login failed", text("wrong_captcha")))));
            }
            if (a == null) {
                return json(200, o("response", o("now", time(now()), "result", failure("Login failed", text("unknown_msisdn")))));
            }
            return json(200, o("response", issueTempToken("msisdn;" + s[1], a)));
        }
        switch (rest) {
            case "captcha": {
                String answer = newCaptcha(r.sid);
                return new Reply(200, "image/png", Screens.captchaPng(answer));
            }
            case "extend":
                return json(200, logon(r));
            case "logoff":
                session(r);
                sessions.remove(r.secret);
                return json(200, new JSONObject());
            case "termsofuse/accept":
                session(r).account.acceptedTerms = r.params.get("version");
                return json(200, o("result", o("success", "true")));
            default:
                throw notFound();
        }
    }

    private JSONObject issueTempToken(String principal, Account a) {
        String token = token(16);
        long validUntil = now() + 1000L * Long.parseLong(data.getProperty("token.temp_lifetime_s", "120"));
        tempTokens.put(principal, new TempToken(token, validUntil, a));
        byte[] key = new byte[24];
        random.nextBytes(key);
        String encrypted;
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        outbox.add(new Sms(a.msisdn, String.format(data.getProperty("sms.template"), encrypted)));
        StringBuilder hex = new StringBuilder();
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return o("now", time(now()), "validUntil", time(validUntil), "smsParseRegex", data.getProperty("sms.parse_regex"),
                "decryptKey", hex.toString());
    }

    private JSONObject logon(Request r) {
        lastDrs = r.params.get("drs");
        String user = r.user == null ? "" : r.user;
        Account account = null;
        String principal = user;
        String lifetime = data.getProperty("token.auth_lifetime_s", "86400");
        if (user.startsWith("sim;") || user.startsWith("msisdn;")) {
            TempToken t = tempTokens.get(user);
            if (t != null && t.token.equals(r.secret) && t.validUntil > now()) {
                tempTokens.remove(user);
                account = t.account;
            }
        } else if (user.startsWith("eup;")) {
            Account a = byUser(user.substring(4));
            if (a != null && a.password.equals(r.secret)) {
                account = a;
                principal = "eut;" + a.user;
                // a logon by user name and password lasts the app's "stay logged in" period
                lifetime = data.getProperty("config.ui.login_period", lifetime);
            }
        }
        if (account == null) {
            throw new Fail(401, text("auth_failed"));
        }
        return o("logonResponse", logonResponse(principal, account, lifetime));
    }

    /** Issues an auth token for the principal and gives the logonResponse fields. */
    JSONObject logonResponse(String principal, Account a) {
        return logonResponse(principal, a, data.getProperty("token.auth_lifetime_s", "86400"));
    }

    /** The same, with a token valid for the given seconds. */
    private JSONObject logonResponse(String principal, Account a, String lifetimeS) {
        String authToken = token(32);
        long validUntil = now() + 1000L * Long.parseLong(lifetimeS);
        sessions.put(authToken, new Session(principal, a, validUntil));
        return o("authToken", authToken, "validUntil", time(validUntil), "msisdn", a.msisdn,
                "termsOfUseAcceptanceRequired", Boolean.toString(termsRequired(a)), "now", time(now()));
    }

    private Reply process(Request r, String msisdn, String rest, String host) {
        Session s = session(r);
        if (!s.account.msisdn.equals(msisdn)) {
            throw new Fail(401, text("auth_failed"));
        }
        if (termsRequired(s.account)) {
            throw new Fail(403, text("terms_required"));
        }
        if ("recharge".equals(rest) && "POST".equals(r.method)) {
            return json(200, recharge(s.account, r.params.get("cashCardId")));
        }
        String[] t = rest.split("/");
        if (t.length != 2) {
            throw notFound();
        }
        return screens.process(r, s.account, t[0], t[1], host);
    }

    private JSONObject recharge(Account a, String code) {
        Long amount = code == null ? null : cashCodes.remove(code);
        if (amount == null) {
            return o("result", failure("Recharge failed", text("cashcode_unknown")));
        }
        a.balance += amount;
        return o("result", success("Recharge successful",
                a("Amount: " + money(amount), "New balance: " + money(a.balance)), null));
    }

    // ---------------------------------------------------------------- state helpers

    Session session(Request r) {
        Session s = r.secret == null ? null : sessions.get(r.secret);
        if (s == null || !s.principal.equals(r.user) || s.validUntil <= now()) {
            throw new Fail(401, text("auth_failed"));
        }
        return s;
    }

    boolean termsRequired(Account a) {
        String v = termsVersion();
        return !v.isEmpty() && !v.equals(a.acceptedTerms);
    }

    String termsVersion() {
        return data.getProperty("config.version.terms_of_use_version", "");
    }

    Account bySim(String sim) {
        for (Account a : accounts.values()) {
            if (!a.sim.isEmpty() && a.sim.equals(sim)) {
                return a;
            }
        }
        return null;
    }

    Account byMsisdnOrNull(String msisdn) {
        for (Account a : accounts.values()) {
            if (a.msisdn.equals(msisdn)) {
                return a;
            }
        }
        return null;
    }

    private Account byMsisdn(String msisdn) {
        Account a = byMsisdnOrNull(msisdn);
        if (a == null) {
            throw new IllegalArgumentException("No account " + msisdn);
        }
        return a;
    }

    Account byUser(String user) {
        for (Account a : accounts.values()) {
            if (!a.user.isEmpty() && a.user.equals(user)) {
                return a;
            }
        }
        return null;
    }

    /** Stores a new captcha answer for the cookie session and returns it (4 digits, no leading 0). */
    String newCaptcha(String sid) {
        String answer = Integer.toString(1000 + random.nextInt(9000));
        captchas.put(sid, answer);
        lastCaptchaAnswer = answer;
        return answer;
    }

    /** Takes the captcha answer of the cookie session; true when it equals the given one. */
    boolean checkCaptcha(String sid, String given) {
        String expected = captchas.remove(sid);
        return expected != null && expected.equals(given);
    }

    void sendSms(String to, String body) {
        outbox.add(new Sms(to, body));
    }

    long now() {
        return System.currentTimeMillis() + 1000L * Long.parseLong(data.getProperty("server.time_offset_s", "0"));
    }

    String text(String key) {
        return data.getProperty("text." + key, key);
    }

    String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    String money(long cents) {
        return String.format("%d.%02d %s", cents / 100, cents % 100, data.getProperty("currency", "EUR"));
    }

    static long cents(String amount) {
        return new BigDecimal(amount.trim()).movePointRight(2).longValueExact();
    }

    static String time(long millis) {
        return Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Fail notFound() {
        return new Fail(404, "Not found");
    }

    // ---------------------------------------------------------------- request parsing

    private void log(Request r) {
        StringBuilder sb = new StringBuilder(r.method).append(' ').append(r.path);
        if (!r.params.isEmpty()) {
            String sep = " ";
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
                sep = "&";
            }
        }
        if (r.user != null) {
            sb.append(" user=").append(r.user);
        }
        requests.add(sb.toString());
    }

    private static void parse(String encoded, Charset charset, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    private static Charset formCharset(String contentType) {
        if (contentType != null) {
            Matcher m = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
            if (m.find()) {
                return Charset.forName(m.group(1));
            }
        }
        // The app's form entity encodes ISO-8859-1 without naming a charset.
        return StandardCharsets.ISO_8859_1;
    }

    private static void basicAuth(String header, Request r) {
        if (header != null && header.startsWith("Basic ")) {
            String plain = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int i = plain.indexOf(':');
            r.user = i < 0 ? plain : plain.substring(0, i);
            r.secret = i < 0 ? "" : plain.substring(i + 1);
        }
    }

    private static String sessionId(String cookies) {
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String t = c.trim();
                if (t.startsWith("SCSID=")) {
                    return t.substring(6);
                }
            }
        }
        return null;
    }

    private static String join(String[] s, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < s.length; i++) {
            sb.append(i > from ? "/" : "").append(s[i]);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON helpers

    static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JSONObject o(Object... kv) {
        return with(new JSONObject(), kv);
    }

    /** Puts key/value pairs into the object; null values are left out. */
    static JSONObject with(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** A JSON array of the given items; nulls are left out. */
    static JSONArray a(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) {
            if (i != null) {
                a.put(i);
            }
        }
        return a;
    }

    static JSONObject success(String headline, Object details, String forwardUri) {
        return o("success", "true", "dialog", o("headline", headline, "details", details, "positiveText", "OK",
                "positiveButtonForwardUri", forwardUri));
    }

    static JSONObject failure(String headline, Object details) {
        return o("success", "false", "dialog", o("headline", headline, "details", details, "positiveText", "OK"));
    }
}
