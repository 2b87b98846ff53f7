/*
 * Stand-in for the shop's back-end servers, for tests and local runs (loopback only).
 * It replaces: the shop API (index.php/api on www.shop.example, shop.example, www.store.example,
 * www.mall.example, www.demoshop.example), the app version file, the login captcha image, the image
 * host, the ad-print service (ads.example:8084/ad-service) and, as a billing stand-in, the payment
 * apps (payments stay unpaid until a test calls setPaid). Own code written from the app's callers;
 * data live in memory, seeded from stubs/server/shop-data.json. This file: HTTP, sessions, data store.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request goes through handle. Query and body parameters (form or multipart) are parsed into
 * a Req outside the lock. Then, while holding LOCK, the SESSID cookie picks a session and the path
 * picks one of these answers: the API envelope, a captcha PNG, the version JSON, the ad-print
 * service, an uploaded file, a generated solid-colour PNG for a seeded image path, or a 404. The
 * static tables, config, uploads, sessions and codes are rebuilt together by load. API errors are
 * thrown as Fail and become a fail envelope in api, while any other Throwable escaping handle gets
 * a 500.
 */
public class ShopServer {
    static final Object LOCK = ShopServer.class;
    static final SecureRandom RND = new SecureRandom();
    static final Pattern IMG_URL = Pattern.compile("^https?://[^/]+(/[^?#]*\\.(png|jpg|jpeg|gif))$", Pattern.CASE_INSENSITIVE);

    static HttpServer server;
    static String baseUrl;
    // data store
    static Map<String, List<JSONObject>> T;
    static JSONObject cfg;
    static long t0;
    static Set<String> imagePaths;
    static Map<String, byte[]> uploads;
    static Map<String, byte[]> pngCache = new HashMap<>();
    static Map<String, Sess> sessions;
    static Map<String, String[]> vcodes; // mobile -> {code, type, expiry}

    static class Sess { String id, memberId, captcha; }

    /** Failure answered in the API envelope. */
    static class Fail extends RuntimeException {
        final String code;
        Fail(String code, String msg) { super(msg); this.code = code; }
    }
    static Fail fail(String code, String msg) { return new Fail(code, msg); }

    // ---------------------------------------------------------------- entry points
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8181, false);
        System.out.println("shopserver listening on " + baseUrl);
        Thread.currentThread().join();
    }

    /** Starts one server per class loader on a free loopback port; returns its base URL. */
    public static synchronized String startShared() {
        if (server == null) {
            try { start(0, true); } catch (Exception e) { throw new RuntimeException(e); }
        }
        return baseUrl;
    }

    /** Reloads the seed data and drops every session. */
    public static synchronized void reset() {
        synchronized (LOCK) { load(); }
    }

    /** Test hook standing in for the payment app: marks a payment paid and applies it. */
    public static synchronized boolean setPaid(String paymentId) {
        synchronized (LOCK) {
            if (T == null) load();
            return Api.applyPaid(find("payments", "payment_id", paymentId));
        }
    }

    /** Test hook standing in for the SMS gateway: the last code sent to a mobile, or null. */
    public static synchronized String lastVcode(String mobile) {
        synchronized (LOCK) { String[] v = vcodes == null ? null : vcodes.get(mobile); return v == null ? null : v[0]; }
    }

    /** Test hook: every table as an array of its live rows, plus the live "config" (edit rows, not the arrays). */
    public static synchronized JSONObject data() {
        synchronized (LOCK) {
            if (T == null) load();
            JSONObject o = new JSONObject();
            try {
                for (Map.Entry<String, List<JSONObject>> e : T.entrySet()) o.put(e.getKey(), new JSONArray(e.getValue()));
                o.put("config", cfg);
            } catch (Exception e) { throw new RuntimeException(e); }
            return o;
        }
    }

    static void start(int port, boolean daemon) throws Exception {
        System.setProperty("java.awt.headless", "true");
        synchronized (LOCK) { if (T == null) load(); }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ShopServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shopserver"); t.setDaemon(daemon); return t; }));
        Thread starter = new Thread(s::start); // the dispatcher thread inherits daemon status from its creator
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
        server = s;
        baseUrl = "http://127.0.0.1:" + s.getAddress().getPort();
    }

    // ---------------------------------------------------------------- data
    static void load() {
        try {
            File f = new File("stubs/server/shop-data.json");
            if (!f.exists() && System.getProperty("shopserver.data") != null) f = new File(System.getProperty("shopserver.data"));
            JSONObject root = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            T = new HashMap<>();
            imagePaths = new HashSet<>();
            collectImages(root);
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONArray a = root.optJSONArray(k);
                if (a == null) continue;
                List<JSONObject> rows = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) rows.add(a.getJSONObject(i));
                T.put(k, rows);
            }
            cfg = root.getJSONObject("config");
            t0 = now();
            uploads = new HashMap<>();
            sessions = new HashMap<>();
            vcodes = new HashMap<>();
            Api.prepare();
        } catch (Exception e) {
            throw new RuntimeException("shopserver: cannot load data: " + e, e);
        }
    }

    static void collectImages(Object o) {
        if (o instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) collectImages(((JSONObject) o).opt(it.next()));
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) collectImages(((JSONArray) o).opt(i));
        } else if (o instanceof String) {
            Matcher m = IMG_URL.matcher((String) o);
            if (m.find()) imagePaths.add(m.group(1));
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    static List<JSONObject> t(String name) { return T.computeIfAbsent(name, k -> new ArrayList<>()); }
    static JSONObject find(String tab, String key, String val) {
        if (val == null) return null;
        for (JSONObject o : t(tab)) if (val.equals(o.optString(key))) return o;
        return null;
    }
    static List<JSONObject> where(String tab, String key, String val) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : t(tab)) if (o.optString(key).equals(val)) r.add(o);
        return r;
    }
    static String nextId(String tab, String key) {
        long m = 0;
        for (JSONObject o : t(tab)) { try { m = Math.max(m, Long.parseLong(o.optString(key))); } catch (NumberFormatException e) { } }
        return String.valueOf(m + 1);
    }
    static String money(double d) { return String.format(Locale.ROOT, "%.2f", d + 1e-9); }
    static String time(long s) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(s * 1000));
    }
    static String date(long s) { return time(s).substring(0, 10); }

    /** Stores uploaded bytes and gives back their URL. */
    static String store(byte[] bytes, String filename) {
        String ext = filename != null && filename.toLowerCase(Locale.ROOT).endsWith(".png") ? ".png" : ".jpg";
        String path = "/upload/" + (uploads.size() + 1) + ext;
        uploads.put(path, bytes);
        return cfg.optString("site") + path;
    }

    // ---------------------------------------------------------------- HTTP
    /** One request: params from query and body (form or multipart), files, session. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final List<Object[]> files = new ArrayList<>(); // {field, filename, bytes}
        Sess sess;
        String setCookie;
        JSONObject extra; // fields copied to the top level of a success envelope

        String p(String k) {
            String v = params.get(k);
            if (v == null) return null;
            v = v.trim();
            return v.isEmpty() || v.equals("null") ? null : v;
        }
        String req(String k) {
            String v = p(k);
            if (v == null) throw fail("bad_param", "缺少参数 " + k);
            return v;
        }
        int num(String k, int def) {
            try { return p(k) == null ? def : Integer.parseInt(p(k)); } catch (NumberFormatException e) { throw fail("bad_param", "参数错误 " + k); }
        }
        JSONObject member() { return sess == null || sess.memberId == null ? null : find("members", "member_id", sess.memberId); }
        JSONObject me() {
            JSONObject m = member();
            if (m == null) throw fail("need_login", "请先登录");
            return m;
        }
        /** Session member; a member_id param, when sent, must be the same member. */
        JSONObject meChecked() {
            JSONObject m = me();
            String id = p("member_id");
            if (id != null && !id.equals(m.optString("member_id"))) throw fail("forbidden", "会员不符");
            return m;
        }
        Sess session() {
            if (sess == null) {
                sess = new Sess();
                sess.id = Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
                sessions.put(sess.id, sess);
                setCookie = "SESSID=" + sess.id + "; Path=/";
            }
            return sess;
        }
        Object[] file() { return files.isEmpty() ? null : files.get(0); }
    }

    static final AtomicInteger active = new AtomicInteger(), handled = new AtomicInteger();

    /** Test hook: how many requests have been answered, or -1 while one is being answered. */
    public static int answered() {
        return active.get() > 0 ? -1 : handled.get();
    }

    static void handle(HttpExchange ex) {
        active.incrementAndGet();
        try {
            String path = ex.getRequestURI().getRawPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(body, ct, r);
            else parseForm(new String(body, StandardCharsets.UTF_8), r);
            synchronized (LOCK) {
                String c = ex.getRequestHeaders().getFirst("Cookie");
                if (c != null) {
                    Matcher m = Pattern.compile("(?:^|;)\\s*SESSID=([^;\\s]+)").matcher(c);
                    if (m.find()) r.sess = sessions.get(m.group(1));
                }
                if (path.endsWith("/index.php/api") || path.equals("/api")) {
                    send(ex, r, 200, "application/json; charset=utf-8", api(r).toString().getBytes(StandardCharsets.UTF_8), false);
                } else if (path.startsWith("/index.php/index-gen_vcode")) {
                    String code = String.valueOf(1000 + RND.nextInt(9000));
                    r.session().captcha = code;
                    send(ex, r, 200, "image/png", captcha(code), true);
                } else if (path.equals("/app_version/version_info.json")) {
                    send(ex, r, 200, "application/json; charset=utf-8", cfg.getJSONObject("version").toString().getBytes(StandardCharsets.UTF_8), true);
                } else if (path.startsWith("/ad-service/")) {
                    send(ex, r, 200, "application/json; charset=utf-8", adService(path, r).toString().getBytes(StandardCharsets.UTF_8), false);
                } else if (uploads.containsKey(path)) {
                    send(ex, r, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", uploads.get(path), false);
                } else if (imagePaths.contains(path)) {
                    send(ex, r, 200, "image/png", png(path), false);
                } else {
                    send(ex, r, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            ex.close();
            handled.incrementAndGet();
            active.decrementAndGet();
        }
    }

    static void send(HttpExchange ex, Req r, int code, String type, byte[] b, boolean noCache) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        if (noCache) ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    static JSONObject api(Req r) throws Exception {
        JSONObject out = new JSONObject();
        try {
            String method = r.p("method");
            if (method == null) throw fail("unknown_method", "缺少 method");
            Object data = Api.call(method, r);
            if (r.extra != null) for (Iterator<String> it = r.extra.keys(); it.hasNext(); ) { String k = it.next(); out.put(k, r.extra.get(k)); }
            out.put("rsp", "succ");
            out.put("data", data == null ? new JSONObject() : data);
        } catch (Fail f) {
            out.put("rsp", "fail");
            out.put("res", f.code);
            out.put("msg", f.getMessage());
            out.put("data", new JSONObject());
        }
        return out;
    }

    static void parseForm(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            r.params.put(k, v);
        }
    }

    static void parseMultipart(byte[] body, String ct, Req r) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!bm.find()) return;
        String b = "--" + bm.group(1);
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int i = s.indexOf(b);
        while (i >= 0) {
            int start = i + b.length();
            if (s.startsWith("--", start)) break;
            int next = s.indexOf(b, start);
            if (next < 0) break;
            String part = s.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            if (part.endsWith("\r\n")) part = part.substring(0, part.length() - 2);
            int h = part.indexOf("\r\n\r\n");
            if (h >= 0) {
                String head = part.substring(0, h);
                byte[] bytes = part.substring(h + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = headerAttr(head, "name"), fn = headerAttr(head, "filename");
                if (fn != null) r.files.add(new Object[] {name, fn, bytes});
                else if (name != null) r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
            i = next;
        }
    }

    static String headerAttr(String head, String a) {
        Matcher m = Pattern.compile("(?i)[; ]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---------------------------------------------------------------- images
    static byte[] png(String path) throws Exception {
        byte[] b = pngCache.get(path);
        if (b == null) {
            b = encode(solid(64, 64, 0x404040 | (path.hashCode() & 0xBFBFBF)));
            pngCache.put(path, b);
        }
        return b;
    }

    static BufferedImage solid(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        return img;
    }

    static byte[] encode(BufferedImage img) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    /** Captcha picture: the digits drawn as seven-segment figures (no fonts needed). */
    static byte[] captcha(String code) throws Exception {
        BufferedImage img = solid(80, 30, 0xF0F0F0);
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] r = {{2, 0, 8, 2}, {10, 2, 2, 10}, {10, 14, 2, 10}, {2, 24, 8, 2}, {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 8, 2}};
        for (int d = 0; d < code.length(); d++) {
            int bits = seg[code.charAt(d) - '0'];
            for (int s = 0; s < 7; s++) if ((bits >> s & 1) != 0)
                for (int y = 0; y < r[s][3]; y++) for (int x = 0; x < r[s][2]; x++) img.setRGB(6 + d * 18 + r[s][0] + x, 2 + r[s][1] + y, 0x203080);
        }
        return encode(img);
    }

    // ---------------------------------------------------------------- ad-print service
    static final long AD_OK = 20011011L, AD_NOT_FOUND = 40411011L, AD_ERROR = 50011011L;

    static JSONObject adService(String path, Req r) throws Exception {
        String[] seg = path.split("/"); // "", "ad-service", user, ...
        String user = seg.length > 2 ? seg[2] : "";
        String action = seg[seg.length - 1];
        JSONObject out = new JSONObject();
        if (action.equals("list")) {
            if (r.p("user") != null) user = r.p("user");
            JSONArray tokens = cfg.optJSONArray("ad_tokens");
            boolean ok = false;
            for (int i = 0; tokens != null && i < tokens.length(); i++) ok |= tokens.optString(i).equals(r.p("token"));
            if (!ok) return ad(out, AD_ERROR, "token 无效", null);
            JSONArray list = new JSONArray();
            for (JSONObject s : where("ad_slots", "user", user)) list.put(new JSONObject().put("adId", s.optString("adId")).put("adCode", s.optString("adCode")));
            return list.length() == 0 ? ad(out, AD_NOT_FOUND, "该用户没有广告位", null) : ad(out, AD_OK, "ok", list);
        }
        if (action.equals("print")) {
            JSONObject slot = find("ad_slots", "adId", r.p("adId"));
            if (slot == null || !slot.optString("user").equals(user)) return ad(out, AD_NOT_FOUND, "广告位不存在", null);
            String mv = r.p("mvDirect");
            if (!"1".equals(mv) && !"2".equals(mv)) return ad(out, AD_ERROR, "打印方向错误", null);
            byte[] photo = null;
            try {
                String ph = r.p("photo");
                if (ph.contains("%")) ph = URLDecoder.decode(ph, StandardCharsets.UTF_8);
                photo = Base64.getMimeDecoder().decode(ph.replace(' ', '+'));
                if (ImageIO.read(new java.io.ByteArrayInputStream(photo)) == null) photo = null;
            } catch (Exception e) { photo = null; }
            if (photo == null) return ad(out, AD_ERROR, "图片无法识别", null);
            String id = nextId("print_jobs", "job_id");
            t("print_jobs").add(new JSONObject().put("job_id", id).put("adId", slot.optString("adId")).put("user", user)
                    .put("mv", r.p("mv") == null ? "0" : r.p("mv")).put("mvDirect", mv).put("content", r.p("content") == null ? "" : r.p("content"))
                    .put("photo", store(photo, "print.jpg")).put("time", now()));
            return ad(out, AD_OK, "打印任务已提交，广告位 " + slot.optString("adCode") + "，任务号 " + id, new JSONObject().put("jobId", id));
        }
        return ad(out, AD_NOT_FOUND, "未知接口", null);
    }

    static JSONObject ad(JSONObject out, long code, String msg, Object data) throws Exception {
        return out.put("statusCode", code).put("msg", msg).put("data", data == null ? JSONObject.NULL : data);
    }
}
