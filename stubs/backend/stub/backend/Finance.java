/*
 * Part of the backend stand-in (see StubServer): the finance rules that several routes share
 * (categories, accounts, transactions and their balance effects, reports).
 */
package stub.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Finance {
    public static final ZoneId JAKARTA = ZoneId.of("Asia/Jakarta");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static final BigDecimal MAX_MONEY = new BigDecimal("9999999999.99");
    static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /** Built-in categories {name, label, transactionType}; their ids are 1.. in this order. */
    private static final String[][] BUILT_INS = {
            {"food", "Makanan & Minuman", "expense"}, {"transport", "Transportasi", "expense"},
            {"shopping", "Belanja", "expense"}, {"bills", "Tagihan", "expense"},
            {"entertainment", "Hiburan", "expense"}, {"health", "Kesehatan", "expense"},
            {"other", "Lainnya", "expense"}, {"salary", "Gaji", "income"},
            {"investment-return", "Imbal hasil investasi", "income"}, {"other-income", "Pemasukan lain", "income"},
            {"transfer", "Transfer", null}};
    /** Own category ids start above the built-ins. */
    static final int OWN_CATEGORY_BASE = 100;

    private Finance() {}

    /** Built-in categories (userId null) plus the user's own. */
    public static List<JSONObject> categories(Store.User user) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < BUILT_INS.length; i++)
            result.add(new JSONObject().put("id", i + 1).put("name", BUILT_INS[i][0]).put("label", BUILT_INS[i][1])
                    .put("transactionType", BUILT_INS[i][2] == null ? JSONObject.NULL : BUILT_INS[i][2])
                    .put("userId", JSONObject.NULL));
        result.addAll(user.ledger.categories);
        return result;
    }

    /** A category the user may use, or null. */
    public static JSONObject category(Store.User user, int id) throws Exception {
        for (JSONObject item : categories(user)) if (item.optInt("id") == id) return item;
        return null;
    }

    /** The user's default account (Pro), or null. */
    public static JSONObject defaultAccount(Store.User user) {
        for (JSONObject item : user.ledger.accounts)
            if (item.optBoolean("isDefault") && !"credit-card".equals(item.optString("type"))) return item;
        return null;
    }

    /** One of the user's accounts (credit cards included), or null. */
    public static JSONObject account(Store.User user, String id) {
        return id == null ? null : Ledger.find(user.ledger.accounts, id);
    }

    /**
     * Records a transaction from a body shaped like POST /api/transactions/ ({description, amount,
     * date, type, categoryId, accountId?, affectsBalance?, currency?}), applies its balance effect
     * and returns the stored row; refuses bad input with a 4xx Fail.
     */
    public static JSONObject addTransaction(Store.User user, JSONObject body) throws Exception {
        JSONObject row = new JSONObject().put("id", String.valueOf(Store.nextId()))
                .put("createdAt", Instant.now().toString())
                .put("affectsBalance", !body.has("affectsBalance") || body.optBoolean("affectsBalance", true))
                .put("currency", body.optString("currency", "IDR"));
        fill(user, row, body, true);
        apply(user, row, 1);
        user.ledger.transactions.add(row);
        return row;
    }

    /**
     * Checks the fields of a new or changed transaction and writes them into the row (description,
     * amount, date, type, category, account). A PATCH sends only what changes, so absent fields keep
     * the row's values. The balance effect is applied by the caller.
     */
    static void fill(Store.User user, JSONObject row, JSONObject body, boolean creating) throws Exception {
        boolean pro = "pro".equals(user.mode);
        String description = body.has("description") ? body.optString("description").trim() : row.optString("description");
        if (description.isEmpty() || description.length() > 500)
            throw new Fail(400, "Keterangan wajib diisi, maksimal 500 karakter.");
        BigDecimal amount = body.has("amount") ? money(body.opt("amount"), false) : amount(row.opt("amount"));
        // A new row without a date is dated today.
        String stamp = body.has("date") && !body.isNull("date") ? stamp(body.optString("date"))
                : creating ? stamp(LocalDate.now(JAKARTA).toString()) : row.optString("date");
        String type = body.has("type") ? body.optString("type") : row.optString("type");
        if (!"expense".equals(type) && !"income".equals(type)) throw new Fail(400, "Jenis transaksi harus pengeluaran atau pemasukan.");
        if (!pro && "income".equals(type)) throw new Fail(400, "Mode Lite hanya mencatat pengeluaran.");
        JSONObject category = body.has("categoryId") ? null : category(user, row.optInt("categoryId", -1));
        if (body.has("categoryId")) {
            int id = body.optInt("categoryId", -1);
            category = category(user, id);
            if (category == null || !String.valueOf(id).equals(body.optString("categoryId")))
                throw new Fail(400, "Kategori tidak ditemukan.");
        }
        if (category == null) throw new Fail(400, "Pilih kategori transaksi.");
        String categoryType = category.optString("transactionType");
        if (("income".equals(categoryType) || "expense".equals(categoryType)) && !categoryType.equals(type))
            throw new Fail(400, "Jenis kategori tidak sesuai dengan jenis transaksi.");
        JSONObject account = null;
        if (pro) {
            // A PATCH without accountId keeps the row's account; a new row without one goes to the default.
            String accountId = body.has("accountId") && !body.isNull("accountId") ? body.optString("accountId")
                    : creating || row.isNull("accountId") ? "" : row.optString("accountId");
            account = accountId.isEmpty() ? defaultAccount(user) : account(user, accountId);
            if (account == null) throw new Fail(400, accountId.isEmpty()
                    ? "Pilih rekening transaksi, atau tambahkan rekening terlebih dahulu." : "Rekening tidak ditemukan.");
            if (!account.optString("currency", "IDR").equals(row.optString("currency", "IDR")))
                throw new Fail(400, "Mata uang transaksi harus sama dengan mata uang rekening.");
            boolean card = "credit-card".equals(account.optString("type"));
            if (card && "income".equals(type)) throw new Fail(400, "Pemasukan tidak dapat masuk ke kartu kredit.");
            if (!row.optBoolean("affectsBalance", true) && (card || "transfer".equals(category.optString("name"))))
                throw new Fail(400, "Catatan tanpa saldo hanya untuk transaksi biasa pada rekening, bukan kartu kredit atau transfer.");
        }
        row.put("description", description).put("amount", number(amount)).put("date", stamp).put("type", type)
                .put("categoryId", category.optInt("id")).put("category", category.optString("label"))
                .put("accountId", account == null ? JSONObject.NULL : account.optString("id"))
                .put("accountName", account == null ? JSONObject.NULL : account.optString("name"));
    }

    /** Applies (sign 1) or undoes (sign -1) a row's effect on its account balance. */
    public static void apply(Store.User user, JSONObject row, int sign) throws Exception {
        if (!row.optBoolean("affectsBalance", true)) return;
        JSONObject account = account(user, row.isNull("accountId") ? null : row.optString("accountId"));
        if (account == null) return;
        // An expense lowers the balance; on a credit card that balance is minus the debt, so the debt grows.
        BigDecimal change = amount(row.opt("amount"));
        if (!"income".equals(row.optString("type"))) change = change.negate();
        if (sign < 0) change = change.negate();
        account.put("balance", number(amount(account.opt("balance")).add(change)));
    }

    /** The full report object (§R) over the inclusive Jakarta dates, optionally for one account. */
    public static JSONObject report(Store.User user, LocalDate from, LocalDate to, String accountId) throws Exception {
        runSchedules(user);
        if (from.isAfter(to) || ChronoUnit.DAYS.between(from, to) > 365)
            throw new Fail(400, "Pilih rentang tanggal berurutan, maksimal 366 hari.");
        JSONObject account = null;
        if (accountId != null && !accountId.isEmpty()) {
            account = Ledger.find(user.ledger.accounts, accountId, "Rekening tidak ditemukan.");
        }
        boolean lite = !"pro".equals(user.mode);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : user.ledger.transactions) {
            LocalDate day = day(row.optString("date"));
            if (day.isBefore(from) || day.isAfter(to)) continue;
            if (account != null && !account.optString("id").equals(row.optString("accountId"))) continue;
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JSONObject row) -> instant(row.optString("date")))
                .thenComparing(Finance::created).reversed());
        BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO;
        Map<LocalDate, BigDecimal[]> daily = new LinkedHashMap<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1))
            daily.put(day, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        Map<String, BigDecimal> expenseCategories = new LinkedHashMap<>(), incomeCategories = new LinkedHashMap<>();
        Map<String, BigDecimal[]> accounts = new LinkedHashMap<>();
        JSONArray transactions = new JSONArray();
        JSONObject largest = null;
        for (JSONObject row : rows) {
            BigDecimal amount = amount(row.opt("amount"));
            boolean isIncome = "income".equals(row.optString("type"));
            int slot = isIncome ? 0 : 1;
            if (isIncome) income = income.add(amount);
            else expense = expense.add(amount);
            daily.get(day(row.optString("date")))[slot] = daily.get(day(row.optString("date")))[slot].add(amount);
            (isIncome ? incomeCategories : expenseCategories).merge(row.optString("category", "Lainnya"), amount, BigDecimal::add);
            String accountName = row.isNull("accountName") ? "Tanpa rekening" : row.optString("accountName");
            accounts.computeIfAbsent(accountName, key -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            accounts.get(accountName)[slot] = accounts.get(accountName)[slot].add(amount);
            if (!isIncome && (largest == null || amount.compareTo(amount(largest.opt("amount"))) > 0)) largest = row;
            transactions.put(new JSONObject().put("id", row.optString("id")).put("date", row.optString("date"))
                    .put("type", row.optString("type")).put("description", row.optString("description"))
                    .put("category", row.optString("category", "Lainnya")).put("amount", row.opt("amount"))
                    .put("currency", row.optString("currency", "IDR")).put("accountName", row.opt("accountName"))
                    .put("affectsBalance", row.optBoolean("affectsBalance", true)));
        }
        BigDecimal net = income.subtract(expense);
        BigDecimal rate = income.signum() > 0 ? net.multiply(HUNDRED).divide(income, 1, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        JSONObject summary = new JSONObject().put("totalIncome", number(income)).put("totalExpense", number(expense))
                .put("netSavings", number(net)).put("savingsRate", number(rate)).put("transactionCount", rows.size());
        JSONArray days = new JSONArray();
        for (Map.Entry<LocalDate, BigDecimal[]> entry : daily.entrySet())
            days.put(new JSONObject().put("date", entry.getKey().toString()).put("income", number(entry.getValue()[0]))
                    .put("expense", number(entry.getValue()[1])));
        JSONArray perAccount = new JSONArray();
        for (Map.Entry<String, BigDecimal[]> entry : accounts.entrySet())
            perAccount.put(new JSONObject().put("name", entry.getKey()).put("income", number(entry.getValue()[0]))
                    .put("expense", number(entry.getValue()[1]))
                    .put("net", number(entry.getValue()[0].subtract(entry.getValue()[1]))));
        JSONArray expenseItems = shares(expenseCategories, expense), incomeItems = shares(incomeCategories, income);
        JSONArray insights = new JSONArray();
        if (rows.isEmpty()) insights.put("Belum ada transaksi pada periode ini.");
        if (expenseItems.length() > 0) {
            JSONObject top = expenseItems.getJSONObject(0);
            insights.put("Pengeluaran terbesar ada di kategori " + top.optString("label") + ": " + rupiah(amount(top.opt("amount")))
                    + " (" + top.opt("percentage") + "% dari total pengeluaran).");
            long dayCount = ChronoUnit.DAYS.between(from, to) + 1;
            insights.put("Rata-rata pengeluaran " + rupiah(expense.divide(BigDecimal.valueOf(dayCount), 0, RoundingMode.HALF_UP))
                    + " per hari selama " + dayCount + " hari.");
            insights.put("Transaksi pengeluaran terbesar: " + largest.optString("description") + " sebesar "
                    + rupiah(amount(largest.opt("amount"))) + " pada " + day(largest.optString("date")) + ".");
        }
        if (!lite && income.signum() > 0) insights.put(net.signum() >= 0
                ? "Kamu menyisihkan " + rupiah(net) + " atau " + number(rate) + "% dari pemasukan."
                : "Pengeluaran melebihi pemasukan sebesar " + rupiah(net.negate()) + ".");
        else if (!lite && expense.signum() > 0) insights.put("Belum ada pemasukan tercatat pada periode ini.");
        return new JSONObject().put("period", new JSONObject().put("from", from.toString()).put("to", to.toString()))
                .put("accountName", account == null ? JSONObject.NULL : account.optString("name"))
                .put("summary", summary).put("daily", days)
                .put("categories", new JSONObject().put("expense", expenseItems).put("income", incomeItems))
                .put("accounts", perAccount).put("transactions", transactions).put("insights", insights);
    }

    /** Category items {label, amount, percentage}, largest first. */
    private static JSONArray shares(Map<String, BigDecimal> totals, BigDecimal sum) throws Exception {
        List<Map.Entry<String, BigDecimal>> entries = new ArrayList<>(totals.entrySet());
        entries.sort(Map.Entry.<String, BigDecimal>comparingByValue().reversed());
        JSONArray result = new JSONArray();
        for (Map.Entry<String, BigDecimal> entry : entries)
            result.put(new JSONObject().put("label", entry.getKey()).put("amount", number(entry.getValue()))
                    .put("percentage", number(sum.signum() == 0 ? BigDecimal.ZERO
                            : entry.getValue().multiply(HUNDRED).divide(sum, 1, RoundingMode.HALF_UP))));
        return result;
    }

    /**
     * Adds the income of every due month not yet run for each active investment schedule, on the
     * schedule's day (clamped to the month's end), and moves nextRunDate on. Runs when data is read.
     */
    public static void runSchedules(Store.User user) throws Exception {
        LocalDate today = LocalDate.now(JAKARTA);
        for (JSONObject schedule : user.ledger.schedules) {
            if (!schedule.optBoolean("isActive")) continue;
            JSONObject account = account(user, schedule.optString("accountId"));
            LocalDate next = LocalDate.parse(schedule.optString("nextRunDate"));
            while (account != null && !next.isAfter(today)) {
                JSONObject row = new JSONObject().put("id", String.valueOf(Store.nextId()))
                        .put("createdAt", Instant.now().toString()).put("affectsBalance", true)
                        .put("currency", account.optString("currency", "IDR"))
                        .put("description", "Imbal hasil bulanan " + account.optString("name"))
                        .put("amount", schedule.opt("amount")).put("date", stamp(next.toString())).put("type", "income")
                        .put("categoryId", 9).put("category", BUILT_INS[8][1])
                        .put("accountId", account.optString("id")).put("accountName", account.optString("name"));
                apply(user, row, 1);
                user.ledger.transactions.add(row);
                next = runDate(YearMonth.from(next).plusMonths(1), schedule.optInt("dayOfMonth"));
            }
            schedule.put("nextRunDate", next.toString());
        }
    }

    /** The schedule's date in a month: its day, or the month's last day when the month is shorter. */
    public static LocalDate runDate(YearMonth month, int day) {
        return month.atDay(Math.min(day, month.lengthOfMonth()));
    }

    /** A money value as sent (number or numeric text): above zero (or zero when allowed), at most 2 decimals. */
    public static BigDecimal money(Object value, boolean zeroAllowed) throws Fail {
        try {
            BigDecimal amount = new BigDecimal(String.valueOf(value));
            if (amount.signum() < 0 || (!zeroAllowed && amount.signum() == 0) || amount.compareTo(MAX_MONEY) > 0
                    || amount.stripTrailingZeros().scale() > 2) throw new NumberFormatException();
            return amount;
        } catch (NumberFormatException error) {
            throw new Fail(400, "Nominal harus " + (zeroAllowed ? "minimal Rp0" : "lebih dari Rp0")
                    + ", maksimal Rp9.999.999.999,99 dengan dua angka desimal.");
        }
    }

    /** A stored money value (number or numeric text) as BigDecimal; null reads as zero. */
    public static BigDecimal amount(Object value) {
        return value == null || JSONObject.NULL.equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
    }

    /** A money value for JSON: whole amounts as long, others as double (both print plainly). */
    public static Object number(BigDecimal value) {
        BigDecimal plain = value.stripTrailingZeros();
        return plain.scale() <= 0 ? (Object) plain.longValueExact() : (Object) plain.doubleValue();
    }

    /** A date as sent (yyyy-MM-dd, or a timestamp) as the stored Jakarta timestamp text. */
    public static String stamp(String value) throws Fail {
        try {
            OffsetDateTime time = value.matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(value).atStartOfDay(JAKARTA).toOffsetDateTime()
                    : OffsetDateTime.parse(value).atZoneSameInstant(JAKARTA).toOffsetDateTime();
            return time.format(STAMP);
        } catch (RuntimeException error) {
            throw new Fail(400, "Tanggal tidak valid.");
        }
    }

    /** The instant of a stored date (a plain date is midnight in Jakarta). */
    public static Instant instant(String stamp) {
        return stamp.matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(stamp).atStartOfDay(JAKARTA).toInstant()
                : OffsetDateTime.parse(stamp).toInstant();
    }

    /** When a row was recorded (rows without createdAt count as oldest). */
    public static Instant created(JSONObject row) {
        return row.has("createdAt") ? Instant.parse(row.optString("createdAt")) : Instant.EPOCH;
    }

    /** The Jakarta calendar day of a stored date. */
    public static LocalDate day(String stamp) {
        return stamp.matches("\\d{4}-\\d{2}-\\d{2}") ? LocalDate.parse(stamp)
                : OffsetDateTime.parse(stamp).atZoneSameInstant(JAKARTA).toLocalDate();
    }

    /** Rupiah text for insights, e.g. Rp1.250.000 or Rp12.500,5. */
    public static String rupiah(BigDecimal value) {
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.forLanguageTag("id-ID")));
        return (value.signum() < 0 ? "-Rp" : "Rp") + format.format(value.abs());
    }
}
