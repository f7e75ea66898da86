// Stand-in for the app's course server, its image host and WeChat's token exchange: a plain local
// replacement that listens on 127.0.0.1 (80 and 443) and keeps everything in memory.
package com.melmedor.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {

    private static final String IMAGE_HOST = "http://api.courses.example";
    private static final String COURSE_PAGE = "https://service.courses.example/h5/course/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static StandInServer running;

    private final Path dataDir = Paths.get(System.getProperty("stubs.data", "stubs/server/data"));
    private final SecureRandom random = new SecureRandom();
    private final long startTime = System.currentTimeMillis() / 1000;
    // cid -> CourseInfo without status, in file order; descriptions kept apart
    private final Map<Integer, JsonObject> courses = new LinkedHashMap<>();
    private final Map<Integer, String> descs = new HashMap<>();

    private final Map<String, User> users = new HashMap<>();          // phone -> user
    private final Map<String, String> tokens = new HashMap<>();       // token -> phone
    private final Map<String, String> codes = new HashMap<>();        // phone -> last code
    private final Map<String, Set<Integer>> enrolments = new HashMap<>(); // phone -> cids
    private final Map<String, byte[]> uploads = new HashMap<>();      // stored name -> bytes

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    static class User {
        String name = "";
        String avatar = "";
        String phone;
        int sex;
        String wx_open_unionid = "";
        Profile profile = new Profile();
        transient String password;
    }

    static class Profile {
        String company = "";
        String job = "";
        int work_year;
        String province = "";
        String city = "";
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized StandInServer start() {
        if (running == null) {
            StandInServer server = new StandInServer();
            try {
                server.loadCourses();
                server.listen();
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("stand-in server did not start", e);
            }
            running = server;
        }
        return running;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** The last SMS or voice code made for the phone, or null. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    /** Forgets users, tokens, codes, enrolments and uploads. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        codes.clear();
        enrolments.clear();
        uploads.clear();
    }

    private void loadCourses() throws IOException {
        JsonObject file;
        try (Reader in = Files.newBufferedReader(dataDir.resolve("courses.json"), UTF_8)) {
            file = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : file.getAsJsonArray("courses")) {
            JsonObject course = e.getAsJsonObject();
            int cid = course.get("cid").getAsInt();
            JsonObject classInfo = new JsonObject();
            classInfo.addProperty("first_time", startTime + course.remove("first_offset").getAsLong());
            classInfo.addProperty("last_time", startTime + course.remove("last_offset").getAsLong());
            course.add("class_info", classInfo);
            course.addProperty("course_h5_page", COURSE_PAGE + cid);
            descs.put(cid, course.remove("desc").getAsString());
            courses.put(cid, course);
        }
    }

    private void listen() throws Exception {
        // Default providers: in the test sandbox Conscrypt comes first, and the JDK's own TLS
        // classes do not start up next to it
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String keystore = Objects.requireNonNull(System.getProperty("stubs.keystore"), "system property stubs.keystore");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/") || path.startsWith("/uploads/")) {
                image(exchange, path);
                return;
            }
            if (path.startsWith("/h5/course/")) {
                coursePage(exchange, path.split("/"));
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data");
            Map<String, String> form = new HashMap<>();
            JsonObject answer;
            try {
                addForm(form, exchange.getRequestURI().getRawQuery());
                if (!multipart) {
                    addForm(form, new String(body, UTF_8));
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
                synchronized (this) {
                    answer = route(path, form, token, multipart ? type : null, body);
                }
            } catch (RuntimeException e) {
                answer = result(40000, "请求有误", null);
            }
            boolean missing = answer.has("code") && answer.get("code").getAsInt() == 40400;
            send(exchange, missing ? 404 : 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JsonObject route(String path, Map<String, String> form, String token, String multipart, byte[] body) {
        String[] seg = path.split("/");
        User me = token == null || !tokens.containsKey(token) ? null : users.get(tokens.get(token));

        if (path.equals("/sns/oauth2/access_token")) {
            // WeChat's own answer format, not wrapped
            String code = form.get("code");
            JsonObject auth = new JsonObject();
            if (code == null || code.isEmpty()) {
                auth.addProperty("errcode", 41008);
                auth.addProperty("errmsg", "missing code");
            } else {
                // The token, openid and unionid are built from the code, so one code always gives
                // the same unionid; WeChat's own endpoint issues these values itself, checks
                // appid, secret and grant_type, which this route ignores, and also answers
                // expires_in, refresh_token and scope.
                auth.addProperty("access_token", "wx_token_" + code);
                auth.addProperty("openid", "wx_open_" + code);
                auth.addProperty("unionid", "wx_union_" + code);
            }
            return auth;
        }
        if (path.equals("/Attachment/uploadImage")) {
            JsonArray files = multipart == null ? new JsonArray() : upload(multipart, body);
            return files.size() == 0 ? result(40003, "没有收到图片", null) : ok(files);
        }
        if (path.startsWith("/api/validate/phone_exists/")) {
            JsonObject exists = new JsonObject();
            exists.addProperty("is_exists", users.containsKey(seg[4]));
            return ok(exists);
        }
        if (path.startsWith("/api/sms_code/") || path.startsWith("/api/sms_voice_code/")) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(seg[3], code);
            System.out.println("[stand-in server] " + (seg[2].equals("sms_code") ? "SMS" : "voice")
                    + " code for " + seg[3] + ": " + code);
            return ok(null);
        }
        if (path.startsWith("/api/check_sms_code/")) {
            return codeMatches(seg[3], seg[4]) ? ok(null) : result(40101, "验证码错误", null);
        }
        if (path.equals("/api/user/register")) {
            String phone = form.get("phone");
            if (empty(phone) || empty(form.get("password")) || empty(form.get("name"))) {
                return result(40002, "请填写完整信息", null);
            }
            if (!codeMatches(phone, form.get("code"))) {
                return result(40101, "验证码错误", null);
            }
            if (users.containsKey(phone)) {
                return result(40102, "该手机号已注册", null);
            }
            User user = new User();
            user.phone = phone;
            user.password = form.get("password");
            String unionid = form.get("open_id");
            if ("1".equals(form.get("open_type")) && !empty(unionid)) {
                if (byUnionid(unionid) != null) {
                    return result(40105, "该微信已绑定其他账号", null);
                }
                user.wx_open_unionid = unionid;
            }
            setFields(user, form);
            users.put(phone, user);
            return ok(user);
        }
        if (path.equals("/api/user/login")) {
            User user = users.get(form.get("phone"));
            if (user == null) {
                return result(40103, "用户不存在", null);
            }
            if (!user.password.equals(form.get("password"))) {
                return result(40104, "密码错误", null);
            }
            return ok(loginData(user));
        }
        if (path.startsWith("/api/user/open_login/")) {
            User user = byUnionid(seg[4]);
            return user == null ? result(60201, "该微信尚未注册", null) : ok(loginData(user));
        }
        if (path.equals("/api/user/reset/password")) {
            User user = users.get(form.get("phone"));
            if (empty(form.get("password"))) {
                return result(40002, "请填写完整信息", null);
            }
            if (!codeMatches(form.get("phone"), form.get("code"))) {
                return result(40101, "验证码错误", null);
            }
            if (user == null) {
                return result(40103, "用户不存在", null);
            }
            user.password = form.get("password");
            return ok(null);
        }
        if (path.equals("/api/course/selectlist")) {
            int page = Integer.parseInt(form.getOrDefault("page", "1"));
            int perPage = Integer.parseInt(form.getOrDefault("per_page", "10"));
            List<JsonObject> all = new ArrayList<>(courses.values());
            if (all.isEmpty()) {
                return result(50001, "暂无课程", null);
            }
            int from = (page - 1) * perPage;
            if (page < 1 || perPage < 1 || from >= all.size()) {
                return result(50003, "没有更多课程了", null);
            }
            JsonArray list = new JsonArray();
            for (JsonObject course : all.subList(from, Math.min(from + perPage, all.size()))) {
                list.add(courseInfo(course, me));
            }
            return ok(list);
        }
        if (path.equals("/api/course/info")) {
            JsonObject course = courses.get(Integer.valueOf(form.getOrDefault("cid", "0")));
            if (course == null) {
                return result(40401, "课程不存在", null);
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("desc", descs.get(course.get("cid").getAsInt()));
            detail.add("status", courseInfo(course, me).get("status"));
            JsonArray details = new JsonArray();
            details.add(detail);
            return ok(details);
        }

        // everything below is for a signed-in user
        if (me == null && (path.startsWith("/api/user/") || path.startsWith("/api/course/"))) {
            return result(40001, "请先登录", null);
        }
        if (path.equals("/api/user/info")) {
            return ok(me);
        }
        if (path.equals("/api/user/update")) {
            if (empty(form.get("name"))) {
                return result(40002, "请填写完整信息", null);
            }
            setFields(me, form);
            return ok(me);
        }
        if (path.equals("/api/user/logout")) {
            tokens.remove(token);
            return ok(null);
        }
        if (path.startsWith("/api/user/open_bind/")) {
            User other = byUnionid(seg[4]);
            if (other != null && other != me) {
                return result(40105, "该微信已绑定其他账号", null);
            }
            me.wx_open_unionid = seg[4];
            return ok(me);
        }
        if (path.startsWith("/api/user/open_unbind")) {
            me.wx_open_unionid = "";
            return ok(null);
        }
        if (path.equals("/api/course/enroll")) {
            JsonObject course = courses.get(Integer.valueOf(form.getOrDefault("cid", "0")));
            if (course == null) {
                return result(40401, "课程不存在", null);
            }
            enrolments.computeIfAbsent(me.phone, p -> new LinkedHashSet<>()).add(course.get("cid").getAsInt());
            JsonObject status = new JsonObject();
            status.addProperty("status", 1);
            return ok(status);
        }
        if (path.equals("/api/course/classlist")) {
            return classList(me);
        }
        return result(40400, "接口不存在", null);
    }

    // The caller's enrolled courses in titled parts by class time, only non-empty parts
    private JsonObject classList(User me) {
        long now = System.currentTimeMillis() / 1000;
        String[] titles = {"即将开始", "正在上课", "已经结束"};
        List<JsonArray> lists = Arrays.asList(new JsonArray(), new JsonArray(), new JsonArray());
        for (int cid : enrolments.getOrDefault(me.phone, new LinkedHashSet<>())) {
            JsonObject course = courseInfo(courses.get(cid), me);
            JsonObject time = course.getAsJsonObject("class_info");
            int part = time.get("first_time").getAsLong() > now ? 0 : time.get("last_time").getAsLong() > now ? 1 : 2;
            lists.get(part).add(course);
        }
        JsonArray parts = new JsonArray();
        for (int i = 0; i < titles.length; i++) {
            if (lists.get(i).size() > 0) {
                JsonObject part = new JsonObject();
                part.addProperty("title", titles[i]);
                part.add("list", lists.get(i));
                parts.add(part);
            }
        }
        return parts.size() == 0 ? result(50001, "还没有报名课程", null) : ok(parts);
    }

    private JsonObject courseInfo(JsonObject course, User me) {
        JsonObject info = course.deepCopy();
        boolean enrolled = me != null && enrolments.getOrDefault(me.phone, new LinkedHashSet<>())
                .contains(course.get("cid").getAsInt());
        info.addProperty("status", enrolled ? 1 : 0);
        return info;
    }

    private JsonObject loginData(User user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, user.phone);
        JsonObject data = GSON.toJsonTree(user).getAsJsonObject();
        data.addProperty("access_token", token);
        return data;
    }

    private User byUnionid(String unionid) {
        for (User user : users.values()) {
            if (user.wx_open_unionid.equals(unionid)) {
                return user;
            }
        }
        return null;
    }

    private boolean codeMatches(String phone, String code) {
        return code != null && code.equals(codes.get(phone));
    }

    private static void setFields(User user, Map<String, String> form) {
        user.name = form.get("name");
        user.avatar = form.getOrDefault("avatar", user.avatar);
        user.profile.company = form.getOrDefault("company", user.profile.company);
        user.profile.job = form.getOrDefault("job", user.profile.job);
        if (form.containsKey("work_year")) {
            user.profile.work_year = Integer.parseInt(form.get("work_year"));
        }
        user.profile.province = form.getOrDefault("province", user.profile.province);
        user.profile.city = form.getOrDefault("city", user.profile.city);
    }

    // Stores each multipart part that carries a filename and answers its URLs
    private JsonArray upload(String contentType, byte[] body) {
        String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        JsonArray files = new JsonArray();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
            if (next < 0) {
                break;
            }
            Matcher name = FILENAME.matcher(new String(data, start, headEnd - start, UTF_8));
            if (name.find()) {
                String stored = (uploads.size() + 1) + "_" + name.group(1).replaceAll("[^A-Za-z0-9._-]", "");
                uploads.put(stored, Arrays.copyOfRange(data, headEnd + 4, next));
                JsonObject file = new JsonObject();
                file.addProperty("attachment", IMAGE_HOST + "/uploads/" + stored);
                file.addProperty("thumb", IMAGE_HOST + "/uploads/" + stored);
                files.add(file);
            }
            at = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // The class page that 去上课 opens, /h5/course/{cid}/{token}: names the course and the token's user
    private void coursePage(HttpExchange exchange, String[] seg) throws IOException {
        JsonObject course;
        User me;
        synchronized (this) {
            course = seg.length == 5 && seg[3].matches("\\d+") ? courses.get(Integer.valueOf(seg[3])) : null;
            me = seg.length == 5 ? users.get(tokens.get(seg[4])) : null;
        }
        String html = course == null ? "<p>课程不存在</p>" : me == null ? "<p>请先登录</p>"
                : "<h1>" + course.get("name").getAsString() + "</h1><p>学员：" + me.name + "</p>";
        send(exchange, course == null ? 404 : me == null ? 401 : 200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>").getBytes(UTF_8));
    }

    // Serves /img/<name> from the data folder and /uploads/<name> from memory
    private void image(HttpExchange exchange, String path) throws IOException {
        byte[] bytes;
        String name = path.substring(path.indexOf('/', 1) + 1);
        if (path.startsWith("/uploads/")) {
            synchronized (this) {
                bytes = uploads.get(name);
            }
        } else {
            Path file = dataDir.resolve("img").resolve(name).normalize();
            boolean found = file.startsWith(dataDir.resolve("img").normalize()) && Files.isRegularFile(file);
            bytes = found ? Files.readAllBytes(file) : null;
        }
        if (bytes == null) {
            send(exchange, 404, null, null);
        } else {
            String type = URLConnection.guessContentTypeFromName(name);
            send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
    }

    private static void addForm(Map<String, String> form, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JsonObject ok(Object data) {
        return result(0, "", data);
    }

    private static JsonObject result(int code, String message, Object data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("data", GSON.toJsonTree(data));
        return answer;
    }
}
