/*
 * Stand-in for the log server that Upload sends its files to, which can't be had here. A small
 * HTTPS server on loopback: it takes PUT /log/<appId>/<appInstance>/, answers 401 when the "token"
 * header is missing, and otherwise stores each body as one file under
 * <folder>/<appId>/<appInstance>/, printing a line per request.
 *
 * Start: java stubs/logserver/LogServer.java PORT FOLDER [KEYSTORE]
 * (PORT 0 picks a free port; KEYSTORE defaults to stubs/localhost.p12, password "changeit").
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LogServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PATH = Pattern.compile("/log/([^/]+)/([^/]+)/");

    private final HttpsServer server;
    private final File folder;
    private final AtomicInteger uploads = new AtomicInteger();

    public LogServer(int port, File folder, File keystore) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String stored = "";
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        if (!m.matches()) {
            status = 404;
        } else if (!"PUT".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (exchange.getRequestHeaders().getFirst("token") == null) {
            status = 401;
        } else {
            File dir = new File(new File(folder, m.group(1)), m.group(2));
            dir.mkdirs();
            File file = new File(dir, "upload-" + uploads.incrementAndGet() + ".txt");
            try (InputStream body = exchange.getRequestBody()) {
                Files.copy(body, file.toPath());
            }
            stored = " -> " + file.getPath();
            status = 200;
        }
        System.out.println("LogServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " " + status + stored);
        exchange.getRequestBody().close();
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        File keystore = new File(args.length > 2 ? args[2] : "stubs/localhost.p12");
        LogServer server = new LogServer(Integer.parseInt(args[0]), new File(args[1]), keystore);
        System.out.println("LogServer: listening on https://localhost:" + server.getPort()
                + "/log/, storing uploads under " + args[1]);
    }
}
