/*
 * Stand-in for the app's remote content servers (the HTTP hosts that serve images, JSON and raw
 * files to fi.solnotec.content and the app). A small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1:18089, serving the sample files in stubs/data/
 * (relative to the project root) with real status codes:
 *   /<path>                      200 with the file, 404 if there is no such file
 *   /redirect/301/<path>         301 with Location: /<path> (also 302, 303, 307, 308)
 *   /status/<code>               answers with that status and an empty body
 *   /spot/<file>.json            the spot sample files, with their relative times filled in:
 *                                "{now}", "{now+2s}", "{now-1d}" (units s, m, h, d) become
 *                                "yyyy-MM-dd'T'HH:mm:ss" UTC times counted from the first time the
 *                                server serves that file, so a spot that opens in 2 s keeps that
 *                                opening time on later requests
 *   /spot/auth?call=settings|content&pin=<pin>&password=<pw>
 *                                the password-protected spots: the password is checked against
 *                                spot/auth/passwords.properties (401 when wrong), then the
 *                                spot's spot/auth/spot_<pin>.json or content_<pin>.json is served
 *   /playback_control.json       the live playback control state ({"state","uuid","value"}),
 *                                "free" until a test sets it with setPlaybackControl
 * Later code can add computed answers with handle(pathPrefix, handler).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    public static final int PORT = 18089;

    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    /** Directory of the served sample files. */
    public static final File DATA_DIR = new File("stubs/data");

    /** A relative time in the spot sample files: {now}, {now+2s}, {now-1d}. */
    private static final Pattern RELATIVE_TIME = Pattern.compile("\\{now(?:([+-]\\d+)([smhd]))?\\}");

    private static StandInServer sInstance;

    /** Per sample file, the time its relative times count from (the first time it was served). */
    private static final Map<String, Long> sTimeBases = new ConcurrentHashMap<>();

    /** The playback control state answered at /playback_control.json. */
    private static volatile String sPlaybackState = "free";
    private static volatile String sPlaybackUuid = UUID.randomUUID().toString();
    private static volatile long sPlaybackTimeMs;

    private final HttpServer mServer;

    private StandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", StandInServer::serveFile);
        mServer.createContext("/redirect/", StandInServer::redirect);
        mServer.createContext("/status/", ex -> send(ex, Integer.parseInt(last(ex, "/status/")), null));
        mServer.createContext("/spot/auth", StandInServer::authenticate);
        mServer.createContext("/playback_control.json", StandInServer::playbackControl);
        mServer.start();
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized StandInServer startDefault() {
        if (sInstance == null) {
            try {
                sInstance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the stand-in server on port " + PORT, e);
            }
        }
        return sInstance;
    }

    /** Adds a computed handler for the paths starting with pathPrefix. */
    public void handle(String pathPrefix, HttpHandler handler) {
        mServer.createContext(pathPrefix, handler);
    }

    /**
     * Sets the live playback control state: "free", "off" or "timeSet" with the launch time (ms
     * since the epoch; ignored for the other states). Each call gives the state a new uuid.
     */
    public static void setPlaybackControl(String state, long launchTimeMs) {
        sPlaybackTimeMs = launchTimeMs;
        sPlaybackUuid = UUID.randomUUID().toString();
        sPlaybackState = state;
    }

    private static void playbackControl(HttpExchange ex) throws IOException {
        StringBuilder json = new StringBuilder("{\"state\":\"").append(sPlaybackState)
                .append("\",\"uuid\":\"").append(sPlaybackUuid).append('"');
        if ("timeSet".equals(sPlaybackState)) {
            json.append(",\"value\":\"").append(utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", sPlaybackTimeMs)).append('"');
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, 200, json.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void authenticate(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Properties passwords = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA_DIR, "spot/auth/passwords.properties"))) {
            passwords.load(in);
        }
        String pin = query.get("pin");
        String password = query.get("password");
        String call = query.get("call");
        if (pin == null || password == null || !password.equals(passwords.getProperty(pin))) {
            send(ex, 401, null);
        } else if ("settings".equals(call) || "content".equals(call)) {
            serveFile(ex, new File(DATA_DIR, "spot/auth/" + ("settings".equals(call) ? "spot_" : "content_") + pin + ".json"));
        } else {
            send(ex, 400, null);
        }
    }

    /** Fills in the relative times of a spot sample file, counted from its first serving. */
    private static byte[] fillTimes(File file, byte[] body) {
        long base = sTimeBases.computeIfAbsent(file.getPath(), k -> System.currentTimeMillis());
        Matcher m = RELATIVE_TIME.matcher(new String(body, StandardCharsets.UTF_8));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long offset = 0;
            if (m.group(1) != null) {
                long n = Long.parseLong(m.group(1).replace("+", ""));
                TimeUnit unit = m.group(2).equals("s") ? TimeUnit.SECONDS : m.group(2).equals("m") ? TimeUnit.MINUTES
                        : m.group(2).equals("h") ? TimeUnit.HOURS : TimeUnit.DAYS;
                offset = unit.toMillis(n);
            }
            m.appendReplacement(out, utc("yyyy-MM-dd'T'HH:mm:ss", base + offset));
        }
        return m.appendTail(out).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String utc(String pattern, long timeMs) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMs));
    }

    private static String last(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    private static void serveFile(HttpExchange ex) throws IOException {
        serveFile(ex, new File(DATA_DIR, ex.getRequestURI().getPath()));
    }

    private static void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, null);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".xml") ? "text/xml" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        byte[] body = Files.readAllBytes(file.toPath());
        boolean spotJson = name.endsWith(".json") && file.getPath().startsWith(new File(DATA_DIR, "spot").getPath());
        send(ex, 200, spotJson ? fillTimes(file, body) : body);
    }

    private static void redirect(HttpExchange ex) throws IOException {
        String rest = last(ex, "/redirect/");
        int slash = rest.indexOf('/');
        ex.getResponseHeaders().set("Location", rest.substring(slash));
        send(ex, Integer.parseInt(rest.substring(0, slash)), null);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (body == null || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
