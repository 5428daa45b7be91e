/*
 * Stands for the app's web service: a small working replacement (test scope) of the server the app
 * talks to. It listens on 127.0.0.1:8766 (what R.string.host names), answers every call of the
 * app's DataManager under /webservice/ with the paths and shapes of the shared protocol (and
 * push/send?app_id=, the registrations a message for that app goes to, for the host's push), serves
 * static files under /files/<name> and an about page at /about. Its answers are computed from the
 * data files it ships (stubs/server/data) and from the state the calls build (ServiceData).
 *
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.WebService
 *        [-Dexec.args="--standalone --port N --data DIR"]
 * Tests start it in-process with WebService.start(...) and end it with WebService.stop().
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on the loopback with all of its state held in static fields. start refuses a
 * second run while one is active. It loads a fresh ServiceData before binding and serves on daemon
 * threads. stop shuts the server down and does nothing when none is running. Every path goes
 * through handle, which parses a Request from the query plus a form-encoded or multipart body. It
 * then routes by path prefix to ServiceData and turns any exception into a 500 plain-text answer.
 * send gives each 200 GET a SHA-1 ETag of the body and answers 304 with no body when If-None-Match
 * lists that tag or "*".
 */
public class WebService {

    public static final int DEFAULT_PORT = 8766;
    public static final String DEFAULT_DATA = "stubs/server/data";

    private static HttpServer server;
    private static ExecutorService executor;
    private static ServiceData data;
    private static boolean verbose;

    /** Options: --standalone, --port N, --data DIR (also system properties server.standalone, server.port, server.data). */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("server.port", DEFAULT_PORT);
        String dir = System.getProperty("server.data", DEFAULT_DATA);
        boolean standalone = Boolean.getBoolean("server.standalone");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--standalone")) {
                standalone = true;
            } else if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--data") && i + 1 < args.length) {
                dir = args[++i];
            } else {
                throw new IllegalArgumentException("unknown option " + args[i] + " (use --standalone, --port N, --data DIR)");
            }
        }
        verbose = true;
        start(port, dir, standalone);
        System.out.println("web service at " + baseUrl() + " for " + data.packageName() + " ("
                + (standalone ? "standalone" : "launcher") + " package), data " + data.dataDir());
        Runtime.getRuntime().addShutdownHook(new Thread(WebService::stop));
        // serves until the process is ended
        Thread.currentThread().join();
    }

    /** Starts on the default port and data dir, as a launcher package. */
    public static void start() throws IOException {
        start(DEFAULT_PORT, DEFAULT_DATA, false);
    }

    public static void start(boolean standalone) throws IOException {
        start(DEFAULT_PORT, DEFAULT_DATA, standalone);
    }

    /** Loads the data files afresh (all state starts anew) and starts listening on the loopback. */
    public static synchronized void start(int port, String dataDir, boolean standalone) throws IOException {
        if (server != null) {
            throw new IllegalStateException("web service already running at " + baseUrl());
        }
        ServiceData loaded = new ServiceData(new java.io.File(dataDir), "http://127.0.0.1:" + port + "/", standalone);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "web-service");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", WebService::handle);
        data = loaded;
        server = s;
        s.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            data.close();
            server = null;
            executor = null;
        }
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** "http://127.0.0.1:<port>/" of the running service. */
    public static synchronized String baseUrl() {
        return data != null ? data.host() : "http://127.0.0.1:" + DEFAULT_PORT + "/";
    }

    /** The state of the running service (what the calls stored), for tests to look at. */
    public static synchronized ServiceData data() {
        return data;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        ServiceData d = data;
        Request req = null;
        Response resp;
        try {
            req = Request.read(exchange);
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/webservice/")) {
                resp = d.call(req, path.substring("/webservice/".length()));
            } else if (path.startsWith("/files/")) {
                resp = d.staticFile(URLDecoder.decode(path.substring("/files/".length()), StandardCharsets.UTF_8));
            } else if (path.equals("/about") || path.equals("/")) {
                resp = d.about();
            } else {
                resp = Response.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = new Response(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, req, resp);
    }

    private static void send(HttpExchange exchange, Request req, Response resp) throws IOException {
        Headers h = exchange.getResponseHeaders();
        int status = resp.status;
        byte[] body = resp.body;
        if ("GET".equals(exchange.getRequestMethod()) && status == 200) {
            String etag = "\"" + DigestUtils.sha1Hex(body) + "\"";
            h.set("ETag", etag);
            String match = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (match != null && etagMatches(match, etag)) {
                status = 304;
                body = new byte[0];
            }
        }
        if (status != 304) {
            h.set("Content-Type", resp.contentType);
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static boolean etagMatches(String header, String etag) {
        for (String one : header.split(",")) {
            String t = one.trim();
            if (t.startsWith("W/")) {
                t = t.substring(2);
            }
            if (t.equals("*") || unquote(t).equals(unquote(etag))) {
                return true;
            }
        }
        return false;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** One request: its method, its parameters (query, form body and multipart fields) and its uploaded parts. */
    static final class Request {
        final String method;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> parts = new LinkedHashMap<>();
        final byte[] body;
        final String contentType;

        private Request(String method, byte[] body, String contentType) {
            this.method = method;
            this.body = body;
            this.contentType = contentType == null ? "" : contentType;
        }

        static Request read(HttpExchange exchange) throws IOException {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Request r = new Request(exchange.getRequestMethod(), body, exchange.getRequestHeaders().getFirst("Content-Type"));
            parseQuery(exchange.getRequestURI().getRawQuery(), r.params);
            String ct = r.contentType.toLowerCase();
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (ct.startsWith("multipart/form-data")) {
                r.parseMultipart();
            }
            return r;
        }

        /** A parameter, or null when absent or empty. */
        String get(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        private static void parseQuery(String query, Map<String, String> into) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart() {
            String boundary = null;
            for (String p : contentType.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) {
                    boundary = unquote(p.substring("boundary=".length()));
                }
            }
            if (boundary == null) {
                return;
            }
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break; // closing delimiter
                }
                start = skipLineEnd(start);
                int next = indexOf(body, delim, start);
                if (next < 0) {
                    break;
                }
                int end = next;
                if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                } else if (end >= 1 && body[end - 1] == '\n') {
                    end -= 1;
                }
                readPart(start, end);
                pos = next;
            }
        }

        private int skipLineEnd(int i) {
            if (i < body.length && body[i] == '\r') {
                i++;
            }
            if (i < body.length && body[i] == '\n') {
                i++;
            }
            return i;
        }

        private void readPart(int start, int end) {
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sep = 4;
            if (headerEnd < 0 || headerEnd > end) {
                headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sep = 2;
            }
            if (headerEnd < 0 || headerEnd > end) {
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            String name = null;
            String filename = null;
            for (String line : headers.split("\r?\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = dispositionValue(line, "name");
                    filename = dispositionValue(line, "filename");
                }
            }
            if (name == null) {
                return;
            }
            int dataStart = headerEnd + sep;
            byte[] bytes = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
            if (filename != null || name.equals("file")) {
                parts.put(name, new Part(filename, bytes));
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }

        private static String dispositionValue(String line, String key) {
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    return unquote(p.substring(key.length() + 1));
                }
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) {
                    if (hay[i + j] != needle[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** An uploaded file of a multipart request. */
    static final class Part {
        final String filename;
        final byte[] bytes;

        Part(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** One answer: HTTP status, content type and body. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response notFound() {
            return new Response(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
