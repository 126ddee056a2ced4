/*
 * Part of the backend stand-in (see StubServer): Android sign-in (start, exchange), the session,
 * sign-out, access, finance mode and subscription status. Google's sign-in page is not rebuilt:
 * the stand-in route below plays the browser step and approves a request for an e-mail.
 */
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

public final class AuthRoutes {
    private AuthRoutes() {}

    static void register() {
        StubServer.route("POST", "/auth/api/android/start", AuthRoutes::start);
        StubServer.route("POST", "/auth/api/android/exchange", AuthRoutes::exchange);
        StubServer.route("POST", "/auth/api/android/stand-in-approve", call -> {
            JSONObject body = call.body();
            approve(body.optString("requestId"), body.optString("email"), body.optString("name", null));
            return new JSONObject().put("approved", true);
        });
        StubServer.route("GET", "/auth/api/get-session", call -> {
            Store.User user = Store.sessionUser(call.cookie(Store.SESSION_COOKIE));
            return new JSONObject().put("user", user == null ? JSONObject.NULL : user.summary());
        });
        StubServer.route("POST", "/auth/api/sign-out", call -> {
            String token = call.cookie(Store.SESSION_COOKIE);
            if (token != null) Store.SESSIONS.remove(token);
            call.setCookie(Store.SESSION_COOKIE + "=; Max-Age=0; Path=/; HttpOnly; Secure");
            return new JSONObject().put("success", true);
        });
        StubServer.route("GET", "/api/account/access", call -> {
            Store.User user = call.user();
            return new JSONObject().put("isAdmin", user.isAdmin()).put("isSuspended", user.suspended);
        });
        StubServer.route("GET", "/api/finance-mode", call -> {
            Store.User user = call.active();
            return new JSONObject().put("mode", user.mode).put("revision", user.revision);
        });
        StubServer.route("GET", "/api/subscription", call -> Store.subscription(call.active()));
    }

    private static Object start(Call call) throws Exception {
        String challenge = call.body().optString("challenge");
        if (!challenge.matches("[0-9a-f]{64}")) throw new Fail(400, "Tantangan login tidak valid.");
        Store.LoginRequest request = new Store.LoginRequest(challenge);
        Store.LOGINS.put(request.id, request);
        return new JSONObject().put("requestId", request.id).put("pairingCode", request.pairingCode)
                .put("expiresAt", request.expiresAt.toEpochMilli());
    }

    private static Object exchange(Call call) throws Exception {
        JSONObject body = call.body();
        Store.LoginRequest request = Store.LOGINS.get(body.optString("requestId"));
        if (request == null) throw new Fail(404, "Permintaan login tidak ditemukan. Silakan mulai lagi.");
        if (Instant.now().isAfter(request.expiresAt)) {
            Store.LOGINS.remove(request.id);
            throw new Fail(410, "Login kedaluwarsa. Silakan mulai lagi.");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(body.optString("verifier").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 255));
        if (!hex.toString().equals(request.challenge)) throw new Fail(400, "Verifikasi login tidak cocok.");
        if (request.userId == null) return new JSONObject().put("status", "pending");
        Store.LOGINS.remove(request.id);
        String token = Store.hex(32);
        Store.SESSIONS.put(token, new Store.Session(token, request.userId, Instant.now().plus(Store.SESSION_AGE)));
        call.setCookie(Store.SESSION_COOKIE + "=" + token + "; Max-Age=" + Store.SESSION_AGE.toSeconds()
                + "; Path=/; HttpOnly; Secure; SameSite=Lax");
        return new JSONObject().put("status", "complete");
    }

    /** The stand-in browser step: approves a login request for an e-mail, creating the user once. */
    public static Store.User approve(String requestId, String email, String name) throws Fail {
        synchronized (Store.LOCK) {
            Store.LoginRequest request = Store.LOGINS.get(requestId);
            if (request == null || Instant.now().isAfter(request.expiresAt))
                throw new Fail(404, "Permintaan login tidak ditemukan atau kedaluwarsa.");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "E-mail tidak valid.");
            Store.User user = Store.userByEmail(email);
            if (user == null) {
                user = new Store.User(email, name == null || name.isBlank() ? email.substring(0, email.indexOf('@')) : name);
                Store.USERS.put(user.id, user);
            }
            request.userId = user.id;
            return user;
        }
    }

    /** Moves a pending login request's expiry, for a test's own call. */
    public static void expire(String requestId) {
        synchronized (Store.LOCK) {
            Store.LoginRequest request = Store.LOGINS.get(requestId);
            if (request != null) request.expiresAt = Instant.now().minusSeconds(1);
        }
    }
}
