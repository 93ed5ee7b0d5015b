package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's backend (every ConstantsUrl.URL_* that the app calls), which can't be
 * had here. A small HTTP server on 127.0.0.1 (the JDK's own) that keeps its state in memory,
 * loaded from seed.json, and computes each answer from that state and the request.
 *
 * A request's path is "/" + the ConstantsUrl member's name in lower case (without "URL_"),
 * followed by "/" and any values the app joins to it. Parameters come from the query string
 * and from a form-encoded or multipart body. Answers follow the app's convention:
 * {"error": false, …} or {"error": true, "error_msg": "…"}.
 */
public final class StubServer {

    /** One endpoint. Returns a JSONObject, a JSONArray, a String or bytes (an image). */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    /** A refused request: answered as {"error": true, "error_msg": message}. */
    public static final class Fail extends RuntimeException {
        public Fail(String message) {
            super(message);
        }
    }

    /**
     * A refusal answered with an HTTP error status and the given body, for screens that read a
     * refusal from Volley's error (networkResponse.data) rather than from a 200 answer.
     */
    public static final class Status extends RuntimeException {
        public final int code;
        public final JSONObject body;

        public Status(int code, JSONObject body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }
    }

    /** One request as the routes see it. */
    public static final class Call {
        public final String method;
        public final String name;
        public final List<String> args;
        public final Map<String, String> params;
        public final Map<String, byte[]> files;
        public final Map<String, String> headers;
        public final Store store;

        Call(String method, String name, List<String> args, Map<String, String> params,
             Map<String, byte[]> files, Map<String, String> headers, Store store) {
            this.method = method;
            this.name = name;
            this.args = args;
            this.params = params;
            this.files = files;
            this.headers = headers;
            this.store = store;
        }

        /** A parameter, or "" when the app did not send it. */
        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        /** A parameter that must not be empty. */
        public String required(String key) {
            String value = param(key).trim();
            if (value.isEmpty()) {
                throw new Fail(key + " is required");
            }
            return value;
        }

        /** The value joined to the path at position i, or "". */
        public String arg(int i) {
            return i < args.size() ? args.get(i) : "";
        }

        /** The signed-in user, from the "token" parameter or the bearer header; null if none. */
        public JSONObject userOrNull() {
            String token = param("token");
            String auth = headers.get("authorization");
            if (token.isEmpty() && auth != null && auth.startsWith("Bearer ")) {
                token = auth.substring(7).trim();
            }
            if (token.isEmpty()) {
                return null;
            }
            JSONObject user = store.find("users", "token", token);
            return user != null ? user : store.find("users", "bearer", token);
        }

        /** The signed-in user; refuses the request when nobody is signed in. */
        public JSONObject user() {
            JSONObject user = userOrNull();
            if (user == null) {
                throw new Fail("Please log in");
            }
            return user;
        }
    }

    private static StubServer running;

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    public final Store store = new Store();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        Routes.registerAll(this);
    }

    /** Starts the server (once per JVM and sandbox) on the port of the app's base URL, with the seed state. */
    public static synchronized StubServer start() throws IOException {
        Object current = System.getProperties().get(StubServer.class.getName());
        if (running == null || current != running.http) {
            String base = System.getProperty("kiospasjambi.base_url", "http://127.0.0.1:8780/");
            int port = java.net.URI.create(base).getPort();
            // A test class in another Robolectric sandbox (another class loader) may hold the port:
            // its server is kept JVM-wide in the system properties, and stopped here.
            if (current instanceof HttpServer) {
                ((HttpServer) current).stop(0);
            }
            running = new StubServer(port);
            running.http.start();
            System.getProperties().put(StubServer.class.getName(), running.http);
        }
        running.store.reset();
        return running;
    }

    /** Requests being answered now. */
    public int inFlight() {
        return inFlight.get();
    }

    public void route(String name, Route route) {
        routes.put(name, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getRawPath();
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            String name = parts.isEmpty() ? "" : parts.get(0);
            List<String> args = parts.size() > 1 ? parts.subList(1, parts.size()) : new ArrayList<>();
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            Call call = new Call(exchange.getRequestMethod(), name, args, params, files, headers, store);
            Object answer;
            int status = 200;
            Route route = routes.get(name);
            try {
                if (route == null) {
                    status = 404;
                    answer = new JSONObject().put("error", true).put("error_msg", "Unknown endpoint " + name);
                } else {
                    synchronized (store) {
                        answer = route.handle(call);
                    }
                    if (answer instanceof JSONObject && !((JSONObject) answer).has("error")) {
                        ((JSONObject) answer).put("error", false);
                    }
                }
            } catch (Status refused) {
                status = refused.code;
                answer = refused.body;
            } catch (Fail fail) {
                answer = new JSONObject().put("error", true).put("error_msg", fail.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = new JSONObject().put("error", true).put("error_msg", String.valueOf(e));
            }
            byte[] out;
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                exchange.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            inFlight.decrementAndGet();
            exchange.close();
        }
    }

    /** All the bytes of a stream (a request body, a seed file). */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> params,
                                       Map<String, byte[]> files) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = between(head, "name=\"", "\"");
            String filename = between(head, "filename=\"", "\"");
            if (filename != null) {
                files.put(name, content);
                params.put(name, filename);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String between(String s, String from, String to) {
        int i = s.indexOf(from);
        if (i < 0) {
            return null;
        }
        int j = s.indexOf(to, i + from.length());
        return j < 0 ? null : s.substring(i + from.length(), j);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The backend's time zone: the app reads every time that the server writes as UTC+7 (FunctionsTimezone.plusTimeZone). */
    static final java.time.ZoneOffset ZONE = java.time.ZoneOffset.ofHours(7);

    /** The time now in the backend's zone, as the backend writes its times ("yyyy-MM-dd HH:mm:ss"). */
    static String now() {
        return now("yyyy-MM-dd HH:mm:ss");
    }

    /** The time now in the backend's zone, in this pattern. */
    static String now(String pattern) {
        return java.time.LocalDateTime.now(ZONE).format(java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.US));
    }

    /** A whole number from a parameter or path value, or otherwise when it is none. */
    static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Writes an empty JSON list in a field, for answers that always carry a list. */
    static JSONArray list(JSONArray array) {
        return array == null ? new JSONArray() : array;
    }
}
