/*
 * Part of the backend stand-in (see StubServer): categories, transactions, stats, accounts, investment schedules and reports.
 */
package stub.backend;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FinanceRoutes {
    private static final List<String> ACCOUNT_TYPES = List.of("bank", "e-wallet", "cash", "investment", "other");

    private FinanceRoutes() {}

    static void register() {
        StubServer.route("GET", "/api/categories", call -> list(Finance.categories(call.active())));
        StubServer.route("POST", "/api/categories", call -> saveCategory(call.writer(), null, call.body()));
        StubServer.route("PATCH", "/api/categories/(\\d+)", call -> {
            Store.User user = call.writer();
            return saveCategory(user, ownCategory(user, call.param(1)), call.body());
        });
        StubServer.route("DELETE", "/api/categories/(\\d+)", call -> {
            Store.User user = call.writer();
            user.ledger.categories.remove(ownCategory(user, call.param(1)));
            return null;
        });

        StubServer.route("GET", "/api/transactions", FinanceRoutes::transactions);
        StubServer.route("GET", "/api/transactions/stats", call -> {
            JSONObject report = report(call);
            return new JSONObject().put("summary", report.get("summary")).put("daily", report.get("daily"))
                    .put("categories", report.getJSONObject("categories").get("expense"));
        });
        StubServer.route("POST", "/api/transactions", call -> Finance.addTransaction(call.writer(), call.body()));
        StubServer.route("PATCH", "/api/transactions/([^/]+)", call -> {
            Store.User user = call.writer();
            JSONObject row = transaction(user, call.param(1));
            JSONObject changed = new JSONObject(row.toString());
            Finance.fill(user, changed, call.body(), false);
            // The old effect is undone and the new one applied.
            Finance.apply(user, row, -1);
            for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, changed.get(key));
            }
            Finance.apply(user, row, 1);
            return row;
        });
        StubServer.route("DELETE", "/api/transactions/([^/]+)", call -> {
            Store.User user = call.writer();
            JSONObject row = transaction(user, call.param(1));
            Finance.apply(user, row, -1);
            user.ledger.transactions.remove(row);
            return null;
        });

        StubServer.route("GET", "/api/financial-accounts", call -> {
            Store.User user = call.active();
            Finance.runSchedules(user);
            return list(user.ledger.accounts);
        });
        StubServer.route("POST", "/api/financial-accounts", FinanceRoutes::createAccount);
        StubServer.route("PATCH", "/api/financial-accounts/([^/]+)", FinanceRoutes::changeAccount);
        StubServer.route("DELETE", "/api/financial-accounts/([^/]+)", FinanceRoutes::deleteAccount);

        StubServer.route("GET", "/api/investment-schedules", call -> {
            Store.User user = call.active();
            Finance.runSchedules(user);
            return list(user.ledger.schedules);
        });
        StubServer.route("POST", "/api/investment-schedules", FinanceRoutes::createSchedule);
        StubServer.route("PATCH", "/api/investment-schedules/([^/]+)", call -> {
            Store.User user = call.writer();
            JSONObject schedule = schedule(user, call.param(1));
            boolean active = call.body().optBoolean("isActive", schedule.optBoolean("isActive"));
            if (active && !schedule.optBoolean("isActive")) {
                // Months that passed while paused are not added: the next run is the first one from today.
                LocalDate today = LocalDate.now(Finance.JAKARTA);
                LocalDate next = LocalDate.parse(schedule.optString("nextRunDate"));
                while (next.isBefore(today))
                    next = Finance.runDate(YearMonth.from(next).plusMonths(1), schedule.optInt("dayOfMonth"));
                schedule.put("nextRunDate", next.toString());
            }
            schedule.put("isActive", active);
            Finance.runSchedules(user);
            return schedule;
        });
        StubServer.route("DELETE", "/api/investment-schedules/([^/]+)", call -> {
            Store.User user = call.writer();
            user.ledger.schedules.remove(schedule(user, call.param(1)));
            return null;
        });

        StubServer.route("GET", "/api/reports", FinanceRoutes::report);
    }

    private static JSONObject list(List<JSONObject> items) throws Exception {
        return new JSONObject().put("data", new JSONArray(items));
    }

    private static JSONObject ownCategory(Store.User user, String id) throws Exception {
        JSONObject category = Ledger.find(user.ledger.categories, id);
        if (category != null) return category;
        if (Finance.category(user, Integer.parseInt(id)) != null) throw new Fail(403, "Kategori bawaan tidak dapat diubah atau dihapus.");
        throw new Fail(404, "Kategori tidak ditemukan.");
    }

    private static JSONObject saveCategory(Store.User user, JSONObject category, JSONObject body) throws Exception {
        String label = body.optString("label", category == null ? "" : category.optString("label")).trim();
        String name = body.optString("name", category == null ? "" : category.optString("name")).trim();
        String type = body.has("transactionType") ? body.optString("transactionType")
                : category == null ? "expense" : category.optString("transactionType");
        if (label.isEmpty() || label.length() > 60) throw new Fail(400, "Nama kategori wajib diisi, maksimal 60 karakter.");
        if (!name.matches("[a-z0-9]+(-[a-z0-9]+)*")) throw new Fail(400, "Gunakan nama kategori dengan huruf atau angka.");
        if (!"expense".equals(type) && !"income".equals(type)) throw new Fail(400, "Jenis kategori harus pengeluaran atau pemasukan.");
        if (!"pro".equals(user.mode) && "income".equals(type)) throw new Fail(400, "Mode Lite hanya memakai kategori pengeluaran.");
        for (JSONObject other : Finance.categories(user))
            if (other != category && name.equals(other.optString("name")))
                throw new Fail(409, "Kategori \"" + label + "\" sudah ada.");
        if (category == null) {
            category = new JSONObject().put("id", (int) (Finance.OWN_CATEGORY_BASE + Store.nextId())).put("userId", user.id);
            user.ledger.categories.add(category);
        }
        category.put("name", name).put("label", label).put("transactionType", type);
        // Recorded rows show the category's current label.
        for (JSONObject row : user.ledger.transactions)
            if (row.optInt("categoryId") == category.optInt("id")) row.put("category", label);
        return category;
    }

    private static JSONObject transaction(Store.User user, String id) throws Fail {
        return Ledger.find(user.ledger.transactions, id, "Transaksi tidak ditemukan.");
    }

    /** The list: filters, sort, order and one page, with meta.total of all matching rows. */
    private static Object transactions(Call call) throws Exception {
        Store.User user = call.active();
        Finance.runSchedules(user);
        int page = number(call.query("page"), 1), limit = Math.min(number(call.query("limit"), 50), 100);
        String type = call.query("type"), accountId = call.query("accountId"), category = call.query("category");
        Instant from = instant(call.query("from")), to = instant(call.query("to"));
        Set<Integer> categoryIds = new HashSet<>();
        if (category != null && !category.isEmpty())
            for (JSONObject item : Finance.categories(user)) if (category.equals(item.optString("name"))) categoryIds.add(item.optInt("id"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : user.ledger.transactions) {
            Instant at = Finance.instant(row.optString("date"));
            if (type != null && !type.isEmpty() && !type.equals(row.optString("type"))) continue;
            if (accountId != null && !accountId.isEmpty() && !accountId.equals(row.optString("accountId"))) continue;
            if (category != null && !category.isEmpty() && !categoryIds.contains(row.optInt("categoryId"))) continue;
            if (from != null && at.isBefore(from) || to != null && at.isAfter(to)) continue;
            rows.add(row);
        }
        String sort = call.query("sort") == null ? "date" : call.query("sort");
        Comparator<JSONObject> order = switch (sort) {
            case "amount" -> Comparator.comparing((JSONObject row) -> Finance.amount(row.opt("amount")));
            case "created_at" -> Comparator.comparing(Finance::created);
            case "date" -> Comparator.comparing((JSONObject row) -> Finance.instant(row.optString("date")));
            default -> throw new Fail(400, "Urutan tidak dikenal.");
        };
        // Equal keys keep the order of recording.
        List<JSONObject> all = user.ledger.transactions;
        order = order.thenComparing(row -> all.indexOf(row));
        rows.sort("asc".equals(call.query("order")) ? order : order.reversed());
        int start = Math.min(rows.size(), (page - 1) * limit);
        return new JSONObject().put("data", new JSONArray(rows.subList(start, Math.min(rows.size(), start + limit))))
                .put("meta", new JSONObject().put("total", rows.size()).put("page", page).put("limit", limit));
    }

    private static int number(String value, int fallback) throws Fail {
        if (value == null || value.isEmpty()) return fallback;
        try {
            int result = Integer.parseInt(value);
            if (result < 1) throw new NumberFormatException();
            return result;
        } catch (NumberFormatException error) {
            throw new Fail(400, "Nomor halaman atau batas tidak valid.");
        }
    }

    private static Instant instant(String value) throws Fail {
        return value == null || value.isEmpty() ? null : Finance.instant(Finance.stamp(value));
    }

    /** Stats and reports take plain dates. */
    private static JSONObject report(Call call) throws Exception {
        Store.User user = call.active();
        LocalDate from, to;
        try {
            from = LocalDate.parse(call.query("from"));
            to = LocalDate.parse(call.query("to"));
        } catch (RuntimeException error) {
            throw new Fail(400, "Pilih tanggal yang valid.");
        }
        return Finance.report(user, from, to, call.query("accountId"));
    }

    private static Object createAccount(Call call) throws Exception {
        Store.User user = call.writer();
        if (!"pro".equals(user.mode)) throw new Fail(403, "Rekening hanya tersedia di mode Pro.");
        JSONObject body = call.body();
        String name = accountName(body);
        String type = body.optString("type");
        if (!ACCOUNT_TYPES.contains(type)) throw new Fail(400, "Jenis rekening tidak dikenal.");
        String currency = body.optString("currency", "IDR");
        if (!"IDR".equals(currency)) throw new Fail(400, "Rekening baru memakai Rupiah (IDR).");
        BigDecimal opening = Finance.money(body.opt("initialBalance") == null ? 0 : body.opt("initialBalance"), true);
        // The opening balance is the balance itself, not an income transaction.
        JSONObject account = new JSONObject().put("id", String.valueOf(Store.nextId())).put("name", name).put("type", type)
                .put("currency", currency).put("balance", Finance.number(opening))
                .put("isDefault", Finance.defaultAccount(user) == null).put("createdAt", Instant.now().toString());
        user.ledger.accounts.add(account);
        return account;
    }

    private static String accountName(JSONObject body) throws Fail {
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 100) throw new Fail(400, "Nama rekening wajib diisi, maksimal 100 karakter.");
        return name;
    }

    private static JSONObject account(Store.User user, String id) throws Fail {
        return Ledger.find(user.ledger.accounts, id, "Rekening tidak ditemukan.");
    }

    private static Object changeAccount(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject account = account(user, call.param(1));
        JSONObject body = call.body();
        if (body.has("name")) {
            String name = accountName(body);
            account.put("name", name);
            for (JSONObject row : user.ledger.transactions)
                if (account.optString("id").equals(row.optString("accountId"))) row.put("accountName", name);
        }
        if (body.optBoolean("isDefault")) {
            if ("credit-card".equals(account.optString("type"))) throw new Fail(400, "Kartu kredit tidak dapat menjadi rekening utama.");
            for (JSONObject other : user.ledger.accounts) other.put("isDefault", other == account);
        }
        return account;
    }

    private static Object deleteAccount(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject account = account(user, call.param(1));
        String id = account.optString("id");
        if ("credit-card".equals(account.optString("type"))) throw new Fail(400, "Kartu kredit dikelola di bagian Kartu kredit.");
        boolean used = user.ledger.transactions.stream().anyMatch(row -> id.equals(row.optString("accountId")))
                || user.ledger.schedules.stream().anyMatch(schedule -> id.equals(schedule.optString("accountId")));
        for (JSONObject card : user.ledger.cards) {
            JSONArray payments = card.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++)
                used |= id.equals(payments.getJSONObject(i).optString("sourceAccountId"));
        }
        if (used) throw new Fail(409, "Rekening " + account.optString("name")
                + " tidak dapat dihapus karena masih memiliki transaksi, jadwal investasi, atau riwayat pembayaran kartu.");
        user.ledger.accounts.remove(account);
        // A single default stays: the first remaining account takes over.
        if (account.optBoolean("isDefault"))
            for (JSONObject other : user.ledger.accounts)
                if (!"credit-card".equals(other.optString("type"))) {
                    other.put("isDefault", true);
                    break;
                }
        return null;
    }

    private static JSONObject schedule(Store.User user, String id) throws Fail {
        return Ledger.find(user.ledger.schedules, id, "Jadwal imbal hasil tidak ditemukan.");
    }

    private static Object createSchedule(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject body = call.body();
        JSONObject account = account(user, body.optString("accountId"));
        if (!"investment".equals(account.optString("type"))) throw new Fail(400, "Imbal hasil bulanan hanya untuk rekening investasi.");
        BigDecimal amount = Finance.money(body.opt("amount"), false);
        int day = body.optInt("dayOfMonth", 0);
        if (day < 1 || day > 31 || !String.valueOf(day).equals(body.optString("dayOfMonth")))
            throw new Fail(400, "Tanggal harus bilangan bulat 1–31.");
        YearMonth start;
        try {
            start = YearMonth.parse(body.optString("startMonth"));
        } catch (RuntimeException error) {
            throw new Fail(400, "Gunakan format bulan YYYY-MM.");
        }
        for (JSONObject other : user.ledger.schedules)
            if (account.optString("id").equals(other.optString("accountId")))
                throw new Fail(409, "Rekening ini sudah memiliki jadwal imbal hasil.");
        JSONObject schedule = new JSONObject().put("id", String.valueOf(Store.nextId())).put("accountId", account.optString("id"))
                .put("amount", Finance.number(amount)).put("dayOfMonth", day).put("startMonth", start.toString())
                .put("nextRunDate", Finance.runDate(start, day).toString()).put("isActive", true)
                .put("createdAt", Instant.now().toString());
        user.ledger.schedules.add(schedule);
        Finance.runSchedules(user);
        return schedule;
    }
}
