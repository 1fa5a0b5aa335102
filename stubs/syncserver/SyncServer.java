package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the central sync server, which can't be had here. It listens on 127.0.0.1 (port chosen by
 * the system) and takes POST /api/head: a JSON object that holds an "activities" array is kept and answered
 * 200, anything else 400. The app reaches it through the JVM settings http.proxyHost and http.proxyPort.
 */
public class SyncServer {

    private final HttpServer server;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/head", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 400;
                if ("POST".equals(exchange.getRequestMethod())) {
                    try {
                        JSONObject payload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                        if (payload.optJSONArray("activities") != null) {
                            received.add(payload);
                            status = 200;
                        }
                    } catch (JSONException e) {
                        status = 400;
                    }
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The payloads answered 200, in the order they came. */
    public List<JSONObject> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }
}
