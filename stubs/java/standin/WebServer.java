// Stand-in for the game's web services: resource host, config check, data collection (DC),
// CI helper, error track, FAQ and announcement pages. Serves files from a root folder.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

public final class WebServer {
    public static final int PORT = 18080;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String HTML = "text/html; charset=utf-8";
    private static WebServer instance;

    private final HttpServer server;
    private final File root;
    private final File uploadDir;
    private final List<Request> requests = new ArrayList<>();
    private volatile String proxy = "";

    /** One recorded request. */
    public static final class Request {
        public final String method, path, rawQuery;
        public final Map<String, String> query;
        public final byte[] body;
        public final Map<String, List<String>> headers;

        Request(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = new LinkedHashMap<>();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                q.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)),
                        decode(eq < 0 ? "" : pair.substring(eq + 1)));
            }
            query = Collections.unmodifiableMap(q);
            this.body = body;
            Map<String, List<String>> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((k, v) -> h.put(k, List.copyOf(v)));
            headers = Collections.unmodifiableMap(h);
        }

        public String param(String k) { return query.get(k); }

        private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    }

    /** What a route answers: a status with text, or a file (sent gzipped when asked). */
    private record Response(int status, String type, byte[] text, File file) {
        static Response text(int status, String s) {
            return new Response(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
        }

        static Response notFound() { return text(404, "not found"); }
    }

    private WebServer(File root, File uploadDir) throws IOException {
        this.root = root;
        this.uploadDir = uploadDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-web");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized WebServer start(File root, File uploadDir) throws IOException {
        if (instance == null) {
            instance = new WebServer(root, uploadDir);
        }
        return instance;
    }

    public static synchronized WebServer get() { return instance; }

    public List<Request> requests() {
        synchronized (requests) { return new ArrayList<>(requests); }
    }

    /** The first recorded request whose path starts with the prefix, or null after the timeout. */
    public Request awaitRequest(String pathPrefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            for (long left = timeoutMs; ; left = end - System.currentTimeMillis()) {
                Optional<Request> r = requests.stream().filter(q -> q.path.startsWith(pathPrefix)).findFirst();
                if (r.isPresent() || left <= 0) {
                    return r.orElse(null);
                }
                requests.wait(left);
            }
        }
    }

    public void clearRequests() {
        synchronized (requests) { requests.clear(); }
    }

    public void setProxy(String hostPort) {
        proxy = hostPort == null ? "" : hostPort;
    }

    public File uploadDir() { return uploadDir; }

    private void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            Request req = new Request(ex, in.readAllBytes());
            Response resp;
            try {
                resp = route(req);
            } catch (Exception e) {
                resp = Response.text(500, String.valueOf(e));
            }
            // Recorded after the route's side effects (stored uploads) and before the answer.
            synchronized (requests) {
                requests.add(req);
                requests.notifyAll();
            }
            send(ex, resp);
        } finally {
            ex.close();
        }
    }

    private Response route(Request req) throws Exception {
        String p = req.path;
        if (req.method.equals("POST")) {
            boolean upload = p.equals("/ci/log.php") || p.equals("/errortrack/android_log.php");
            return upload ? store(req.param("file"), req.body) : Response.notFound();
        } else if (!req.method.equals("GET")) {
            return Response.notFound();
        } else if (p.startsWith("/res/") || p.startsWith("/configs/") || p.startsWith("/ci/projects/")) {
            return file(p.substring(1), p.startsWith("/configs/") ? "text/xml" : "application/octet-stream");
        } else if (p.startsWith("/announce/")) {
            return file(p.substring(1), HTML);
        } else if (p.equals("/faq/faq.jsp")) {
            String lang = req.param("language");
            return lang == null || lang.isEmpty() ? Response.notFound() : file("faq/faq_" + lang + ".html", HTML);
        } else if (p.equals("/resconfig")) {
            return Response.text(200, newestConfig(req.param("resolution")));
        } else if (p.equals("/ci/latestversion_session.php")) {
            return Response.text(200, latestVersion(req.param("project")));
        } else if (p.equals("/ci/get_proxy.php")) {
            return Response.text(200, proxy);
        } else if (p.equals("/dc") || p.equals("/ci/create_udid.php")) {
            return Response.text(200, "ok");
        }
        return Response.notFound();
    }

    /** The file at a path relative to root; paths holding ".." or a backslash are refused. */
    private Response file(String rel, String type) {
        File f = new File(root, rel);
        boolean ok = !rel.contains("..") && !rel.contains("\\") && f.isFile();
        return ok ? new Response(200, type, null, f) : Response.notFound();
    }

    /** Stores an upload under its base name in the upload folder. */
    private Response store(String name, byte[] body) throws IOException {
        name = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return Response.text(400, "bad file name");
        }
        Files.createDirectories(uploadDir.toPath());
        Files.write(new File(uploadDir, name).toPath(), body);
        return Response.text(200, "ok");
    }

    /** URL of the newest XML in root/configs whose resolutions list the asked one, or "none". */
    private String newestConfig(String resolution) {
        File[] files = new File(root, "configs").listFiles((d, n) -> n.endsWith(".xml"));
        File best = null;
        for (File f : files == null ? new File[0] : files) {
            boolean newer = best == null || f.lastModified() > best.lastModified()
                    || (f.lastModified() == best.lastModified() && f.getName().compareTo(best.getName()) > 0);
            if (newer && resolution != null && resolutionsOf(f).contains(resolution)) {
                best = f;
            }
        }
        return best == null ? "none" : BASE + "/configs/" + best.getName();
    }

    private static List<String> resolutionsOf(File xml) {
        try {
            String s = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                    .getDocumentElement().getAttribute("resolutions").trim();
            return s.isEmpty() ? List.of() : List.of(s.split("\\s+"));
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Greatest version folder name under root/ci/projects/<project>, "" when there is none. */
    private String latestVersion(String project) {
        if (project == null || project.isEmpty() || project.contains("..") || project.contains("/")) {
            return "";
        }
        File[] dirs = new File(root, "ci/projects/" + project).listFiles(File::isDirectory);
        String best = "";
        for (File d : dirs == null ? new File[0] : dirs) {
            if (best.isEmpty() || compareVersions(d.getName(), best) > 0) {
                best = d.getName();
            }
        }
        return best;
    }

    /** Dotted numbers compared part by part, so "1.10" > "1.9"; a non-number part counts as -1. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return a.compareTo(b);
    }

    private static long number(String[] parts, int i) {
        return i >= parts.length ? 0 : parts[i].matches("\\d{1,18}") ? Long.parseLong(parts[i]) : -1;
    }

    private static void send(HttpExchange ex, Response r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type());
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = r.file() != null && accept != null && accept.contains("gzip");
        byte[] bytes = r.file() != null ? Files.readAllBytes(r.file().toPath()) : r.text();
        if (gzip) {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // Gzip goes out chunked (0); a plain body has its Content-Length (-1: empty body).
        ex.sendResponseHeaders(r.status(), gzip ? 0 : bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = gzip ? new GZIPOutputStream(ex.getResponseBody()) : ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
