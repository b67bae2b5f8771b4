/*
 * STAND-IN: this server stands for the app's backend, which cannot be had. It is not that backend.
 * It answers the calls of net.NetConst on a loopback port, with the envelope the app reads
 * ({"code":"0","msg":"ok","data":...}; "100" = token not known; any other code carries a "msg"),
 * and keeps all its state in memory (lost on stop).
 *
 * Each area of the app registers its routes in a class of its own beside this one (UserApi, ...),
 * listed in registerAreas() one line per area.
 *
 * Start alone: java ... com.quaratra.hbdigital.server.BackendServer [port]   (0 = a free port)
 */
package com.quaratra.hbdigital.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    /** The areas: one line each. */
    private void registerAreas() {
        add(new UserApi());
        add(new FileApi());
        add(new MyApi());
        add(new MistakesApi());
        add(new AiApi());
        add(new PayApi());
        add(new PptApi());
        add(new ConvertApi());
    }

    /** One area of the app: registers its routes on the server. */
    public interface Area {
        void register(BackendServer server);
    }

    /** Answers one path. Throw {@link ApiError} to answer an error envelope. */
    public interface Route {
        Reply handle(Req req) throws Exception;
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<Area> areas = new ArrayList<>();
    private HttpServer http;
    private Path storage;
    private final AtomicInteger fileSeq = new AtomicInteger();

    public BackendServer() {
        registerAreas();
    }

    private void add(Area area) {
        areas.add(area);
        area.register(this);
    }

    /** The registered area of that class (for tests that need its state). */
    public <T extends Area> T area(Class<T> type) {
        for (Area a : areas) {
            if (type.isInstance(a)) return type.cast(a);
        }
        throw new IllegalArgumentException("no area " + type.getName());
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public synchronized BackendServer start(int port) throws IOException {
        storage = Files.createTempDirectory("hbdigital-server");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** e.g. http://127.0.0.1:8080 (what the app's SpUtil "host" is set to). */
    public String url() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = new BackendServer().start(port);
        System.out.println("backend stand-in listening on " + server.url());
    }

    // ---- dispatch --------------------------------------------------------------------------

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Reply reply;
            if (path.startsWith(FILES)) {
                reply = serveFile(ex.getRequestURI().getRawPath());
            } else {
                Route route = routes.get(path);
                if (route == null) {
                    reply = Reply.fail("404", "没有这个接口: " + path);
                } else {
                    try {
                        reply = route.handle(new Req(ex));
                    } catch (ApiError e) {
                        reply = Reply.fail(e.code, e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply = Reply.fail("500", "服务器错误: " + e);
                    }
                }
            }
            byte[] body = reply.bytes();
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /** Test only: how many requests this path has had. */
    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    // ---- replies ---------------------------------------------------------------------------

    /** A reply: the envelope (ok/fail, extra top-level fields with {@link #with}) or raw bytes. */
    public static final class Reply {
        final int status;
        final String contentType;
        private final byte[] raw;
        private final Map<String, Object> envelope;

        private Reply(int status, String contentType, byte[] raw, Map<String, Object> envelope) {
            this.status = status;
            this.contentType = contentType;
            this.raw = raw;
            this.envelope = envelope;
        }

        /** {"code":"0","msg":"ok","data":data}; data is any Gson-serializable value (Map, List, bean, JsonElement). */
        public static Reply ok(Object data) {
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("code", "0");
            env.put("msg", "ok");
            env.put("data", data == null ? new JsonObject() : data);
            return new Reply(200, JSON, null, env);
        }

        /** {"code":code,"msg":msg}. */
        public static Reply fail(String code, String msg) {
            Map<String, Object> env = new LinkedHashMap<>();
            env.put("code", code);
            env.put("msg", msg);
            return new Reply(200, JSON, null, env);
        }

        public static Reply raw(String contentType, byte[] body) {
            return new Reply(200, contentType, body, null);
        }

        public static Reply html(String title, String bodyHtml) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h2>" + title + "</h2>" + bodyHtml + "</body></html>";
            return raw("text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }

        /** Adds a top-level field beside code/msg/data (e.g. "taskid", "finished"). */
        public Reply with(String key, Object value) {
            envelope.put(key, value);
            return this;
        }

        /** The envelope as JSON text (e.g. for a reply that is a JSON-quoted string of it). */
        public String json() {
            return GSON.toJson(envelope);
        }

        byte[] bytes() {
            return raw != null ? raw : json().getBytes(StandardCharsets.UTF_8);
        }
    }

    static final String JSON = "application/json; charset=utf-8";

    /** Thrown by a route (or {@link #requireUser}) to answer {"code":code,"msg":msg}. */
    public static final class ApiError extends RuntimeException {
        public final String code;

        public ApiError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // ---- requests --------------------------------------------------------------------------

    /** One uploaded file of a multipart form. */
    public static final class Upload {
        public final String fileName;
        public final byte[] bytes;

        Upload(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /**
     * A request. {@link #param} reads the query string, a JSON body, a form body and multipart
     * fields alike (the app sends some calls as JSON POST, some as GET with a query, uploads as
     * multipart).
     */
    public static final class Req {
        private final Map<String, String> params = new HashMap<>();
        private final Map<String, Upload> files = new HashMap<>();
        private JsonObject json = new JsonObject();

        Req(HttpExchange ex) throws IOException {
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type.toLowerCase();
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type);
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(text, params);
            } else if (text.startsWith("{")) {
                json = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                    JsonElement v = e.getValue();
                    params.put(e.getKey(), v.isJsonNull() ? null
                            : v.isJsonPrimitive() ? v.getAsString() : GSON.toJson(v));
                }
            }
        }

        /** The parameter's text (a JSON object/array value as its JSON text), or null. */
        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int intParam(String name, int def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        /** The JSON body as sent (empty object if the body was not JSON). */
        public JsonObject json() {
            return json;
        }

        /** An uploaded file of a multipart form, or null. */
        public Upload file(String name) {
            return files.get(name);
        }

        private static void parseQuery(String q, Map<String, String> into) {
            if (q == null || q.isEmpty()) return;
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String type) {
            int b = type.indexOf("boundary=");
            String boundary = type.substring(b + 9).replace("\"", "");
            int semi = boundary.indexOf(';');
            if (semi >= 0) boundary = boundary.substring(0, semi);
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2); // CRLF before the delimiter
                String name = headerValue(headers, "name");
                String fileName = headerValue(headers, "filename");
                if (name != null) {
                    if (fileName != null) files.put(name, new Upload(fileName, content));
                    else params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String headerValue(String headers, String key) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition")) continue;
                for (String part : line.split(";")) {
                    part = part.trim();
                    if (part.startsWith(key + "=")) return part.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    /** The page of a list that the request asks for: pageno from 1, pagesize (10 unless given). */
    public static <T> List<T> page(List<T> all, Req req) {
        int size = Math.max(1, req.intParam("pagesize", 10));
        int from = Math.max(0, (req.intParam("pageno", 1) - 1) * size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- users and tokens ------------------------------------------------------------------

    /** A user of the app; the profile GETUSERINFO answers as data.userinfo. */
    public static final class User {
        public String bid;
        public String nickname;
        public String cover = "";
        public String viptype = "common";
        public String vipovertime = "";
        public transient String phone;
    }

    private final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final AtomicInteger nextBid = new AtomicInteger(100001);

    /** The user of this phone (created on first login), with a new token for them. */
    public synchronized String login(String phone) {
        User user = usersByPhone.computeIfAbsent(phone, p -> {
            User u = new User();
            u.phone = p;
            u.bid = String.valueOf(nextBid.getAndIncrement());
            u.nickname = "用户" + p.substring(Math.max(0, p.length() - 4));
            return u;
        });
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, user);
        return token;
    }

    /** The token's user; a token it does not know answers code "100". */
    public User requireUser(String token) {
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) throw new ApiError("100", "登录已失效，请重新登录");
        return user;
    }

    /** Closes the user's account: the phone and every token of the user are forgotten. */
    public synchronized void closeUser(User user) {
        usersByPhone.remove(user.phone);
        usersByToken.values().removeIf(u -> u == user);
    }

    // ---- files -----------------------------------------------------------------------------

    private static final String FILES = "/files/";

    /** Stores the bytes under the temp folder and gives the URL that serves them back. */
    public String storeFile(String fileName, byte[] bytes) throws IOException {
        Path path = newFile(fileName);
        Files.write(path, bytes);
        return fileUrl(path);
    }

    /** A fresh path in the storage to write a file to; its URL is {@link #fileUrl}. */
    public Path newFile(String fileName) throws IOException {
        String safe = Path.of(fileName).getFileName().toString();
        Path dir = Files.createDirectories(storage.resolve(String.valueOf(fileSeq.incrementAndGet())));
        return dir.resolve(safe);
    }

    /** The URL of a file in the storage. */
    public String fileUrl(Path path) {
        Path rel = storage.relativize(path);
        return url() + FILES + rel.getParent() + "/"
                + URLEncoder.encode(rel.getFileName().toString(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The stored file that a URL of this server names, or null if it names none. */
    public Path localFile(String url) {
        if (url == null) return null;
        int i = url.indexOf(FILES);
        if (i < 0) return null;
        String rel = URLDecoder.decode(url.substring(i + FILES.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        Path path = storage.resolve(rel).normalize();
        return path.startsWith(storage) && Files.isRegularFile(path) ? path : null;
    }

    private Reply serveFile(String path) throws IOException {
        Path file = localFile(path);
        if (file == null) return new Reply(404, "text/plain", new byte[0], null);
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return Reply.raw(type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }
}
