/*
 * Part of the backend stand-in (see StubServer): one request, its decoded query and JSON body, the
 * signed-in user, and what the answer carries back.
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public final class Call {
    /** Returned by a handler that wrote its own answer through stream(). */
    public static final Object STREAMED = new Object();
    public final HttpExchange exchange;
    public final String method;
    public final String path;
    public final Map<String, String> query = new HashMap<>();
    public final byte[] raw;
    public Matcher matcher;
    public int status = 200;
    public String contentType = "application/octet-stream";
    private JSONObject body;

    Call(HttpExchange exchange) throws Exception {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        // Both spellings are served: a trailing slash is dropped, never redirected.
        while (rawPath.length() > 1 && rawPath.endsWith("/")) rawPath = rawPath.substring(0, rawPath.length() - 1);
        path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int at = pair.indexOf('=');
            String name = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8);
            query.put(name, at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        raw = exchange.getRequestBody().readAllBytes();
    }

    /** The group of the route's pattern, e.g. an id in the path. */
    public String param(int group) { return matcher.group(group); }

    public String query(String name) { return query.get(name); }

    /** The JSON body; an empty body reads as {}. */
    public JSONObject body() throws Fail {
        if (body == null) try {
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception error) {
            throw new Fail(400, "Isi permintaan bukan JSON yang valid.");
        }
        return body;
    }

    /** The body's requestId, trimmed; refused with 400 when it is missing, null or blank. */
    public String requestId() throws Fail {
        String value = body().optString("requestId").trim();
        if (value.isEmpty() || body().isNull("requestId")) throw new Fail(400, "requestId wajib diisi.");
        return value;
    }

    public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    public String cookie(String name) {
        String header = header("Cookie");
        if (header == null) return null;
        for (String pair : header.split(";\\s*")) {
            int at = pair.indexOf('=');
            if (at > 0 && pair.substring(0, at).equals(name)) return pair.substring(at + 1);
        }
        return null;
    }

    public void setCookie(String value) { exchange.getResponseHeaders().add("Set-Cookie", value); }

    /** The session's user, or 401 without a valid session. */
    public Store.User user() throws Fail {
        Store.User user = Store.sessionUser(cookie(Store.SESSION_COOKIE));
        if (user == null) throw new Fail(401, "Sesi berakhir. Silakan masuk kembali.");
        return user;
    }

    /** The session's user, refused with 403 while suspended. */
    public Store.User active() throws Fail {
        Store.User user = user();
        if (user.suspended) throw new Fail(403, "Akun ditangguhkan.");
        return user;
    }

    /** The active user, refused with 403 unless the subscription allows writes. */
    public Store.User writer() throws Exception {
        Store.User user = active();
        if (!Store.subscription(user).optBoolean("canWrite"))
            throw new Fail(403, "Langganan berakhir. Perpanjang untuk mencatat lagi.");
        return user;
    }

    /** The active user, refused with 403 unless an admin. */
    public Store.User admin() throws Fail {
        Store.User user = active();
        if (!user.isAdmin()) throw new Fail(403, "Akses admin diperlukan.");
        return user;
    }

    /** Opens a streamed answer with the given content type; the handler then returns STREAMED. */
    public OutputStream stream(String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, 0);
        return exchange.getResponseBody();
    }
}
