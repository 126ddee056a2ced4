/*
 * Part of the backend stand-in (see StubServer): users, sessions, login requests and the
 * subscription rule, all in memory. Handlers run one at a time under LOCK.
 */
package stub.backend;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Keeps users, sessions and pending login requests in static maps that last only as long as the
 * JVM. A user's role is fixed when the user is created, from the stub.admins property, and so is
 * the trial end, from Settings at that moment. In subscription a lifetime flag beats a future paid
 * date, which beats a running trial. daysRemaining rounds up to whole days, so 25 hours left gives
 * 2, and the lifetime offer counts every lifetime user against the three places.
 */
public final class Store {
    public static final Object LOCK = new Object();
    public static final String SESSION_COOKIE = "better-auth.session_token";
    public static final int LIFETIME_PLACES = 3;
    static final Duration SESSION_AGE = Duration.ofDays(7);
    static final Duration LOGIN_AGE = Duration.ofMinutes(5);
    static final SecureRandom RANDOM = new SecureRandom();
    public static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, Session> SESSIONS = new HashMap<>();
    static final Map<String, LoginRequest> LOGINS = new HashMap<>();
    private static long ids;

    private Store() {}

    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public String name;
        public final String email;
        public String role;
        public boolean suspended;
        public final Instant createdAt = Instant.now();
        public Instant trialEnds;
        public Instant paidUntil;
        public boolean lifetime;
        public String mode = "lite";
        public int revision = 1;
        public Ledger ledger = new Ledger();

        User(String email, String name) {
            this.email = email;
            this.name = name;
            role = admins().contains(email.toLowerCase(Locale.ROOT)) ? "admin" : "user";
            trialEnds = createdAt.plus(Duration.ofDays(Settings.trialDays()));
        }

        public boolean isAdmin() { return "admin".equals(role); }

        public JSONObject summary() throws Exception {
            return new JSONObject().put("id", id).put("name", name).put("email", email);
        }
    }

    record Session(String token, String userId, Instant expires) {}

    static final class LoginRequest {
        final String id = hex(32);
        final String challenge;
        final String pairingCode = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        Instant expiresAt = Instant.now().plus(LOGIN_AGE);
        String userId;

        LoginRequest(String challenge) { this.challenge = challenge; }
    }

    /** Admin e-mails come only from the stub's setting, never from a sign-in call. */
    static List<String> admins() {
        List<String> result = new ArrayList<>();
        for (String item : System.getProperty("stub.admins", "").split(","))
            if (!item.isBlank()) result.add(item.trim().toLowerCase(Locale.ROOT));
        return result;
    }

    public static synchronized long nextId() { return ++ids; }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder output = new StringBuilder();
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }

    public static User userByEmail(String email) {
        for (User user : USERS.values()) if (user.email.equalsIgnoreCase(email)) return user;
        return null;
    }

    static User sessionUser(String token) {
        if (token == null) return null;
        Session session = SESSIONS.get(token);
        if (session == null || Instant.now().isAfter(session.expires())) return null;
        return USERS.get(session.userId());
    }

    /** The subscription as the client reads it, computed from the user's own dates. */
    public static JSONObject subscription(User user) throws Exception {
        Instant now = Instant.now();
        String status;
        Instant end = null;
        if (user.lifetime) status = "active";
        else if (user.paidUntil != null && user.paidUntil.isAfter(now)) {
            status = "active";
            end = user.paidUntil;
        } else if (user.trialEnds.isAfter(now)) {
            status = "trial";
            end = user.trialEnds;
        } else status = "expired";
        long days = end == null ? 0 : (Duration.between(now, end).toMillis() + Duration.ofDays(1).toMillis() - 1)
                / Duration.ofDays(1).toMillis();
        long lifetimeTaken = USERS.values().stream().filter(item -> item.lifetime).count();
        return new JSONObject().put("status", status).put("canWrite", !"expired".equals(status))
                .put("daysRemaining", days).put("isLifetime", user.lifetime)
                .put("paidUntil", user.paidUntil == null ? JSONObject.NULL : user.paidUntil.toString())
                .put("enabled", Settings.billing.optBoolean("enabled", true))
                .put("payment", new JSONObject().put("manualQris", Settings.manualQris.optBoolean("enabled"))
                        .put("configured", Settings.gatewayConfigured()))
                .put("lifetimeOffer", new JSONObject().put("remaining", Math.max(0, LIFETIME_PLACES - lifetimeTaken)));
    }
}
