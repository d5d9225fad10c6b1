/*
 * Stand-in for a conference node, a server that can't be had here: a small HTTPS server that
 * issues, refreshes and releases random tokens under /api/client/v2/conferences/<alias>/ and
 * checks the token on every use. It serves stubs/localhost.p12, a self-signed key for localhost.
 * Run alone: java stubs/conference/ConferenceNode.java [port] [token lifetime in s, 120]
 */
package conference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConferenceNode {
    private static final Pattern DISPLAY_NAME = Pattern.compile("\"display_name\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");
    private static final String INVALID_TOKEN = "{\"status\":\"failed\",\"result\":\"invalid token\"}";

    /** One line per request: alias, action, token header, reply status and body. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    // "<alias>/<token>" of each live token, with the time it expires in ms
    private final Map<String, Long> live = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final int lifetime;
    private final HttpsServer server;

    public ConferenceNode(int port, int lifetime) throws Exception {
        this.lifetime = lifetime;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("token");
        // "", api, client, v2, conferences, <alias>, <action>
        String uri = exchange.getRequestURI().getPath();
        String[] path = uri.split("/");
        String action = path.length == 7 && exchange.getRequestMethod().equals("POST") && !path[5].isEmpty()
                && uri.startsWith("/api/client/v2/conferences/") ? path[6] : "";
        int status = 200;
        String reply;
        if (action.equals("request_token")) {
            reply = issue(path[5], body);
        } else if (action.equals("refresh_token") || action.equals("release_token")) {
            Long expires = token == null ? null : live.remove(path[5] + "/" + token);
            if (expires == null || expires < System.currentTimeMillis()) {
                status = 403;
                reply = INVALID_TOKEN;
            } else {
                reply = action.equals("refresh_token") ? issue(path[5], body) : "{\"status\":\"success\",\"result\":true}";
            }
        } else {
            status = 404;
            reply = "{\"status\":\"failed\",\"result\":\"not found\"}";
        }
        String line = uri + " token=" + token + " -> " + status + " " + reply;
        log.add(line);
        System.out.println(line);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String issue(String alias, String body) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        live.put(alias + "/" + token, System.currentTimeMillis() + lifetime * 1000L);
        Matcher name = DISPLAY_NAME.matcher(body);
        return "{\"status\":\"success\",\"result\":{\"token\":\"" + token + "\",\"expires\":\"" + lifetime + "\""
                + (name.find() ? ",\"display_name\":" + name.group(1) : "") + "}}";
    }

    public static void main(String[] args) throws Exception {
        ConferenceNode node = new ConferenceNode(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? Integer.parseInt(args[1]) : 120);
        System.out.println("Conference node at " + node.url());
    }
}
