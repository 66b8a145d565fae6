// Stand-in for the app server at https://app.example, which can't be had here (see README).
// Listens on 127.0.0.1:443 (the hosts file beside it points app.example there) with the key that
// aapt.sh makes: /api/init.php
// answers the settings of init.json; /api/purchase.php and /plugin/gcm/insert.php keep what
// they receive per member and answer how much they keep; /bbs/register_login_chk.php answers
// the member's page.
package example.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer implements HttpHandler {
    private static AppServer running;

    public JSONObject settings;
    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();

    /** Starts the server once, and begins each call with the settings file and nothing received. */
    public static synchronized AppServer start() throws Exception {
        if (running == null) {
            running = new AppServer();
            // the key aapt.sh makes is also the tests' trust store (surefire's argLine)
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore key = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
                key.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(key, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", running);
            server.start();
        }
        synchronized (running) {
            running.settings = new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/host/init.json")), StandardCharsets.UTF_8));
            running.received.clear();
        }
        return running;
    }

    /** What the given path received, a map of parameters a request, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    public synchronized Map<String, List<Map<String, String>>> received() {
        return new LinkedHashMap<>(received);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String member = params.getOrDefault("mb_id", "");
        String type = "application/json; charset=utf-8";
        String answer;
        int status = 200;
        synchronized (this) {
            received.computeIfAbsent(path, k -> new ArrayList<>()).add(params);
            switch (path) {
                case "/api/init.php":
                    answer = settings.toString();
                    break;
                case "/api/purchase.php":
                case "/plugin/gcm/insert.php":
                    int kept = 0;
                    for (Map<String, String> request : received.get(path)) {
                        if (member.equals(request.get("mb_id"))) kept++;
                    }
                    answer = "{\"result\":\"ok\",\"mb_id\":" + JSONObject.quote(member) + ",\"kept\":" + kept + "}";
                    break;
                case "/bbs/register_login_chk.php":
                    type = "text/html; charset=utf-8";
                    answer = "<html><body><h1>" + member + "</h1></body></html>";
                    break;
                default:
                    status = 404;
                    answer = "";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
