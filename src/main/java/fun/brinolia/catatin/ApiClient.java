/*
 * Sends JSON, download, multipart upload and server-sent-event requests to one fixed HTTPS origin,
 * carrying session cookies that are kept in a SessionVault and reloaded at construction. Every
 * request opens through connection(), which checks the path with endpoint(), attaches the current
 * cookies and records the connection in the active set with the session epoch it started under.
 * The public methods then write the body, read through response() and read(), and drop the
 * connection from both maps in finally. clearSession() raises the epoch, wipes the cookies and
 * disconnects tracked connections, and saveCookies() refuses headers from any older epoch.
 */
package fun.brinolia.catatin;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public static final String ORIGIN = "https://catatinai.com";
    private final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * The session epoch each open connection started under; saveCookies compares it with
     * sessionEpoch to discard replies from a cleared session.
     */
    private final Map<HttpURLConnection, Integer> epochs = new ConcurrentHashMap<>();
    private final SessionVault vault;
    /**
     * Maps each cookie name to an object with "value" and "expires" in epoch milliseconds.
     */
    private JSONObject cookies;
    private int sessionEpoch;

    public ApiClient(Context context) {
        vault = new SessionVault(context);
        try {
            // Stored text that does not parse as a JSON object starts the client with no cookies
            // instead of failing construction.
            cookies = new JSONObject(vault.load());
        } catch (JSONException e) {
            cookies = new JSONObject();
        }
    }

    public synchronized void clearSession() {
        // The epoch is raised before cancel() so a reply still being read on an older connection
        // cannot store its cookies.
        sessionEpoch++;
        cookies = new JSONObject();
        vault.clear();
        cancel();
    }

    /**
     * Does not take the client lock, so it can disconnect connections while another thread is
     * inside a request method.
     */
    public void cancel() {
        // Each connection is removed as it is disconnected, so one opened meanwhile stays tracked.
        for (HttpURLConnection connection : active) { connection.disconnect(); active.remove(connection); }
    }

    /**
     * Builds the request while the old cookies are still attached, clears the local session at
     * once and returns the network part as a Runnable for the caller to run.
     */
    public synchronized Runnable signOutTask() throws Exception {
        HttpURLConnection connection = connection("POST", "/auth/api/sign-out");
        // Captured before clearSession raises the epoch, so the sign-out reply can never store
        // cookies.
        int epoch = epochs.get(connection);
        // Removed from the active set first so the cancel() inside clearSession does not
        // disconnect the sign-out request itself.
        active.remove(connection);
        clearSession();
        connection.setReadTimeout(10_000);
        connection.setConnectTimeout(10_000);
        return () -> {
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(2);
                try (OutputStream output = connection.getOutputStream()) { output.write(new byte[]{'{', '}'}); }
                // Any failure, including an ApiException status, is swallowed because the local
                // session is already gone whatever the server answers.
                response(connection, epoch, 65_536);
            } catch (Exception ignored) {
            } finally {
                epochs.remove(connection);
                connection.disconnect();
            }
        };
    }

    /**
     * Joins stored cookies as "name=value; name=value", skipping those whose expiry has passed; a
     * missing expires counts as never expiring. Expired entries stay in the map and are only
     * skipped.
     */
    private synchronized String cookieHeader() {
        List<String> pairs = new ArrayList<>();
        Iterator<String> names = cookies.keys();
        long now = System.currentTimeMillis();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject item = cookies.optJSONObject(name);
            if (item != null && item.optLong("expires", Long.MAX_VALUE) > now) {
                pairs.add(name + "=" + item.optString("value"));
            }
        }
        return String.join("; ", pairs);
    }

    private synchronized void saveCookies(HttpURLConnection connection, int epoch) throws Exception {
        // Responses started before the session was cleared must not restore its cookies.
        if (epoch != sessionEpoch) return;
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String value : header.getValue()) {
                for (HttpCookie cookie : HttpCookie.parse(value)) {
                    String name = cookie.getName();
                    // Keeps only auth cookie names, optionally with the __Secure- or __Host-
                    // prefix; every other cookie the server sets is ignored.
                    if (!name.matches("(?:__Secure-|__Host-)?better-auth\\.[A-Za-z0-9_.-]+")) continue;
                    String domain = cookie.getDomain();
                    if (domain != null && !domain.equalsIgnoreCase("catatinai.com") && !domain.equalsIgnoreCase(".catatinai.com")) continue;
                    // Max-Age 0 deletes the stored cookie before the value check, so a deletion
                    // applies whatever its value holds.
                    if (cookie.getMaxAge() == 0) { cookies.remove(name); continue; }
                    // CR, LF or ';' in a value would break the Cookie header that cookieHeader
                    // builds, so such cookies are dropped.
                    if (cookie.getValue().contains("\r") || cookie.getValue().contains("\n") || cookie.getValue().contains(";")) continue;
                    long maxAge = cookie.getMaxAge();
                    // A negative max age, as HttpCookie reports when none was given, keeps the
                    // cookie seven days; otherwise the age is capped at 365 days. Max-Age 3600
                    // gives now plus 3,600,000 ms.
                    long expires = maxAge < 0 ? System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000
                        : System.currentTimeMillis() + Math.min(maxAge, 365L * 24 * 60 * 60) * 1000;
                    cookies.put(name, NativeUi.json("value", cookie.getValue(), "expires", expires));
                }
            }
        }
        // Saved after every reply from the current epoch, even with no Set-Cookie header, so the
        // vault mirrors the in-memory map.
        vault.save(cookies.toString());
    }

    static URL endpoint(String path) throws Exception {
        // Rejects paths that could change the host once appended to ORIGIN, such as "//x" or a
        // backslash, and CR or LF; the parsed URL is then checked again for scheme, host, user
        // info and explicit port.
        if (!path.startsWith("/") || path.startsWith("//") || path.contains("\\") || path.contains("\r") || path.contains("\n")) {
            throw new IOException("Alamat API tidak valid.");
        }
        URL url = new URL(ORIGIN + path);
        if (!"https".equals(url.getProtocol()) || !"catatinai.com".equals(url.getHost()) || url.getUserInfo() != null || url.getPort() != -1) {
            throw new IOException("Alamat API tidak diizinkan.");
        }
        return url;
    }

    /**
     * Synchronized so the recorded epoch and the cookie snapshot belong to the same session;
     * clearSession cannot run between them.
     */
    private synchronized HttpURLConnection connection(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) endpoint(path).openConnection();
        active.add(connection);
        epochs.put(connection, sessionEpoch);
        // Redirects are not followed, so cookies are never sent to another location, and
        // response() turns any 3xx into an error.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(115_000);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "CatatInNative/2.0.1");
        String cookie = cookieHeader();
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    public JSONObject request(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = connection(method, path);
        int epoch = epochs.get(connection);
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            String text = new String(response(connection, epoch, 16 * 1024 * 1024), StandardCharsets.UTF_8);
            // An empty, whitespace-only or literal null reply yields an empty object; a JSON array
            // makes the JSONObject constructor throw.
            return text.trim().isEmpty() || text.equals("null") ? new JSONObject() : new JSONObject(text);
        } finally {
            active.remove(connection);
            epochs.remove(connection);
            connection.disconnect();
        }
    }

    public byte[] download(String path) throws Exception {
        HttpURLConnection connection = connection("GET", path);
        int epoch = epochs.get(connection);
        // Returns the raw 2xx body up to 32 MiB; any other status throws from response().
        try { return response(connection, epoch, 32 * 1024 * 1024); }
        finally { active.remove(connection); epochs.remove(connection); connection.disconnect(); }
    }

    public JSONObject upload(String path, String field, byte[] bytes, String contentType, String fileName) throws Exception {
        return upload(path, field, bytes, contentType, fileName, new Cancellation());
    }

    /**
     * Lets another thread abort one upload: cancel() before bind() makes bind() throw, and
     * cancel() after it disconnects the bound connection.
     */
    public static final class Cancellation {
        private HttpURLConnection connection;
        private boolean cancelled;

        private synchronized void bind(HttpURLConnection connection) throws IOException {
            if (cancelled) throw new IOException("Permintaan dibatalkan.");
            this.connection = connection;
        }

        public synchronized void cancel() {
            cancelled = true;
            if (connection != null) connection.disconnect();
        }

        private synchronized void release(HttpURLConnection current) {
            if (connection == current) connection = null;
        }
    }

    public JSONObject upload(String path, String field, byte[] bytes, String contentType, String fileName, Cancellation cancellation) throws Exception {
        // The field name and content type go into multipart headers verbatim, so they are limited
        // to letters and a plain type/subtype token.
        if (!field.matches("[A-Za-z]+") || !contentType.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
            throw new IOException("Format unggahan tidak valid.");
        }
        String boundary = "Catatin" + UUID.randomUUID().toString().replace("-", "");
        // File name characters other than letters, digits, '.', '_' and '-' become '_', so "my
        // photo (1).jpg" becomes "my_photo__1_.jpg".
        byte[] header = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName.replaceAll("[^A-Za-z0-9._-]", "_") + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = connection("POST", path);
        int epoch = epochs.get(connection);
        try {
            cancellation.bind(connection);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length must equal the three writes below exactly, or the fixed-length
            // stream fails.
            connection.setFixedLengthStreamingMode(header.length + bytes.length + footer.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(header);
                output.write(bytes);
                output.write(footer);
            }
            return new JSONObject(new String(response(connection, epoch, 2 * 1024 * 1024), StandardCharsets.UTF_8));
        } finally {
            // Released first so a later cancel() on this Cancellation no longer holds this
            // connection.
            cancellation.release(connection);
            active.remove(connection);
            epochs.remove(connection);
            connection.disconnect();
        }
    }

    public void stream(String path, JSONObject body, StreamResult result) throws Exception {
        HttpURLConnection connection = connection("POST", path);
        int epoch = epochs.get(connection);
        try {
            connection.setRequestProperty("Accept", "text/event-stream");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // response() reads the error body, stores cookies and throws for the status.
            if (status < 200 || status >= 300) { response(connection, epoch, 1_048_576); return; }
            // Cookies are stored here on success because the event body is not read through
            // response().
            saveCookies(connection, epoch);
            // Server-sent events: "event:" and "data:" lines, dispatched on each blank line.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line; StringBuilder data = new StringBuilder(); String event = "message"; int chars = 0;
                while ((line = reader.readLine()) != null) {
                    // Interruption is checked between lines, so a cancelled worker stops at the
                    // next line the server sends.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("Permintaan dibatalkan.");
                    // Counts characters without line terminators across the whole stream, not per
                    // event; over 2,097,152 in total aborts.
                    if ((chars += line.length()) > 2 * 1024 * 1024) throw new IOException("Balasan terlalu panjang.");
                    if (line.isEmpty()) {
                        if (data.length() > 0) {
                            String text = data.toString();
                            // A "[DONE]" payload is skipped but does not stop reading; the loop
                            // ends only when the server closes the stream.
                            if (!"[DONE]".equals(text)) result.accept(event, new JSONObject(text));
                        }
                        data.setLength(0); event = "message"; continue;
                    }
                    // Other lines, such as ':' comments, are ignored; data still buffered when the
                    // stream ends without a blank line is not delivered.
                    if (line.startsWith("event:")) event = line.substring(6).trim();
                    else if (line.startsWith("data:")) {
                        if (data.length() > 0) data.append('\n');
                        String value = line.substring(5);
                        // One leading space after "data:" is dropped, so "data: {}" and "data:{}"
                        // both give {}; several data lines are joined with '\n'.
                        data.append(value.startsWith(" ") ? value.substring(1) : value);
                    }
                }
            }
        } finally { active.remove(connection); epochs.remove(connection); connection.disconnect(); }
    }

    private byte[] response(HttpURLConnection connection, int epoch, int limit) throws Exception {
        int code = connection.getResponseCode();
        // Refused because connection() turns redirect following off.
        if (code >= 300 && code < 400) throw new IOException("Server mengalihkan permintaan. Silakan masuk kembali.");
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] data = input == null ? new byte[0] : read(input, limit);
        // Cookies are stored for error replies too, so a 401 that clears cookies with Max-Age 0
        // still takes effect.
        saveCookies(connection, epoch);
        if (code >= 200 && code < 300) return data;
        // Precedence: a string "error", then "error.message", then top-level "message", then this
        // default. A 401 with {"message":"A","error":{"message":"B"}} throws ApiException(401,
        // "B").
        String message = "Permintaan gagal (" + code + ").";
        try {
            JSONObject object = new JSONObject(new String(data, StandardCharsets.UTF_8));
            message = object.optString("message", message);
            Object error = object.opt("error");
            if (error instanceof String) message = (String) error;
            else if (error instanceof JSONObject) message = ((JSONObject) error).optString("message", message);
        } catch (JSONException ignored) {}
        throw new ApiException(code, message);
    }

    /**
     * Closes the input when done. The size check runs before each write, so exactly limit bytes
     * are accepted and limit plus one fails.
     */
    public static byte[] read(InputStream input, int limit) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] temp = new byte[8192]; int read;
            while ((read = source.read(temp)) != -1) {
                if (output.size() + read > limit) throw new IOException("Berkas melebihi batas ukuran.");
                output.write(temp, 0, read);
            }
            return output.toByteArray();
        }
    }

    public interface StreamResult { void accept(String event, JSONObject payload) throws Exception; }
    /**
     * Carries the HTTP status beside the server message so callers can branch on codes.
     */
    public static final class ApiException extends IOException {
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }
}
