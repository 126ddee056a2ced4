/*
 * Part of the backend stand-in (see StubServer): Lite/Pro switch, backups and personal rules.
 * Switch intents and backups are kept here per user; the finance data itself lives in the user's Ledger.
 */
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ModeRoutes {
    /** Switch intent id → {userId, targetMode, revision, used}. */
    static final Map<String, JSONObject> INTENTS = new HashMap<>();
    /** User id → backups {id, mode, createdAt, counts, requestId, snapshot}, newest first. */
    static final Map<String, List<JSONObject>> BACKUPS = new HashMap<>();
    /** User id → restore requestIds already carried out. */
    static final Map<String, List<String>> RESTORES = new HashMap<>();
    static final int SUGGESTION_EVIDENCE = 3;

    private ModeRoutes() {}

    static void register() {
        StubServer.route("POST", "/api/finance-mode/prepare", ModeRoutes::prepare);
        StubServer.route("POST", "/api/finance-mode/confirm", ModeRoutes::confirm);
        StubServer.route("GET", "/api/finance-mode/backups", call -> {
            JSONArray items = new JSONArray();
            for (JSONObject backup : backups(call.active()))
                items.put(new JSONObject().put("id", backup.get("id")).put("mode", backup.get("mode"))
                        .put("createdAt", backup.get("createdAt")).put("counts", backup.get("counts")));
            return new JSONObject().put("data", items);
        });
        StubServer.route("POST", "/api/finance-mode/backups", call -> {
            Store.User user = call.active();
            String requestId = call.requestId();
            for (JSONObject backup : backups(user))
                if (requestId.equals(backup.optString("requestId"))) return summary(backup);
            return summary(backup(user, requestId));
        });
        StubServer.route("GET", "/api/finance-mode/backups/([^/]+)/download", call -> {
            JSONObject backup = findBackup(call.active(), call.param(1));
            call.contentType = "application/json";
            JSONObject file = summary(backup).put("data", backup.get("snapshot"));
            return file.toString(2).getBytes(StandardCharsets.UTF_8);
        });
        StubServer.route("POST", "/api/finance-mode/backups/([^/]+)/restore", ModeRoutes::restore);
        StubServer.route("GET", "/api/personal-rules", call -> {
            Store.User user = call.active();
            JSONArray items = new JSONArray();
            for (JSONObject rule : user.ledger.rules) items.put(describe(user, new JSONObject(rule.toString())));
            return new JSONObject().put("data", items);
        });
        StubServer.route("GET", "/api/personal-rules/suggestions", call -> suggestions(call.active()));
        StubServer.route("POST", "/api/personal-rules", call -> {
            Store.User user = call.writer();
            JSONObject body = call.body();
            String id = body.optString("id");
            if (!id.matches("[0-9a-fA-F-]{36}")) throw new Fail(400, "Id aturan harus berupa UUID.");
            JSONObject existing = Ledger.find(user.ledger.rules, id);
            // The same client id is one rule: a repeated create answers the stored rule.
            if (existing != null) return describe(user, new JSONObject(existing.toString()));
            JSONObject rule = fill(user, new JSONObject().put("id", id), body);
            user.ledger.rules.add(rule);
            return describe(user, new JSONObject(rule.toString()));
        });
        StubServer.route("PATCH", "/api/personal-rules/([^/]+)", call -> {
            Store.User user = call.writer();
            JSONObject rule = currentRule(user, call);
            fill(user, rule, call.body());
            return describe(user, new JSONObject(rule.toString()));
        });
        StubServer.route("DELETE", "/api/personal-rules/([^/]+)", call -> {
            Store.User user = call.writer();
            user.ledger.rules.remove(currentRule(user, call));
            return new JSONObject().put("success", true);
        });
    }

    private static Object prepare(Call call) throws Exception {
        Store.User user = call.active();
        String target = call.body().optString("targetMode");
        if (!target.equals("lite") && !target.equals("pro")) throw new Fail(400, "Mode tujuan harus lite atau pro.");
        if (target.equals(user.mode)) throw new Fail(409, "Mode " + label(target) + " sudah aktif.");
        String id = UUID.randomUUID().toString();
        INTENTS.put(id, new JSONObject().put("userId", user.id).put("targetMode", target)
                .put("revision", user.revision).put("used", false));
        return new JSONObject().put("id", id).put("targetMode", target).put("counts", user.ledger.counts());
    }

    private static Object confirm(Call call) throws Exception {
        Store.User user = call.active();
        JSONObject body = call.body();
        JSONObject intent = INTENTS.get(body.optString("id"));
        if (intent == null || !user.id.equals(intent.optString("userId")))
            throw new Fail(404, "Permintaan ganti mode tidak ditemukan. Silakan ulangi dari awal.");
        if (intent.optBoolean("used")) throw new Fail(409, "Permintaan ganti mode ini sudah dipakai.");
        if (!body.optBoolean("confirmed")) throw new Fail(400, "Konfirmasi ganti mode diperlukan.");
        if (intent.optInt("revision") != user.revision)
            throw new Fail(409, "Data keuangan berubah sejak permintaan dibuat. Silakan ulangi.");
        intent.put("used", true);
        backup(user, null);
        user.ledger = new Ledger();
        user.mode = intent.getString("targetMode");
        user.revision++;
        return new JSONObject().put("mode", user.mode).put("revision", user.revision);
    }

    private static Object restore(Call call) throws Exception {
        Store.User user = call.active();
        JSONObject backup = findBackup(user, call.param(1));
        JSONObject body = call.body();
        String requestId = call.requestId();
        List<String> done = RESTORES.computeIfAbsent(user.id, key -> new ArrayList<>());
        // A repeated request is answered as already done, before its now-old revision is checked.
        if (done.contains(requestId)) return new JSONObject().put("mode", user.mode).put("revision", user.revision);
        if (!body.optBoolean("confirmed")) throw new Fail(400, "Konfirmasi pemulihan diperlukan.");
        if (!body.has("revision") || body.optInt("revision", -1) != user.revision)
            throw new Fail(409, "Data keuangan sudah berubah sejak dialog dibuka. Muat ulang halaman lalu coba lagi.");
        backup(user, null);
        user.ledger = Ledger.restore(backup.getJSONObject("snapshot"));
        user.mode = backup.getString("mode");
        user.revision++;
        done.add(requestId);
        return new JSONObject().put("mode", user.mode).put("revision", user.revision);
    }

    static List<JSONObject> backups(Store.User user) {
        return BACKUPS.computeIfAbsent(user.id, key -> new ArrayList<>());
    }

    /** Snapshots the user's current data as the newest backup. */
    static JSONObject backup(Store.User user, String requestId) throws Exception {
        JSONObject backup = new JSONObject().put("id", UUID.randomUUID().toString()).put("mode", user.mode)
                .put("createdAt", Instant.now().toString()).put("counts", user.ledger.counts())
                .put("snapshot", user.ledger.snapshot());
        if (requestId != null) backup.put("requestId", requestId);
        backups(user).add(0, backup);
        return backup;
    }

    private static JSONObject summary(JSONObject backup) throws Exception {
        return new JSONObject().put("id", backup.get("id")).put("mode", backup.get("mode"))
                .put("createdAt", backup.get("createdAt")).put("counts", backup.get("counts"));
    }

    private static JSONObject findBackup(Store.User user, String id) throws Fail {
        return Ledger.find(backups(user), id, "Backup tidak ditemukan.");
    }

    private static String label(String mode) {
        return mode.equals("pro") ? "Pro" : "Lite";
    }

    /** The rule of the path, refused with 409 when the client's expectedUpdatedAt is not its current one. */
    private static JSONObject currentRule(Store.User user, Call call) throws Exception {
        JSONObject rule = Ledger.find(user.ledger.rules, call.param(1), "Aturan tidak ditemukan.");
        if (!rule.optString("updatedAt").equals(call.body().optString("expectedUpdatedAt")))
            throw new Fail(409, "Aturan sudah diubah di tempat lain. Muat ulang lalu coba lagi.");
        return rule;
    }

    /** Checks and writes phrase, targets and isEnabled into the rule, with a new updatedAt. */
    private static JSONObject fill(Store.User user, JSONObject rule, JSONObject body) throws Exception {
        String phrase = body.optString("phrase").trim();
        if (phrase.length() < 3 || phrase.length() > 100) throw new Fail(400, "Frasa aturan harus berisi 3–100 karakter.");
        Object categoryId = body.isNull("categoryId") ? JSONObject.NULL : body.opt("categoryId");
        Object accountId = body.isNull("accountId") ? JSONObject.NULL : body.opt("accountId");
        if (categoryId == JSONObject.NULL && accountId == JSONObject.NULL)
            throw new Fail(400, "Pilih kategori atau rekening untuk aturan.");
        JSONObject category = null;
        if (categoryId != JSONObject.NULL) {
            int id = body.optInt("categoryId", -1);
            category = Finance.category(user, id);
            if (category == null) throw new Fail(400, "Kategori tidak ditemukan.");
            categoryId = id;
        }
        JSONObject account = null;
        if (accountId != JSONObject.NULL) {
            account = Ledger.find(user.ledger.accounts, accountId.toString());
            if (account == null) throw new Fail(400, "Rekening tidak ditemukan.");
            if (!"IDR".equals(account.optString("currency", "IDR"))) throw new Fail(400, "Pilih rekening rupiah untuk aturan.");
        }
        if (category != null && account != null && "income".equals(category.optString("transactionType"))
                && "credit-card".equals(account.optString("type")))
            throw new Fail(400, "Kategori pemasukan tidak dapat digunakan untuk pembayaran kartu kredit.");
        String updatedAt = Instant.now().toString();
        if (updatedAt.equals(rule.optString("updatedAt"))) updatedAt = Instant.now().plusNanos(1000).toString();
        return rule.put("phrase", phrase).put("categoryId", categoryId).put("accountId", accountId)
                .put("isEnabled", body.optBoolean("isEnabled", true)).put("updatedAt", updatedAt);
    }

    /** Adds the names of the rule's targets and whether every target it names still exists. */
    private static JSONObject describe(Store.User user, JSONObject rule) throws Exception {
        JSONObject category = rule.isNull("categoryId") ? null : Finance.category(user, rule.optInt("categoryId"));
        JSONObject account = rule.isNull("accountId") ? null : Ledger.find(user.ledger.accounts, rule.optString("accountId"));
        boolean valid = (rule.isNull("categoryId") || category != null) && (rule.isNull("accountId") || account != null);
        return rule.put("categoryLabel", category == null ? JSONObject.NULL : category.opt("label"))
                .put("accountName", account == null ? JSONObject.NULL : account.opt("name"))
                .put("isValid", valid);
    }

    /**
     * Descriptions that repeat in at least three of the user's transactions with the same category
     * and are not already a rule's phrase (case and spacing ignored); most evidence first.
     */
    private static JSONObject suggestions(Store.User user) throws Exception {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject item : user.ledger.transactions) {
            String phrase = normal(item.optString("description"));
            if (phrase.length() < 3 || phrase.length() > 100 || item.isNull("categoryId")) continue;
            groups.computeIfAbsent(phrase + "\n" + item.opt("categoryId"), key -> new ArrayList<>()).add(item);
        }
        List<String> taken = new ArrayList<>();
        for (JSONObject rule : user.ledger.rules) taken.add(normal(rule.optString("phrase")));
        List<JSONObject> result = new ArrayList<>();
        for (List<JSONObject> group : groups.values()) {
            JSONObject first = group.get(0);
            if (group.size() < SUGGESTION_EVIDENCE || taken.contains(normal(first.optString("description")))) continue;
            String accountId = first.optString("accountId", "");
            for (JSONObject item : group) if (!accountId.equals(item.optString("accountId", ""))) accountId = "";
            JSONObject category = Finance.category(user, first.optInt("categoryId"));
            if (category == null) continue;
            JSONObject account = accountId.isEmpty() ? null : Ledger.find(user.ledger.accounts, accountId);
            result.add(new JSONObject().put("phrase", first.optString("description").trim())
                    .put("evidenceCount", group.size()).put("categoryId", first.optInt("categoryId"))
                    .put("categoryLabel", category.opt("label"))
                    .put("accountId", account == null ? JSONObject.NULL : accountId)
                    .put("accountName", account == null ? JSONObject.NULL : account.opt("name")));
        }
        result.sort((left, right) -> right.optInt("evidenceCount") - left.optInt("evidenceCount"));
        return new JSONObject().put("data", new JSONArray(result));
    }

    private static String normal(String text) {
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
