/*
 * Stand-in for the app's remote content servers (the HTTP hosts that serve images, JSON and raw
 * files to fi.solnotec.content and the app). A small HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1:18089, serving the sample files in stubs/data/
 * (relative to the project root) with real status codes:
 *   /<path>                      200 with the file, 404 if there is no such file
 *   /redirect/301/<path>         301 with Location: /<path> (also 302, 303, 307, 308)
 *   /status/<code>               answers with that status and an empty body
 * Later code can add computed answers with handle(pathPrefix, handler).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final int PORT = 18089;

    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

    /** Directory of the served sample files. */
    public static final File DATA_DIR = new File("stubs/data");

    private static StandInServer sInstance;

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

    private static String last(HttpExchange ex, String prefix) {
        return ex.getRequestURI().getPath().substring(prefix.length());
    }

    private static void serveFile(HttpExchange ex) throws IOException {
        File file = new File(DATA_DIR, ex.getRequestURI().getPath());
        if (!file.isFile()) {
            send(ex, 404, null);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".xml") ? "text/xml" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, 200, Files.readAllBytes(file.toPath()));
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
