/*
 * Stand-in for the assistant's AI model, which is not rebuilt: plain rules read an amount or a
 * report request from the message and do the work through Finance, then say what they did.
 */
package stub.backend;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * answer() turns a chat message into either a report or one recorded transaction. A message that
 * asks for a report gets Finance.report over the last 30 days, a stated number of days, this month
 * or last month. Otherwise the first amount that is 100 or more, or that carries a unit such as rb
 * or jt, is recorded as an expense, or as income in pro mode when an income word appears. In pro
 * mode the account comes from a name in the message, then the best matching personal rule, then
 * the default account; the category comes from the rule, then from keyword lists over the built-in
 * categories. The reply text and a tool-call record report the outcome or Finance's refusal.
 */
final class StandInModel {
    record Reply(String text, List<JSONObject> toolCalls) {}

    /** An amount such as "50rb", "25.000", "1,5jt", "50k" or "Rp 20.000". */
    private static final Pattern AMOUNT = Pattern.compile(
            "(?:(?<!\\p{L})rp\\.?\\s*)?(?<![\\d.,])(\\d++(?:[.,]\\d++)*+)\\s*(rb|ribu|k|jt|juta)?(?![\\p{L}\\d])");
    private static final Pattern INCOME = Pattern.compile("\\b(gaji|pemasukan|pendapatan|terima|diterima|menerima|bonus)\\b");
    private static final Pattern REPORT = Pattern.compile("\\b(laporan|report|rekap)\\b");
    /** Words that point at a built-in category, then the texts its name or label may hold. */
    private static final String[][] KEYWORDS = {
        { "makan|jajan|kopi|minum|sarapan|snack|bakso|nasi|warung|resto", "makan", "food" },
        { "bensin|parkir|ojek|ojol|grab|gojek|taksi|bus|kereta|tol", "transport" },
        { "listrik|pulsa|internet|wifi|tagihan|token|pdam", "tagihan", "utilit", "bill" },
        { "belanja|baju|sepatu|sabun|skincare", "belanja", "shopping" },
        { "obat|dokter|klinik|apotek", "kesehatan", "health" },
        { "nonton|film|bioskop|game|netflix|hiburan", "hiburan", "entertain" },
        { "gaji|salary", "gaji", "salary" },
    };

    private StandInModel() {}

    static Reply answer(Store.User user, String message) throws Exception {
        String lower = message.toLowerCase(Locale.ROOT);
        boolean pro = "pro".equals(user.mode);
        if (REPORT.matcher(lower).find()) return report(user, lower, pro);
        Matcher amount = AMOUNT.matcher(lower);
        BigDecimal value = null;
        while (value == null && amount.find()) value = amount(amount);
        if (value == null) return new Reply("Aku belum menemukan nominal di pesanmu, jadi belum ada yang dicatat. "
                + "Tulis misalnya \"Jajan 50rb\" atau \"Laporan pengeluaran 7 hari terakhir\".", List.of());
        String type = pro && INCOME.matcher(lower).find() ? "income" : "expense";
        JSONObject rule = rule(user, lower);
        JSONObject account = null;
        if (pro) {
            account = namedAccount(user, lower, type);
            if (account == null && rule != null && !rule.isNull("accountId"))
                account = usable(Ledger.find(user.ledger.accounts, rule.optString("accountId")), type);
            if (account == null) account = Finance.defaultAccount(user);
        }
        JSONObject category = null;
        if (rule != null && !rule.isNull("categoryId")) category = fits(Finance.category(user, rule.optInt("categoryId")), type);
        if (category == null) category = builtIn(user, lower, type);
        String description = description(message, amount.start(), amount.end(), account);
        if (description.isEmpty()) description = category == null ? "Transaksi" : category.optString("label");
        String kind = "income".equals(type) ? "pemasukan" : "pengeluaran";
        JSONObject body = new JSONObject().put("description", description).put("amount", value)
                .put("date", LocalDate.now(Finance.JAKARTA) + "T00:00:00+07:00").put("type", type)
                .put("categoryId", category == null ? JSONObject.NULL : category.opt("id"))
                .put("affectsBalance", true).put("currency", "IDR");
        if (account != null) body.put("accountId", account.opt("id"));
        JSONObject stored;
        try {
            stored = Finance.addTransaction(user, body);
        } catch (Fail refused) {
            return new Reply("Belum bisa mencatat " + kind + " **" + money(value) + "**: " + refused.getMessage(),
                    List.of(new JSONObject().put("tool", "record_transaction").put("status", "error")
                            .put("error", refused.getMessage())));
        }
        StringBuilder text = new StringBuilder("Tercatat " + kind + " **" + money(value) + "** untuk **" + description + "**");
        if (category != null) text.append(" (kategori ").append(category.optString("label")).append(')');
        // The account is the ledger's own record, so its balance already holds this transaction.
        if (account != null) text.append("income".equals(type) ? " ke " : " dari ").append(account.optString("name"))
                .append(". Saldo ").append(account.optString("name")).append(" kini ")
                .append(money(Finance.amount(account.opt("balance"))));
        text.append(". Lihat di [Aktivitas](/transactions).");
        return new Reply(text.toString(), List.of(new JSONObject().put("tool", "record_transaction")
                .put("status", "completed").put("transactionId", stored.opt("id"))));
    }

    /** The amount a match stands for, or null for a bare number under 100 (a count, not money). */
    private static BigDecimal amount(Matcher match) {
        String digits = match.group(1);
        String unit = match.group(2);
        BigDecimal value;
        // Grouped thousands ("25.000") lose their dots; a single short fraction ("1,5") is a decimal.
        if (digits.matches("\\d{1,3}([.,]\\d{3})+")) value = new BigDecimal(digits.replaceAll("[.,]", ""));
        else if (digits.matches("\\d+([.,]\\d+)?")) value = new BigDecimal(digits.replace(',', '.'));
        else return null;
        if (unit == null && value.compareTo(BigDecimal.valueOf(100)) < 0) return null;
        if (unit != null) value = value.multiply(BigDecimal.valueOf(unit.startsWith("j") ? 1_000_000 : 1_000));
        value = value.stripTrailingZeros();
        return value.signum() > 0 ? value.setScale(Math.max(0, value.scale())) : null;
    }

    private static Reply report(Store.User user, String lower, boolean pro) throws Exception {
        LocalDate today = LocalDate.now(Finance.JAKARTA);
        LocalDate from = today.minusDays(29);
        LocalDate to = today;
        Matcher days = Pattern.compile("(\\d+)\\s*hari").matcher(lower);
        if (days.find()) from = today.minusDays(Math.max(1, Math.min(366, Integer.parseInt(days.group(1)))) - 1);
        else if (lower.contains("bulan ini")) from = today.withDayOfMonth(1);
        else if (lower.contains("bulan lalu")) {
            from = today.minusMonths(1).withDayOfMonth(1);
            to = today.withDayOfMonth(1).minusDays(1);
        }
        JSONObject account = pro ? namedAccount(user, lower, "expense") : null;
        JSONObject report = Finance.report(user, from, to, account == null ? null : account.optString("id"));
        report.put("kind", "financial_report");
        if (report.optJSONObject("period") == null)
            report.put("period", new JSONObject().put("from", from.toString()).put("to", to.toString()));
        JSONObject summary = report.getJSONObject("summary");
        StringBuilder text = new StringBuilder("Ini **laporan keuangan** " + from + " sampai " + to);
        if (account != null) text.append(" untuk ").append(account.optString("name"));
        text.append(": ");
        if (pro) text.append("pemasukan **").append(money(Finance.amount(summary.opt("totalIncome")))).append("**, ");
        text.append("pengeluaran **").append(money(Finance.amount(summary.opt("totalExpense")))).append("**");
        if (pro) text.append(", selisih **").append(money(Finance.amount(summary.opt("netSavings")))).append("**");
        text.append(" dari ").append(summary.optInt("transactionCount")).append(" transaksi.");
        return new Reply(text.toString(), List.of(new JSONObject().put("tool", "financial_report")
                .put("status", "completed").put("report", report)));
    }

    /** The enabled personal rule with the longest phrase found in the message. */
    private static JSONObject rule(Store.User user, String lower) {
        JSONObject best = null;
        for (JSONObject rule : user.ledger.rules) {
            String phrase = rule.optString("phrase").trim().toLowerCase(Locale.ROOT);
            if (!rule.optBoolean("isEnabled") || phrase.isEmpty() || !words(lower, phrase)) continue;
            if (best == null || phrase.length() > best.optString("phrase").trim().length()) best = rule;
        }
        return best;
    }

    /** The account whose name the message holds (the longest such name). */
    private static JSONObject namedAccount(Store.User user, String lower, String type) {
        JSONObject best = null;
        for (JSONObject account : user.ledger.accounts) {
            String name = account.optString("name").trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty() || !words(lower, name) || usable(account, type) == null) continue;
            if (best == null || name.length() > best.optString("name").trim().length()) best = account;
        }
        return best;
    }

    /** No income goes to a credit-card account. */
    private static JSONObject usable(JSONObject account, String type) {
        return account == null || "income".equals(type) && "credit-card".equals(account.optString("type")) ? null : account;
    }

    private static JSONObject fits(JSONObject category, String type) {
        if (category == null || "transfer".equals(category.optString("name"))) return null;
        String own = category.optString("transactionType", "");
        return own.isEmpty() || "null".equals(own) || own.equals(type) ? category : null;
    }

    /** A built-in category the message's words point at, else a general one of the type. */
    private static JSONObject builtIn(Store.User user, String lower, String type) throws Exception {
        List<JSONObject> candidates = new ArrayList<>();
        for (JSONObject category : Finance.categories(user))
            if ((category.isNull("userId") || !category.has("userId")) && fits(category, type) != null) candidates.add(category);
        for (String[] keyword : KEYWORDS) {
            if (!Pattern.compile("\\b(" + keyword[0] + ")").matcher(lower).find()) continue;
            for (int i = 1; i < keyword.length; i++)
                for (JSONObject category : candidates) if (holds(category, keyword[i])) return category;
        }
        for (JSONObject category : candidates) if (holds(category, "lain") || holds(category, "other")) return category;
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static boolean holds(JSONObject category, String text) {
        return (category.optString("name") + " " + category.optString("label")).toLowerCase(Locale.ROOT).contains(text);
    }

    private static boolean words(String lower, String phrase) {
        return Pattern.compile("(?<![\\p{L}\\d])" + Pattern.quote(phrase) + "(?![\\p{L}\\d])").matcher(lower).find();
    }

    /** The message without its amount and the named account, e.g. "Jajan 50rb pakai BCA" gives "Jajan". */
    private static String description(String message, int start, int end, JSONObject account) {
        String text = message.substring(0, start) + " " + message.substring(end);
        if (account != null) text = text.replaceAll("(?iu)(\\b(pakai|menggunakan|memakai|via|dengan|dari|ke|lewat)\\s+)?"
                + Pattern.quote(account.optString("name").trim()) + "(?![\\p{L}\\d])", " ");
        text = text.replaceAll("\\s+", " ").replaceAll("^[\\s,.;:!-]+|[\\s,.;:!-]+$", "");
        if (text.length() > 100) text = text.substring(0, 100).trim();
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /** Rupiah as the app shows it: "Rp 1.500.000". */
    private static String money(BigDecimal value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        return (value.signum() < 0 ? "-Rp " : "Rp ") + new DecimalFormat("#,##0.##", symbols).format(value.abs());
    }
}
