/*
 * Stand-in for the backend at https://catatinai.com: an in-memory HTTPS server on 127.0.0.1:443
 * (stub.address), reached by the unchanged ApiClient through a hosts file and a trust store that the
 * build makes. Every answer is computed from what it was sent. See README, "Stand-ins".
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    public interface Handler {
        /** Returns a JSONObject, a byte[] (with Call.contentType), or null for an empty object. */
        Object handle(Call call) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {}

    private static final List<Route> ROUTES = new ArrayList<>();
    private static HttpsServer server;

    private StubServer() {}

    /** Starts the server once for this JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        // Each module adds its routes here.
        AuthRoutes.register();
        FinanceRoutes.register();
        CardRoutes.register();
        ModeRoutes.register();
        ChatRoutes.register();
        ReceiptRoutes.register();
        VoiceRoutes.register();
        PaymentRoutes.register();
        AdminRoutes.register();
        char[] password = System.getProperty("stub.password", "catatin-stub").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // The default provider's context: a SunJSSE one was seen to reset the client's connection.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer created = HttpsServer.create(
                new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 64);
        created.setHttpsConfigurator(new HttpsConfigurator(context));
        created.createContext("/", StubServer::serve);
        created.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-backend");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    /** Adds a route; the pattern matches the path with any trailing slash removed. */
    public static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, Pattern.compile(path), handler));
    }

    private static void serve(HttpExchange exchange) {
        try (exchange) {
            Call call = new Call(exchange);
            Object result;
            try {
                result = dispatch(call);
            } catch (Fail fail) {
                call.status = fail.status;
                result = new JSONObject().put("error", fail.getMessage());
            } catch (Exception error) {
                error.printStackTrace();
                call.status = 500;
                result = new JSONObject().put("error", "Kesalahan server: " + error);
            }
            if (result == Call.STREAMED) return;
            byte[] body;
            if (result instanceof byte[] bytes) body = bytes;
            else {
                body = (result == null ? new JSONObject() : result).toString().getBytes(StandardCharsets.UTF_8);
                call.contentType = "application/json";
            }
            exchange.getResponseHeaders().set("Content-Type", call.contentType);
            exchange.sendResponseHeaders(call.status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static Object dispatch(Call call) throws Exception {
        boolean pathKnown = false;
        for (Route route : ROUTES) {
            Matcher matcher = route.path.matcher(call.path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(call.method)) continue;
            call.matcher = matcher;
            synchronized (Store.LOCK) {
                return route.handler.handle(call);
            }
        }
        throw new Fail(pathKnown ? 405 : 404, pathKnown ? "Metode tidak didukung." : "Alamat tidak ditemukan.");
    }
}
