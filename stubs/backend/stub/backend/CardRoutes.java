/*
 * Part of the backend stand-in (see StubServer): credit cards, their bills, payments and adjustments.
 * A card's debt is always minus its credit-card account's balance, so spending on that account raises it.
 */
package stub.backend;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CardRoutes {
    static final ZoneId WIB = ZoneId.of("Asia/Jakarta");
    static final BigDecimal MAX = new BigDecimal("9999999999.99");

    private CardRoutes() {}

    static void register() {
        StubServer.route("GET", "/api/credit-cards", call -> {
            Store.User user = call.active();
            JSONArray data = new JSONArray();
            for (JSONObject card : user.ledger.cards) data.put(view(user, card, false));
            return new JSONObject().put("data", data);
        });
        StubServer.route("GET", "/api/credit-cards/([^/]+)", call -> {
            Store.User user = call.active();
            return new JSONObject().put("data", view(user, card(user, call.param(1)), true));
        });
        StubServer.route("POST", "/api/credit-cards", CardRoutes::create);
        StubServer.route("POST", "/api/credit-cards/([^/]+)/bills", CardRoutes::bill);
        StubServer.route("POST", "/api/credit-cards/([^/]+)/payments", CardRoutes::payment);
        StubServer.route("POST", "/api/credit-cards/([^/]+)/adjustments", CardRoutes::adjust);
    }

    private static Object create(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject body = call.body();
        String name = body.optString("name").trim();
        if (name.isEmpty() || name.length() > 100) throw new Fail(400, "Nama kartu wajib diisi (maksimal 100 karakter).");
        BigDecimal limit = money(body, "creditLimit", false, "Limit kredit");
        BigDecimal opening = money(body, "openingDebt", true, "Utang awal");
        if (opening.compareTo(limit) > 0) throw new Fail(400, "Utang awal tidak boleh melebihi limit kartu.");
        String id = String.valueOf(Store.nextId());
        JSONObject card = new JSONObject().put("id", id).put("name", name).put("creditLimit", limit)
                .put("statementDay", day(body, "statementDay")).put("dueDay", day(body, "dueDay"))
                .put("bills", new JSONArray()).put("payments", new JSONArray()).put("adjustments", new JSONArray())
                .put("createdAt", Instant.now().toString());
        // The opening debt only sets the card account's balance: no expense transaction.
        user.ledger.accounts.add(new JSONObject().put("id", id).put("name", name).put("type", "credit-card")
                .put("balance", opening.negate()).put("currency", "IDR").put("isDefault", false)
                .put("createdAt", Instant.now().toString()));
        user.ledger.cards.add(card);
        return new JSONObject().put("data", view(user, card, false));
    }

    private static Object bill(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject card = card(user, call.param(1));
        JSONObject body = call.body();
        String period = body.optString("period");
        try {
            YearMonth.parse(period);
        } catch (RuntimeException error) {
            throw new Fail(400, "Gunakan periode YYYY-MM.");
        }
        BigDecimal amount = money(body, "amount", false, "Total tagihan");
        if (amount.compareTo(debt(user, card)) > 0) throw new Fail(400, "Tagihan tidak boleh melebihi total utang kartu.");
        LocalDate statementDate = date(body, "statementDate", "Tanggal cetak");
        LocalDate dueDate = date(body, "dueDate", "Jatuh tempo");
        if (dueDate.isBefore(statementDate)) throw new Fail(400, "Jatuh tempo harus sama atau setelah tanggal cetak.");
        JSONObject current = current(card);
        if (current != null && remaining(current).signum() > 0) {
            if (!body.optBoolean("replacePrevious"))
                throw new Fail(409, "Tagihan sebelumnya belum lunas. Konfirmasi bahwa total tagihan baru sudah mencakup sisanya.");
            current.put("superseded", true);
        }
        JSONObject bill = new JSONObject().put("id", String.valueOf(Store.nextId())).put("period", period)
                .put("amount", amount).put("statementDate", statementDate.toString()).put("dueDate", dueDate.toString())
                .put("paidAmount", BigDecimal.ZERO).put("superseded", false).put("createdAt", Instant.now().toString());
        card.getJSONArray("bills").put(bill);
        return new JSONObject().put("data", billView(bill));
    }

    private static Object payment(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject card = card(user, call.param(1));
        JSONObject body = call.body();
        String requestId = call.requestId();
        JSONObject first = byRequest(card.getJSONArray("payments"), requestId);
        if (first != null) return new JSONObject().put("data", paymentView(first));
        JSONObject source = Ledger.find(user.ledger.accounts, body.optString("sourceAccountId"));
        if (source == null || !"IDR".equals(source.optString("currency"))
                || !List.of("bank", "cash", "e-wallet", "other").contains(source.optString("type")))
            throw new Fail(400, "Pilih rekening sumber pembayaran (bank, tunai, dompet digital, atau lainnya dalam rupiah).");
        BigDecimal amount = money(body, "amount", false, "Nominal pembayaran");
        LocalDate date = date(body, "date", "Tanggal pembayaran");
        if (date.isAfter(LocalDate.now(WIB))) throw new Fail(400, "Tanggal pembayaran tidak boleh di masa depan.");
        BigDecimal debt = debt(user, card);
        if (amount.compareTo(debt) > 0) throw new Fail(400, "Pembayaran melebihi utang kartu.");
        JSONObject bill = null;
        if (!body.isNull("billId")) {
            bill = find(card.getJSONArray("bills"), body.optString("billId"));
            if (bill == null || bill.optBoolean("superseded")) throw new Fail(400, "Tagihan tidak ditemukan atau sudah digantikan.");
            if (amount.compareTo(remaining(bill)) > 0) throw new Fail(400, "Pembayaran melebihi sisa tagihan.");
            if (date.isBefore(LocalDate.parse(bill.getString("statementDate"))))
                throw new Fail(400, "Tanggal pembayaran tidak boleh lebih awal dari tanggal cetak tagihan.");
            bill.put("paidAmount", Finance.amount(bill.opt("paidAmount")).add(amount));
        }
        // Money moves from the source to the card: no expense or income is recorded.
        source.put("balance", Finance.amount(source.opt("balance")).subtract(amount));
        setDebt(user, card, debt.subtract(amount));
        JSONObject payment = new JSONObject().put("id", String.valueOf(Store.nextId())).put("requestId", requestId)
                .put("date", date.toString()).put("amount", amount).put("sourceAccountId", source.optString("id"))
                .put("sourceAccountName", source.optString("name")).put("billId", bill == null ? JSONObject.NULL : bill.optString("id"))
                .put("createdAt", Instant.now().toString());
        card.getJSONArray("payments").put(payment);
        return new JSONObject().put("data", paymentView(payment));
    }

    private static Object adjust(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject card = card(user, call.param(1));
        JSONObject body = call.body();
        String requestId = call.requestId();
        JSONObject first = byRequest(card.getJSONArray("adjustments"), requestId);
        if (first != null) return new JSONObject().put("data", adjustmentView(first));
        BigDecimal limit = Finance.amount(card.opt("creditLimit"));
        BigDecimal remainingBalance = money(body, "remainingBalance", true, "Saldo tersisa");
        if (remainingBalance.compareTo(limit) > 0) throw new Fail(400, "Saldo tersisa tidak boleh melebihi limit kartu.");
        String reason = body.isNull("reason") ? "" : body.optString("reason").trim();
        if (reason.length() > 200) throw new Fail(400, "Alasan maksimal 200 karakter.");
        BigDecimal debt = debt(user, card);
        BigDecimal expected;
        try {
            expected = new BigDecimal(String.valueOf(body.get("expectedOutstandingDebt")));
        } catch (Exception error) {
            throw new Fail(400, "Utang kartu yang diharapkan wajib dikirim.");
        }
        if (expected.compareTo(debt) != 0)
            throw new Fail(409, "Utang kartu sudah berubah sejak halaman dimuat. Muat ulang lalu coba lagi.");
        BigDecimal newDebt = limit.subtract(remainingBalance);
        JSONObject current = current(card);
        if (current != null && newDebt.compareTo(remaining(current)) < 0)
            throw new Fail(409, "Utang setelah koreksi harus mencakup sisa tagihan aktif. Catat pembayaran terlebih dahulu jika sudah membayar.");
        JSONObject adjustment = new JSONObject().put("id", String.valueOf(Store.nextId())).put("requestId", requestId)
                .put("previousRemainingBalance", limit.subtract(debt)).put("remainingBalance", remainingBalance)
                .put("previousOutstandingDebt", debt).put("outstandingDebt", newDebt)
                .put("reason", reason.isEmpty() ? JSONObject.NULL : reason).put("createdAt", Instant.now().toString());
        setDebt(user, card, newDebt);
        card.getJSONArray("adjustments").put(adjustment);
        return new JSONObject().put("data", adjustmentView(adjustment));
    }

    /** A card as the client reads it; the detail adds its bills, payments and adjustments, newest first. */
    static JSONObject view(Store.User user, JSONObject card, boolean detail) throws Exception {
        BigDecimal debt = debt(user, card);
        JSONObject current = current(card);
        JSONObject result = new JSONObject().put("id", card.optString("id")).put("name", card.optString("name"))
                .put("creditLimit", Finance.amount(card.opt("creditLimit"))).put("outstandingDebt", debt)
                .put("availableCredit", Finance.amount(card.opt("creditLimit")).subtract(debt))
                .put("statementDay", card.opt("statementDay")).put("dueDay", card.opt("dueDay"))
                .put("currentBill", current == null ? JSONObject.NULL : billView(current));
        if (!detail) return result;
        JSONArray bills = new JSONArray(), payments = new JSONArray(), adjustments = new JSONArray();
        JSONArray items = card.getJSONArray("bills");
        for (int i = items.length() - 1; i >= 0; i--) bills.put(billView(items.getJSONObject(i)));
        items = card.getJSONArray("payments");
        for (int i = items.length() - 1; i >= 0; i--) payments.put(paymentView(items.getJSONObject(i)));
        items = card.getJSONArray("adjustments");
        for (int i = items.length() - 1; i >= 0; i--) adjustments.put(adjustmentView(items.getJSONObject(i)));
        return result.put("bills", bills).put("payments", payments).put("adjustments", adjustments);
    }

    static JSONObject billView(JSONObject bill) throws Exception {
        BigDecimal paid = Finance.amount(bill.opt("paidAmount"));
        BigDecimal remaining = remaining(bill);
        String status;
        if (bill.optBoolean("superseded")) status = "superseded";
        else if (remaining.signum() <= 0) status = "paid";
        else if (LocalDate.parse(bill.getString("dueDate")).isBefore(LocalDate.now(WIB))) status = "overdue";
        else status = paid.signum() > 0 ? "partial" : "unpaid";
        return new JSONObject().put("id", bill.optString("id")).put("period", bill.optString("period"))
                .put("amount", Finance.amount(bill.opt("amount"))).put("statementDate", bill.optString("statementDate"))
                .put("dueDate", bill.optString("dueDate")).put("paidAmount", paid).put("remainingAmount", remaining)
                .put("status", status);
    }

    static JSONObject paymentView(JSONObject payment) throws Exception {
        return new JSONObject().put("id", payment.optString("id")).put("date", payment.optString("date"))
                .put("amount", Finance.amount(payment.opt("amount"))).put("sourceAccountName", payment.optString("sourceAccountName"))
                .put("billId", payment.opt("billId"));
    }

    static JSONObject adjustmentView(JSONObject adjustment) throws Exception {
        JSONObject result = new JSONObject();
        for (String key : new String[] {"id", "previousRemainingBalance", "remainingBalance", "previousOutstandingDebt",
                "outstandingDebt", "reason", "createdAt"}) result.put(key, adjustment.opt(key));
        return result;
    }

    static JSONObject card(Store.User user, String id) throws Fail {
        return Ledger.find(user.ledger.cards, id, "Kartu kredit tidak ditemukan.");
    }

    /** The card's outstanding debt: minus its account's balance. */
    static BigDecimal debt(Store.User user, JSONObject card) {
        JSONObject account = Ledger.find(user.ledger.accounts, card.optString("id"));
        return account == null ? BigDecimal.ZERO : Finance.amount(account.opt("balance")).negate();
    }

    static void setDebt(Store.User user, JSONObject card, BigDecimal debt) throws Exception {
        Ledger.find(user.ledger.accounts, card.optString("id")).put("balance", debt.negate());
    }

    /** The latest bill that is not superseded, or null. */
    static JSONObject current(JSONObject card) {
        JSONArray bills = card.optJSONArray("bills");
        for (int i = bills.length() - 1; i >= 0; i--)
            if (!bills.optJSONObject(i).optBoolean("superseded")) return bills.optJSONObject(i);
        return null;
    }

    static BigDecimal remaining(JSONObject bill) {
        return Finance.amount(bill.opt("amount")).subtract(Finance.amount(bill.opt("paidAmount")));
    }

    static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("id").equals(id)) return items.optJSONObject(i);
        return null;
    }

    static JSONObject byRequest(JSONArray items, String requestId) {
        for (int i = 0; i < items.length(); i++)
            if (items.optJSONObject(i).optString("requestId").equals(requestId)) return items.optJSONObject(i);
        return null;
    }

    static BigDecimal money(JSONObject body, String key, boolean zero, String label) throws Fail {
        BigDecimal value;
        try {
            value = new BigDecimal(String.valueOf(body.get(key)));
        } catch (Exception error) {
            throw new Fail(400, label + " harus berupa angka.");
        }
        if (value.signum() < 0 || (!zero && value.signum() == 0)) throw new Fail(400, label + (zero ? " tidak boleh negatif." : " harus lebih dari 0."));
        if (value.compareTo(MAX) > 0 || value.stripTrailingZeros().scale() > 2) throw new Fail(400, label + " di luar batas atau lebih dari 2 desimal.");
        return value;
    }

    static LocalDate date(JSONObject body, String key, String label) throws Fail {
        try {
            return LocalDate.parse(body.optString(key));
        } catch (RuntimeException error) {
            throw new Fail(400, label + " harus berformat YYYY-MM-DD.");
        }
    }

    static Object day(JSONObject body, String key) throws Fail {
        if (body.isNull(key)) return JSONObject.NULL;
        Object value = body.opt(key);
        if (!(value instanceof Integer day) || day < 1 || day > 31) throw new Fail(400, "Tanggal bulanan harus 1–31.");
        return day;
    }
}
