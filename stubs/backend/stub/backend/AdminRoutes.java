/*
 * Part of the backend stand-in (see StubServer): admin settings, users, payment reviews and audit.
 */
package stub.backend;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminRoutes {
    static final int PAGE_SIZE = 20;
    /** Newest last; listed newest first. */
    static final List<JSONObject> AUDIT = new ArrayList<>();
    /** requestIds of premium extensions already applied. */
    static final Set<String> EXTENSIONS = new HashSet<>();

    private AdminRoutes() {}

    static void register() {
        StubServer.route("GET", "/api/admin/settings", call -> {
            call.admin();
            return settings();
        });
        StubServer.route("PATCH", "/api/admin/settings/ollama", AdminRoutes::ollama);
        StubServer.route("GET", "/api/admin/settings/ollama/models", call -> {
            call.admin();
            return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("name", Settings.MODEL)));
        });
        StubServer.route("POST", "/api/admin/settings/ollama/test", AdminRoutes::ollamaTest);
        StubServer.route("PATCH", "/api/admin/settings/manual-qris", call -> {
            Store.User admin = call.admin();
            JSONObject body = call.body();
            String imageUrl = body.optString("imageUrl", Settings.manualQris.optString("imageUrl")).trim();
            if (!imageUrl.isEmpty() && !imageUrl.startsWith("https://"))
                throw new Fail(400, "Link foto QRIS harus diawali https://.");
            Settings.manualQris.put("enabled", body.optBoolean("enabled", Settings.manualQris.optBoolean("enabled")))
                    .put("imageUrl", imageUrl)
                    .put("recipientName", body.optString("recipientName", Settings.manualQris.optString("recipientName")).trim());
            audit(admin, "settings.manual_qris.update", "manual-qris");
            return null;
        });
        StubServer.route("PATCH", "/api/admin/settings/gateways/([^/]+)", call -> {
            Store.User admin = call.admin();
            JSONObject gateway = null;
            for (JSONObject item : Settings.gateways) if (item.optString("provider").equals(call.param(1))) gateway = item;
            if (gateway == null) throw new Fail(404, "Payment gateway tidak dikenal.");
            JSONObject body = call.body();
            gateway.put("enabled", body.optBoolean("enabled", gateway.optBoolean("enabled")))
                    .put("production", body.optBoolean("production", gateway.optBoolean("production")))
                    .put("merchantCode", body.optString("merchantCode", gateway.optString("merchantCode")).trim());
            keepSecret(body, "apiKey", gateway, "apiKey");
            keepSecret(body, "privateKey", gateway, "privateKey");
            audit(admin, "settings.gateway.update", gateway.optString("provider"));
            return null;
        });
        StubServer.route("PATCH", "/api/admin/settings/google", call -> {
            Store.User admin = call.admin();
            JSONObject body = call.body();
            Settings.google.put("enabled", body.optBoolean("enabled", Settings.google.optBoolean("enabled")))
                    .put("clientId", body.optString("clientId", Settings.google.optString("clientId")).trim());
            keepSecret(body, "clientSecret", Settings.google, "clientSecret");
            audit(admin, "settings.google.update", "google");
            return null;
        });
        StubServer.route("PATCH", "/api/admin/settings/billing", call -> {
            Store.User admin = call.admin();
            Settings.billing.put("enabled", call.body().optBoolean("enabled", Settings.billing.optBoolean("enabled")));
            audit(admin, "settings.billing.update", "billing");
            return null;
        });
        StubServer.route("GET", "/api/admin/users", AdminRoutes::users);
        StubServer.route("PATCH", "/api/admin/users/([^/]+)", call -> {
            Store.User admin = call.admin();
            Store.User user = user(call.param(1));
            JSONObject body = call.body();
            String role = body.optString("role", user.role);
            if (!role.equals("user") && !role.equals("admin")) throw new Fail(400, "Peran harus user atau admin.");
            user.role = role;
            user.suspended = body.optBoolean("isSuspended", user.suspended);
            audit(admin, "user.update: role=" + role + ", isSuspended=" + user.suspended, user.id);
            return null;
        });
        StubServer.route("POST", "/api/admin/users/([^/]+)/premium-extensions", call -> {
            Store.User admin = call.admin();
            Store.User user = user(call.param(1));
            JSONObject body = call.body();
            String requestId = call.requestId();
            Object days = body.opt("days");
            if (!(days instanceof Integer) || (Integer) days < 1 || (Integer) days > 3650)
                throw new Fail(400, "Durasi antara 1 dan 3650 hari.");
            // A resent request (same requestId) has already been applied.
            if (!EXTENSIONS.add(requestId)) return null;
            Instant now = Instant.now();
            Instant from = user.paidUntil != null && user.paidUntil.isAfter(now) ? user.paidUntil : now;
            user.paidUntil = from.plus(Duration.ofDays((Integer) days));
            audit(admin, "user.premium_extension: days=" + days, user.id);
            return null;
        });
        StubServer.route("GET", "/api/admin/manual-payments", AdminRoutes::payments);
        StubServer.route("POST", "/api/admin/manual-payments/([^/]+)/review", AdminRoutes::review);
        StubServer.route("GET", "/api/admin/audit", call -> {
            call.admin();
            JSONArray data = new JSONArray();
            for (int index = AUDIT.size() - 1; index >= 0; index--) data.put(AUDIT.get(index));
            return new JSONObject().put("data", data);
        });
    }

    private static JSONObject settings() throws Exception {
        JSONArray keys = new JSONArray();
        for (JSONObject key : Settings.ollamaKeys)
            keys.put(new JSONObject().put("id", key.getString("id")).put("label", key.optString("label"))
                    .put("enabled", key.optBoolean("enabled")).put("status", key.optString("status", "Aktif"))
                    .put("cooldownUntil", key.opt("cooldownUntil") == null ? JSONObject.NULL : key.opt("cooldownUntil")));
        JSONArray gateways = new JSONArray();
        for (JSONObject gateway : Settings.gateways)
            gateways.put(new JSONObject().put("provider", gateway.optString("provider"))
                    .put("enabled", gateway.optBoolean("enabled")).put("production", gateway.optBoolean("production"))
                    .put("merchantCode", gateway.optString("merchantCode"))
                    .put("hasApiKey", !gateway.optString("apiKey").isEmpty())
                    .put("hasPrivateKey", !gateway.optString("privateKey").isEmpty()));
        return new JSONObject().put("encryptionReady", true)
                .put("ollama", new JSONObject().put("enabled", Settings.ollama.optBoolean("enabled"))
                        .put("model", Settings.ollama.optString("model")).put("keys", keys))
                .put("manualQris", new JSONObject(Settings.manualQris.toString()))
                .put("gateways", gateways)
                .put("google", new JSONObject().put("enabled", Settings.google.optBoolean("enabled"))
                        .put("clientId", Settings.google.optString("clientId"))
                        .put("hasClientSecret", !Settings.google.optString("clientSecret").isEmpty()))
                .put("billing", new JSONObject(Settings.billing.toString()));
    }

    /** A full replacement: the keys in the order sent; an entry without apiKey keeps its stored value. */
    private static Object ollama(Call call) throws Exception {
        Store.User admin = call.admin();
        JSONObject body = call.body();
        JSONArray sent = body.optJSONArray("keys");
        List<JSONObject> keys = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; sent != null && index < sent.length(); index++) {
            JSONObject item = sent.optJSONObject(index);
            String id = item == null ? "" : item.optString("id").trim();
            if (id.isEmpty() || !ids.add(id)) throw new Fail(400, "Setiap API key perlu id yang unik.");
            JSONObject stored = ollamaKey(id);
            String apiKey = item.optString("apiKey").trim();
            if (apiKey.isEmpty() && stored == null)
                throw new Fail(400, "API key baru \"" + item.optString("label") + "\" wajib diisi.");
            keys.add(new JSONObject().put("id", id).put("label", item.optString("label", stored == null ? "" : stored.optString("label")).trim())
                    .put("enabled", item.optBoolean("enabled", stored == null || stored.optBoolean("enabled")))
                    .put("apiKey", apiKey.isEmpty() ? stored.getString("apiKey") : apiKey)
                    .put("status", stored == null ? "Aktif" : stored.optString("status", "Aktif"))
                    .put("cooldownUntil", stored == null ? JSONObject.NULL : stored.opt("cooldownUntil")));
        }
        Settings.ollama.put("enabled", body.optBoolean("enabled", Settings.ollama.optBoolean("enabled")))
                .put("model", body.optString("model", Settings.ollama.optString("model")).trim());
        Settings.ollamaKeys.clear();
        Settings.ollamaKeys.addAll(keys);
        audit(admin, "settings.ollama.update: keys=" + keys.size(), "ollama");
        return null;
    }

    /** The stand-in model answers when it is the model asked for and the key is given or known. */
    private static Object ollamaTest(Call call) throws Exception {
        call.admin();
        JSONObject body = call.body();
        String model = body.optString("model").trim();
        if (!model.equals(Settings.MODEL)) throw new Fail(400, "Model \"" + model + "\" tidak tersedia.");
        String apiKey = body.optString("apiKey").trim();
        JSONObject stored = ollamaKey(body.optString("keyId"));
        if (apiKey.isEmpty() && stored == null) throw new Fail(400, "API key tidak ditemukan. Simpan atau isi API key dahulu.");
        String label = stored == null ? "API key baru" : "API key \"" + stored.optString("label") + "\"";
        return new JSONObject().put("message", "Koneksi berhasil: model " + model + " menjawab dengan " + label + ".");
    }

    private static JSONObject ollamaKey(String id) {
        for (JSONObject key : Settings.ollamaKeys) if (key.optString("id").equals(id)) return key;
        return null;
    }

    /** A blank or omitted secret keeps the stored one. */
    private static void keepSecret(JSONObject body, String name, JSONObject target, String field) throws Exception {
        String value = body.optString(name).trim();
        if (!value.isEmpty()) target.put(field, value);
    }

    private static Object users(Call call) throws Exception {
        call.admin();
        String search = call.query("search") == null ? "" : call.query("search").trim().toLowerCase(Locale.ROOT);
        List<Store.User> found = new ArrayList<>();
        for (Store.User user : Store.USERS.values())
            if (user.name.toLowerCase(Locale.ROOT).contains(search) || user.email.toLowerCase(Locale.ROOT).contains(search))
                found.add(user);
        JSONArray data = new JSONArray();
        int page = page(call);
        for (Store.User user : page(found, page)) {
            JSONObject subscription = Store.subscription(user);
            boolean paid = user.paidUntil != null && user.paidUntil.isAfter(Instant.now());
            data.put(user.summary().put("role", user.role).put("isSuspended", user.suspended)
                    .put("isLifetime", user.lifetime)
                    .put("premiumUntil", paid ? user.paidUntil.toString() : JSONObject.NULL)
                    .put("premiumStatus", user.lifetime ? "lifetime" : subscription.getString("status")));
        }
        return new JSONObject().put("data", data).put("pagination", pagination(found.size(), page));
    }

    /** The manual QRIS orders of every user (PaymentRoutes keeps them), newest first, with their owner. */
    private static Object payments(Call call) throws Exception {
        call.admin();
        String status = call.query("status") == null ? "" : call.query("status");
        int page = page(call);
        List<JSONObject> found = new ArrayList<>();
        for (int index = PaymentRoutes.ORDERS.size() - 1; index >= 0; index--) {
            JSONObject order = PaymentRoutes.order(PaymentRoutes.ORDERS.get(index).getString("id"));
            if (status.isEmpty() || status.equals(order.optString("status"))) found.add(order);
        }
        JSONArray data = new JSONArray();
        for (JSONObject order : page(found, page)) {
            Store.User owner = Store.USERS.get(order.getString("userId"));
            data.put(new JSONObject(order.toString()).put("user", owner == null ? JSONObject.NULL
                    : new JSONObject().put("name", owner.name).put("email", owner.email)));
        }
        return new JSONObject().put("data", data).put("pagination", pagination(found.size(), page));
    }

    /** Only a submitted order is reviewed; approval grants its plan, a rejection needs its reason. */
    private static Object review(Call call) throws Exception {
        Store.User admin = call.admin();
        JSONObject order = PaymentRoutes.order(call.param(1));
        if (order == null) throw new Fail(404, "Pembayaran tidak ditemukan.");
        String decision = call.body().optString("decision");
        String note = call.body().optString("note").trim();
        if (!decision.equals("approved") && !decision.equals("rejected"))
            throw new Fail(400, "Keputusan harus approved atau rejected.");
        if (!"submitted".equals(order.optString("status")))
            throw new Fail(409, "Pembayaran ini tidak sedang menunggu persetujuan.");
        if (decision.equals("approved")) PaymentRoutes.approve(order);
        else if (note.isEmpty()) throw new Fail(400, "Alasan penolakan wajib diisi.");
        else order.put("status", "rejected");
        order.put("reviewNote", note.isEmpty() ? JSONObject.NULL : note);
        audit(admin, "manual_payment." + decision + ": plan=" + order.optString("plan"), order.getString("id"));
        return null;
    }

    private static Store.User user(String id) throws Fail {
        Store.User user = Store.USERS.get(id);
        if (user == null) throw new Fail(404, "Pengguna tidak ditemukan.");
        return user;
    }

    static int page(Call call) throws Fail {
        try {
            int page = call.query("page") == null ? 1 : Integer.parseInt(call.query("page"));
            if (page >= 1) return page;
        } catch (NumberFormatException ignored) {
            // Refused below.
        }
        throw new Fail(400, "Halaman tidak valid.");
    }

    static <T> List<T> page(List<T> items, int page) {
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        return items.subList(from, Math.min(items.size(), from + PAGE_SIZE));
    }

    static JSONObject pagination(int total, int page) throws Exception {
        return new JSONObject().put("total", total).put("pageSize", PAGE_SIZE).put("page", page);
    }

    static void audit(Store.User actor, String action, String target) throws Exception {
        AUDIT.add(new JSONObject().put("action", action).put("createdAt", Instant.now().toString())
                .put("actorId", actor.id).put("targetId", target));
    }
}
