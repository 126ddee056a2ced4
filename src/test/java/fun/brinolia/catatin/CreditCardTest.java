/*
 * Drives the credit-card job end to end through MainActivity's screens, then checks the card rules
 * by calling the stub backend directly through the activity's ApiClient. Each test signs in a
 * fresh user and raises it to Pro through `pro`, because card routes and screens are used only in
 * that mode. It then creates a bank account and a card, and reads back the card detail, the
 * account list and the bills. Money is compared with `assertMoney`, so integer and decimal JSON
 * values with different scales compare equal. Every test uses its own email, so tests never share
 * a user in `Store`.
 */
package fun.brinolia.catatin;

import static fun.brinolia.catatin.NativeUi.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Store;

/** J9 (credit cards) through MainActivity, then the card rules over the app's own ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {
    /**
     * Taken in the Jakarta zone, the same zone FinanceJobsTest uses, so the dates sent as "today",
     * "tomorrow" and the due dates fall on the day the backend counts as today.
     */
    static final LocalDate TODAY = LocalDate.now(ZoneId.of("Asia/Jakarta"));
    /**
     * The first seven characters of an ISO date are its year-month, which the bill's `period`
     * field takes.
     */
    static final String MONTH = TODAY.toString().substring(0, 7);

    /** J9: add a card, record a bill, pay part of it from a bank account, correct the remaining balance. */
    @Test
    public void cardJobThroughMainActivity() throws Exception {
        AppDriver app = pro("cards-job@test");
        app.menu("Rekening");
        app.click("Tambah rekening");
        app.fill("Nama rekening", "BCA").fill("Saldo awal (Rp)", "10000000").submit();
        app.click("Tambah kartu kredit");
        app.fill("Nama kartu", "Visa BCA").fill("Limit kredit (Rp)", "5000000")
                .fill("Saldo tersisa saat mulai mencatat (Rp)", "3000000").submit();
        app.waitFor("Saldo tersisa Rp 3.000.000");
        app.waitFor("Utang kartu Rp 2.000.000");
        app.click("Kelola kartu & riwayat");
        app.click("Catat tagihan bank");
        app.fill("Total pada lembar tagihan (Rp)", "2500000");
        // A bill of 2,500,000 is above the 2,000,000 debt, so the client refuses it and the form
        // stays open for the corrected amount.
        refused(app, "Tagihan tidak boleh melebihi total utang kartu.");
        app.fill("Total pada lembar tagihan (Rp)", "1500000").fill("Jatuh tempo", TODAY.plusDays(14).toString()).submit();
        app.waitFor("Rp 1.500.000 · Belum dibayar");
        app.click("Catat pembayaran");
        app.fill("Rekening sumber", "BCA").fill("Nominal pembayaran (Rp)", "2000000");
        // The payment of 2,000,000 is above the 1,500,000 still open on the bill, so it is refused
        // even though it does not exceed the debt.
        refused(app, "Pembayaran melebihi sisa tagihan atau utang kartu.");
        app.fill("Nominal pembayaran (Rp)", "500000").fill("Tanggal pembayaran", TODAY.plusDays(1).toString());
        // A payment dated tomorrow is refused. It is checked with an amount that passes, so only
        // the date rule can trigger the message.
        refused(app, "Tanggal pembayaran tidak boleh di masa depan atau lebih awal dari tanggal cetak tagihan.");
        app.fill("Tanggal pembayaran", TODAY.toString()).submit();
        app.waitFor("Rp 1.500.000 · Dibayar sebagian");
        app.waitFor("Dibayar Rp 500.000 · Sisa Rp 1.000.000");
        app.click("Edit saldo tersisa");
        app.fill("Saldo tersisa terbaru (Rp)", "6000000");
        // 6,000,000 is above the 5,000,000 limit, which a remaining balance may not exceed.
        refused(app, "Saldo tersisa tidak boleh melebihi limit kartu.");
        app.fill("Saldo tersisa terbaru (Rp)", "3600000").fill("Alasan koreksi (opsional)", "Sesuai aplikasi bank").submit();
        app.waitFor("Saldo Rp 3.500.000 → Rp 3.600.000");
        // With a remaining balance of 3,600,000 the debt is 5,000,000 − 3,600,000 = 1,400,000,
        // which is still at least the 1,000,000 open on the bill, so the correction is accepted.
        app.waitFor("Total utang Rp 1.400.000");
        app.click("Kembali ke rekening");
        app.waitFor("Saldo tersisa Rp 3.600.000");
        // The bank started at 10,000,000 and paid 500,000, leaving 9,500,000. The regex accepts
        // both "Rp 9.500.000" and "Rp9.500.000", because the screens differ on whether a space
        // follows "Rp".
        assertTrue(app.screen().toString(), app.screen().stream().anyMatch(text -> text.matches("Rp\\s?9\\.500\\.000")));
    }

    /** A payment lowers the source and the debt once per requestId; it is refused above the debt or in the future. */
    @Test
    public void paymentIsRecordedOncePerRequestId() throws Exception {
        AppDriver app = pro("cards-pay@test");
        String bank = bank(app, 1_000_000);
        String card = card(app, 5_000_000, 2_000_000);
        // The same object, with the same requestId, is posted twice below. The second post must
        // return the first payment's id rather than create another one.
        JSONObject payment = json("sourceAccountId", bank, "amount", 300000, "date", TODAY.toString(),
                "requestId", UUID.randomUUID().toString());
        String first = post(app, "/api/credit-cards/" + card + "/payments", payment).getJSONObject("data").getString("id");
        String again = post(app, "/api/credit-cards/" + card + "/payments", payment).getJSONObject("data").getString("id");
        assertEquals(first, again);
        JSONObject detail = detail(app, card);
        assertEquals(1, detail.getJSONArray("payments").length());
        // The payment names no bill, so it lowers only the card debt and stays unattached to any
        // bill.
        assertTrue(detail.getJSONArray("payments").getJSONObject(0).isNull("billId"));
        // Debt 2,000,000 − 300,000 = 1,700,000, and available credit 5,000,000 − 1,700,000 =
        // 3,300,000. The bank drops from 1,000,000 to 700,000, and the card account shows the debt
        // as a negative balance.
        assertMoney(1_700_000, detail.get("outstandingDebt"));
        assertMoney(3_300_000, detail.get("availableCredit"));
        assertMoney(700_000, account(app, bank).get("balance"));
        assertMoney(-1_700_000, account(app, card).get("balance"));
        // Neither the opening debt nor the payment is spending.
        assertEquals(0, app.activity.api.request("GET", "/api/transactions/", null).getJSONArray("data").length());
        // A new requestId is needed here, because reusing the first one would replay the recorded
        // payment instead of checking the amount. 1,800,000 is above the 1,700,000 debt.
        payment.put("requestId", UUID.randomUUID().toString()).put("amount", 1_800_000);
        refusedCall(app, "/api/credit-cards/" + card + "/payments", payment, "melebihi utang");
        payment.put("amount", 1000).put("date", TODAY.plusDays(1).toString());
        refusedCall(app, "/api/credit-cards/" + card + "/payments", payment, "masa depan");
    }

    /** A bill is unpaid, partial, paid or overdue; an open one is superseded only with replacePrevious. */
    @Test
    public void billStatusFollowsPaymentsAndDueDate() throws Exception {
        AppDriver app = pro("cards-bill@test");
        String bank = bank(app, 5_000_000);
        String card = card(app, 5_000_000, 2_000_000);
        String bills = "/api/credit-cards/" + card + "/bills";
        JSONObject bill = json("period", MONTH, "amount", 2_500_000, "statementDate",
                TODAY.toString(), "dueDate", TODAY.plusDays(10).toString(), "replacePrevious", false);
        // A bill of 2,500,000 is above the 2,000,000 debt.
        refusedCall(app, bills, bill, "melebihi total utang");
        String billId = post(app, bills, bill.put("amount", 1_000_000)).getJSONObject("data").getString("id");
        assertEquals("unpaid", current(app, card).getString("status"));
        // The first bill is still open and `replacePrevious` is false, so a second bill is
        // refused.
        refusedCall(app, bills, bill, "belum lunas");
        pay(app, card, bank, 400_000, billId);
        assertEquals("partial", current(app, card).getString("status"));
        assertMoney(600_000, current(app, card).get("remainingAmount"));
        // 700,000 is above the 600,000 left on the bill after 400,000 was paid, so it is refused
        // although the debt would allow it.
        refusedCall(app, "/api/credit-cards/" + card + "/payments", json("sourceAccountId", bank, "amount", 700_000,
                "date", TODAY.toString(), "requestId", UUID.randomUUID().toString(), "billId", billId), "sisa tagihan");
        pay(app, card, bank, 600_000, billId);
        assertEquals("paid", current(app, card).getString("status"));
        // After 1,000,000 was paid the debt is 1,000,000. This earlier-period bill of 500,000 was
        // due yesterday and becomes the current bill, which reads as overdue.
        String late = post(app, bills, json("period", TODAY.minusMonths(1).toString().substring(0, 7), "amount", 500_000,
                "statementDate", TODAY.minusDays(20).toString(), "dueDate", TODAY.minusDays(1).toString(),
                "replacePrevious", false)).getJSONObject("data").getString("id");
        assertEquals("overdue", current(app, card).getString("status"));
        // 800,000 fits within the 1,000,000 debt. With `replacePrevious` true it replaces the open
        // overdue bill, which history then marks superseded, while the fully paid bill keeps its
        // "paid" status.
        String next = post(app, bills, bill.put("amount", 800_000).put("replacePrevious", true)).getJSONObject("data").getString("id");
        assertEquals(next, current(app, card).getString("id"));
        JSONArray history = detail(app, card).getJSONArray("bills");
        assertEquals("superseded", find(history, late).getString("status"));
        assertEquals("paid", find(history, billId).getString("status"));
    }

    /** An adjustment sets debt = limit − remaining, refuses a stale debt or one below the open bill, and is deduplicated. */
    @Test
    public void adjustmentChecksTheDebtItWasBasedOn() throws Exception {
        AppDriver app = pro("cards-adjust@test");
        String card = card(app, 5_000_000, 2_000_000);
        JSONArray categories = app.activity.api.request("GET", "/api/categories/", null).getJSONArray("data");
        // Finds the first category whose type is expense. The loop stops as soon as `category`
        // holds a non-zero id.
        int category = 0;
        for (int i = 0; category == 0; i++)
            if ("expense".equals(categories.getJSONObject(i).optString("transactionType"))) category = categories.getJSONObject(i).getInt("id");
        // An expense charged to the card raises its debt from 2,000,000 to 2,250,000, so available
        // credit falls to 2,750,000.
        post(app, "/api/transactions/", json("description", "Belanja", "amount", 250_000, "type", "expense",
                "date", TODAY + "T00:00:00+07:00", "categoryId", category, "accountId", card));
        JSONObject loaded = detail(app, card);
        assertMoney(2_250_000, loaded.get("outstandingDebt"));
        assertMoney(2_750_000, loaded.get("availableCredit"));
        String adjustments = "/api/credit-cards/" + card + "/adjustments";
        // The adjustment states the debt it expects to replace. 2,000,000 no longer matches the
        // 2,250,000 now owed, so it is refused.
        JSONObject stale = json("remainingBalance", 3_000_000, "requestId", UUID.randomUUID().toString(),
                "expectedOutstandingDebt", 2_000_000);
        refusedCall(app, adjustments, stale, "Utang kartu sudah berubah");
        post(app, "/api/credit-cards/" + card + "/bills", json("period", MONTH, "amount",
                1_000_000, "statementDate", TODAY.toString(), "dueDate", TODAY.plusDays(10).toString(), "replacePrevious", false));
        // A remaining balance of 4,500,000 would make the debt 500,000, which is below the
        // 1,000,000 open on the bill, so it is refused.
        refusedCall(app, adjustments, json("remainingBalance", 4_500_000, "requestId", UUID.randomUUID().toString(),
                "expectedOutstandingDebt", 2_250_000), "sisa tagihan aktif");
        // A remaining balance of 3,000,000 sets the debt to 2,000,000 and the available credit to
        // 3,000,000. The previous remaining balance recorded is 5,000,000 − 2,250,000 = 2,750,000.
        JSONObject correction = json("remainingBalance", 3_000_000, "reason", "Sesuai bank",
                "requestId", UUID.randomUUID().toString(), "expectedOutstandingDebt", 2_250_000);
        String first = post(app, adjustments, correction).getJSONObject("data").getString("id");
        assertEquals(first, post(app, adjustments, correction).getJSONObject("data").getString("id"));
        JSONObject after = detail(app, card);
        assertEquals(1, after.getJSONArray("adjustments").length());
        assertMoney(2_750_000, after.getJSONArray("adjustments").getJSONObject(0).get("previousRemainingBalance"));
        assertMoney(2_000_000, after.get("outstandingDebt"));
        assertMoney(3_000_000, after.get("availableCredit"));
        assertMoney(-2_000_000, account(app, card).get("balance"));
    }

    /**
     * Switches the signed-in user to Pro in `Store` under its lock, then refreshes the app's
     * access and lands on the dashboard. `settle` lets the UI finish before the test acts.
     */
    private static AppDriver pro(String email) throws Exception {
        AppDriver app = AppDriver.signIn(email);
        synchronized (Store.LOCK) {
            Store.userByEmail(email).mode = "pro";
        }
        app.activity.refreshAccess(() -> app.activity.navigate("dashboard"));
        app.settle();
        return app;
    }

    /** Presses Simpan, expects the client's refusal, and closes it, leaving the form open. */
    private static void refused(AppDriver app, String message) {
        app.submit();
        app.waitFor(message);
        app.click("Tutup");
    }

    /**
     * The `fail` call throws AssertionError, which this catch does not take, so an accepted
     * request fails the test. Only a 4xx response with the expected text passes.
     */
    private static void refusedCall(AppDriver app, String path, JSONObject body, String message) throws Exception {
        try {
            post(app, path, body);
            fail("accepted " + body);
        } catch (ApiClient.ApiException error) {
            assertTrue(error.status + " " + error.getMessage(), error.status >= 400 && error.status < 500);
            assertTrue(error.getMessage(), error.getMessage().contains(message));
        }
    }

    private static JSONObject post(AppDriver app, String path, JSONObject body) throws Exception {
        return app.activity.api.request("POST", path, body);
    }

    private static String bank(AppDriver app, long balance) throws Exception {
        // Reads the new account's id from the response's data object, as `NativeUi.data` returns
        // it.
        return NativeUi.data(post(app, "/api/financial-accounts/", json("name", "Bank", "type", "bank", "initialBalance",
                balance, "currency", "IDR"))).getString("id");
    }

    private static String card(AppDriver app, long limit, long debt) throws Exception {
        return post(app, "/api/credit-cards/", json("name", "Kartu", "creditLimit", limit, "openingDebt", debt))
                .getJSONObject("data").getString("id");
    }

    private static void pay(AppDriver app, String card, String bank, long amount, String billId) throws Exception {
        post(app, "/api/credit-cards/" + card + "/payments", json("sourceAccountId", bank, "amount", amount,
                "date", TODAY.toString(), "requestId", UUID.randomUUID().toString(), "billId", billId));
    }

    private static JSONObject detail(AppDriver app, String card) throws Exception {
        return app.activity.api.request("GET", "/api/credit-cards/" + card, null).getJSONObject("data");
    }

    private static JSONObject current(AppDriver app, String card) throws Exception {
        return detail(app, card).getJSONObject("currentBill");
    }

    private static JSONObject account(AppDriver app, String id) throws Exception {
        return find(app.activity.api.request("GET", "/api/financial-accounts/", null).getJSONArray("data"), id);
    }

    private static JSONObject find(JSONArray items, String id) throws Exception {
        // Compares ids as strings, because ids come back as strings and an `optString` on a
        // missing id gives a value that never matches.
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString("id").equals(id)) return items.getJSONObject(i);
        throw new AssertionError("no " + id + " in " + items);
    }

    private static void assertMoney(long expected, Object value) {
        // `compareTo` ignores scale, so 1700000, 1700000.0 and 1.7E6 all equal 1,700,000. It takes
        // the value's string form, so any numeric JSON type can be compared.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(value))));
    }
}
