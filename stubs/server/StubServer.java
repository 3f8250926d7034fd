// Stand-in for the app's backend (service.php), used for tests and local runs; NOT the real backend.
// Serves the same handlers over HTTP (port 80) and HTTPS (port 443) on 127.0.0.1:
//   /web_services1/service.php?op=...   the backend ops (Ops)
//   /uploads/<name>                     files uploaded in multipart requests
//   /__state                            read-only dump of the in-memory data, for tests
//   /__clock?add=<seconds>              test-only: moves the server's clock forward (Store.now), ends the
//                                       battles whose time is up (Ops.finishBattles), replies {"now": …}
//   /oauth/authorize?oauth_callback=…   stand-in for Twitter's sign-in page: a link back to the
//                                       app's callback with a fresh oauth_verifier
//   /customsearch/v1?q=…&searchType=image  stand-in for Google Custom Search: the uploaded post and
//                                       battle images of public users whose titles hold every word
// Usage: java StubServer [--port 80] [--tls-port 443] [--keystore target/tls/server.p12]
//                        [--storepass changeit] [--seed stubs/server/seed.json] [--make-tls]

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    public static final String READY = "StubServer ready";
    public static final String DEFAULT_HOST = "www.photobattle.example";

    private final Store store;
    private final Ops ops;
    private final Path uploads;
    private final AtomicInteger uploadCount = new AtomicInteger();

    public StubServer(Store store, Path uploads) {
        this.store = store;
        this.ops = new Ops(store);
        this.uploads = uploads;
    }

    public static void main(String[] args) throws Exception {
        int port = 80, tlsPort = 443;
        String keystore = "target/tls/server.p12", pass = "changeit", seed = "stubs/server/seed.json";
        boolean makeTls = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--tls-port": tlsPort = Integer.parseInt(args[++i]); break;
                case "--keystore": keystore = args[++i]; break;
                case "--storepass": pass = args[++i]; break;
                case "--seed": seed = args[++i]; break;
                case "--make-tls": makeTls = true; break;
                default: throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        ensureTls(new File(keystore), pass);
        if (makeTls) return;

        Path uploads = Files.createTempDirectory("stubserver-uploads");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteDir(uploads)));
        StubServer s = new StubServer(Store.load(Paths.get(seed)), uploads);
        ExecutorService pool = Executors.newFixedThreadPool(8);
        InetAddress local = InetAddress.getByName("127.0.0.1");

        HttpServer http = HttpServer.create(new InetSocketAddress(local, port), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, tlsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(keystore), pass)));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/web_services1/service.php", s::service);
            server.createContext("/uploads/", s::upload);
            server.createContext("/__state", s::state);
            server.createContext("/__clock", s::clock);
            server.createContext("/oauth/authorize", StubServer::twitterSignIn);
            server.createContext("/customsearch/v1", s::customSearch);
            server.setExecutor(pool);
            server.start();
        }
        System.out.println(READY);
        System.out.flush();
    }

    /** Creates the key store (self-signed, SAN = the host names in stubs/hosts) and trust.p12 next to it, when missing. */
    public static void ensureTls(File keystore, String pass) throws IOException, InterruptedException {
        File dir = keystore.getAbsoluteFile().getParentFile();
        File trust = new File(dir, "trust.p12");
        if (keystore.exists() && trust.exists()) return;
        dir.mkdirs();
        if (!keystore.exists()) {
            StringBuilder san = new StringBuilder("SAN=");
            for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
                if (!line.startsWith("#") && !line.isBlank()) san.append("dns:").append(line.trim().split("\\s+")[1]).append(',');
            }
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-storetype", "PKCS12", "-dname", "CN=stub",
                    "-ext", san.substring(0, san.length() - 1),
                    "-keystore", keystore.getPath(), "-storepass", pass);
        }
        File cert = new File(dir, "stub.crt");
        keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keystore.getPath(), "-storepass", pass,
                "-file", cert.getPath());
        trust.delete();
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trust.getPath(), "-storepass", pass);
        cert.delete();
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        File jdkKeytool = new File(System.getProperty("java.home"), "bin/keytool");
        cmd.add(jdkKeytool.exists() ? jdkKeytool.getPath() : "keytool");
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!out.isBlank()) System.err.print(out); // keep stdout for the readiness line
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + String.join(" ", cmd));
    }

    static SSLContext sslContext(File keystore, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- handlers ----

    void service(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            Map<String, String> files = new LinkedHashMap<>();
            String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (boundary != null) {
                for (Multipart.Part part : Multipart.parse(body, boundary)) {
                    if (part.filename != null) files.put(part.name, saveUpload(ex, part));
                    else params.putIfAbsent(part.name, new String(part.data, StandardCharsets.UTF_8));
                }
            }
            synchronized (store) {
                reply = ops.handle(params, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Ops.reply(0, "Server error: " + e, null);
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uploads/".length());
        Path file = uploads.resolve(name).normalize();
        ex.getRequestBody().readAllBytes();
        if (name.isEmpty() || name.contains("/") || !file.startsWith(uploads) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(file));
    }

    void state(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String json;
        synchronized (store) {
            json = new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(store);
        }
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    void clock(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        JsonObject o = new JsonObject();
        synchronized (store) {
            Store.clockOffset += Long.parseLong(parseQuery(ex.getRequestURI().getRawQuery()).getOrDefault("add", "0"));
            ops.finishBattles();
            o.addProperty("now", Store.now());
        }
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void twitterSignIn(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        // Twitter's authorize page takes an oauth_token and redirects to the callback fixed when
        // the request token was issued, but this stub reads the callback from this request's query
        // and checks no token.
        String callback = parseQuery(ex.getRequestURI().getRawQuery()).getOrDefault("oauth_callback", "");
        // Twitter's redirect back to the app carries both oauth_token and oauth_verifier, but this
        // stub appends only a fresh oauth_verifier.
        String link = callback + "?oauth_verifier=" + java.util.UUID.randomUUID();
        // Twitter shows a sign-in and consent page, but this stub serves a single link with no
        // sign-in step.
        String page = "<html><body><a id=\"authorize\" href=\"" + link.replace("\"", "&quot;")
                + "\">Authorize app</a></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Google's reply shape: items[] {title, link, image{thumbnailLink}} from start (1-based), num per
     * page, no "items" when none; like Google, only searchType=image gives image results.
     */
    void customSearch(HttpExchange ex) throws IOException {
        // Google requires the key and cx parameters and answers with an error when either is
        // missing, but this stub never reads them, so a request without them still gets results.
        ex.getRequestBody().readAllBytes();
        Map<String, String> p = parseQuery(ex.getRequestURI().getRawQuery());
        String[] words = p.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        boolean images = "image".equals(p.get("searchType"));
        // Google takes num only from 1 to 10 and answers with an error otherwise, but this stub
        // accepts any num and returns up to that many results.
        int start = Integer.parseInt(p.getOrDefault("start", "1")), num = Integer.parseInt(p.getOrDefault("num", "10"));
        JsonArray items = new JsonArray();
        int found = 0;
        synchronized (store) {
            List<Store.Sides> all = new ArrayList<>(store.items);
            all.addAll(store.battles);
            for (Store.Sides s : all) {
                for (int n = 1; n <= 2; n++) {
                    String owner = s instanceof Store.Item ? ((Store.Item) s).user_id
                            : n == 1 ? ((Store.Battle) s).user1_id : ((Store.Battle) s).user2_id;
                    String image = n == 1 ? s.thumb1 : s.thumb2, side = n == 1 ? s.image1_title : s.image2_title;
                    String text = (s.title + " " + side).toLowerCase();
                    Store.User u = store.userById(owner);
                    boolean match = !words[0].isEmpty() && !image.isEmpty() && u != null && store.canSee("", u);
                    for (String w : words) match &= text.contains(w);
                    if (!match || ++found < start || items.size() >= num) continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("title", side.isEmpty() ? s.title : side);
                    // In this stub, link and thumbnailLink carry the same address, whereas in
                    // Google's image results link is the full-size image and thumbnailLink a
                    // separate smaller copy.
                    item.addProperty("link", image);
                    if (images) {
                        JsonObject thumb = new JsonObject();
                        thumb.addProperty("thumbnailLink", image);
                        item.add("image", thumb);
                    }
                    items.add(item);
                }
            }
        }
        // Google's reply also carries fields such as queries and searchInformation, but this
        // stub's reply holds only kind and, when there are matches, items.
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "customsearch#search");
        if (items.size() > 0) reply.add("items", items);
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    /** Stores an uploaded part and returns its URL under this server. */
    String saveUpload(HttpExchange ex, Multipart.Part part) throws IOException {
        String ext = "";
        int dot = part.filename.lastIndexOf('.');
        if (dot >= 0) ext = part.filename.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
        String name = uploadCount.incrementAndGet() + "_" + part.name.replaceAll("[^A-Za-z0-9_]", "") + ext;
        Files.write(uploads.resolve(name), part.data);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isBlank()) host = DEFAULT_HOST;
        return (ex instanceof HttpsExchange ? "https://" : "http://") + host + "/uploads/" + name;
    }

    /** Splits a raw query string; values the app left unencoded are kept as sent when they do not decode. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void deleteDir(Path dir) {
        File[] files = dir.toFile().listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.toFile().delete();
    }
}
