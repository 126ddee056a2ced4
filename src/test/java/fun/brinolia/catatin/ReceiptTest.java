/*
 * Drives the receipt feature end to end. One test walks the signed-in app from the chat's photo
 * button through the review form to the recorded transaction. The other two call the receipt API
 * directly through the activity's client. The preview helper posts raw receipt text with a fresh
 * requestId and unwraps the response's data, so draftReaderRules and confirmRecordsOnce can check
 * the parsed draft and the confirm rules without the picker or the form.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Ledger;
import stub.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {
    /** J14: chat → image button → picked photo → review form with its checks → Simpan records it. */
    @Test
    public void scannedReceiptIsReviewedAndRecorded() throws Exception {
        AppDriver app = AppDriver.signIn("struk@test");
        app.menu("Asisten");
        // The host's document picker returns the photo, served through the content resolver.
        app.pickDocument("Catat dari foto struk", getClass().getResourceAsStream("/receipt.png").readAllBytes());
        app.waitFor("Periksa struk");
        // Every field read from the photo must appear on the review screen: the store name, each
        // item with its line total and quantity breakdown, the tax, the grand total as a plain
        // number, and the date; the failure message lists the whole screen so a miss shows what
        // was there instead.
        for (String shown : new String[] {"TOKO MAJU JAYA", "Kopi Susu · Rp 36.000", "2 × Rp 18.000",
                "Roti Bakar · Rp 25.000", "Pajak Rp 6.100", "67100", "2025-02-14"})
            assertTrue(shown + " in " + app.screen(), app.shows(shown));
        // Tomorrow, counted in the FinanceValues.JAKARTA zone rather than the test machine's, must
        // be refused as a future date; each error dialog is closed before the next attempt.
        app.fill("Tanggal transaksi", LocalDate.now(FinanceValues.JAKARTA).plusDays(1).toString()).submit();
        app.waitFor("Tanggal struk tidak boleh di masa depan.");
        app.click("Tutup");
        // Once the date is valid the test expects the category to be the next check, so errors
        // come one at a time, date first.
        app.fill("Tanggal transaksi", "2025-02-14").submit();
        app.waitFor("Pilih kategori transaksi yang tersedia.");
        app.click("Tutup");
        app.fill("Kategori", "Makanan & Minuman · Pengeluaran").submit();
        assertEquals("Transaksi dari struk berhasil dicatat.", app.lastToast());
        app.waitFor("Pemasukan dan pengeluaran yang telah dicatat");
        // The list must show the store with the grand total in rupiah format: 2 × 18,000 = 36,000,
        // plus 25,000, plus 6,100 tax gives 67,100.
        assertTrue(app.shows("TOKO MAJU JAYA") && app.shows("Pengeluaran Rp67.100"));
    }

    /** The draft reader: a TOTAL line over the largest amount, else the largest; unreadable fields; item sums. */
    @Test
    public void draftReaderRules() throws Exception {
        AppDriver app = AppDriver.signIn("struk-aturan@test");
        // The TOTAL line wins even though the item line of 300,000 is larger, DISKON 50,000
        // becomes the discount, and the day-first date comes back in year-month-day order with no
        // warnings.
        JSONObject byLine = preview(app, "SEPATU KITA\n05-03-2024\nSepatu 300.000\nDISKON 50.000\nTOTAL 250.000");
        assertEquals(250000, byLine.getLong("amount"));
        assertEquals(50000, byLine.getLong("discount"));
        assertEquals("2024-03-05", byLine.getString("date"));
        assertEquals(0, byLine.getJSONArray("warnings").length());
        // With no TOTAL line the largest amount is taken: SUBTOTAL 11,500 beats 10,000 and 1,500,
        // and only the two item lines count as items.
        JSONObject largest = preview(app, "KIOS\n2024-03-01\nPulsa 10.000\nAdmin 1.500\nSUBTOTAL 11.500");
        assertEquals(11500, largest.getLong("amount"));
        assertEquals(2, largest.getJSONArray("items").length());
        // An impossible calendar day gives a null date and exactly one warning, DATE_UNREADABLE.
        JSONObject badDate = preview(app, "TOKO BUKU\nTgl 31/02/2024\nBuku 15.000\nTOTAL 15.000");
        assertTrue(badDate.isNull("date"));
        assertEquals("[\"DATE_UNREADABLE\"]", badDate.getJSONArray("warnings").toString());
        // Items 3,000 + 12,000 = 15,000 differ from TOTAL 20,000, so TOTAL_MISMATCH is the only
        // warning.
        JSONObject mismatch = preview(app, "TOKO\n02/01/2024\nPensil 3.000\nBuku 12.000\nTOTAL 20.000");
        assertEquals("[\"TOTAL_MISMATCH\"]", mismatch.getJSONArray("warnings").toString());
        // Text with neither an amount nor a date gives both as null and both warnings, the amount
        // warning first.
        JSONObject unreadable = preview(app, "TERIMA KASIH\nSelamat datang kembali");
        assertTrue(unreadable.isNull("amount") && unreadable.isNull("date"));
        assertEquals("[\"AMOUNT_UNREADABLE\",\"DATE_UNREADABLE\"]", unreadable.getJSONArray("warnings").toString());
    }

    /** Confirm records once per requestId and consumes the draft; a used or expired draft is refused. */
    @Test
    public void confirmRecordsOnce() throws Exception {
        AppDriver app = AppDriver.signIn("struk-sekali@test");
        JSONObject draft = preview(app, "TOKO\n2024-01-02\nBuku 12.000\nTOTAL 12.000");
        String path = "/api/receipts/" + draft.getString("id") + "/confirm";
        JSONObject body = NativeUi.json("requestId", UUID.randomUUID().toString(), "description", "Buku", "amount", 12000,
                "date", "2024-01-02T00:00:00+07:00", "type", "expense", "categoryId", 3, "accountId", JSONObject.NULL);
        // The same body sent twice, with the same requestId, must return the same transaction id,
        // so a retried confirm does not record a second time.
        String recorded = app.activity.api.request("POST", path, body).getJSONObject("data").getString("id");
        assertEquals(recorded, app.activity.api.request("POST", path, body).getJSONObject("data").getString("id"));
        // A new requestId on the already confirmed draft is refused with 409, because the first
        // confirm used the draft up.
        body.put("requestId", UUID.randomUUID().toString());
        assertEquals(409, assertThrows(ApiClient.ApiException.class, () -> app.activity.api.request("POST", path, body)).status);
        // A second draft, with its expiresAt moved one second into the past under Store.LOCK, must
        // be refused with 410.
        String stale = preview(app, "TOKO\n2024-01-02\nBuku 12.000").getString("id");
        synchronized (Store.LOCK) {
            Ledger.find(Store.userByEmail("struk-sekali@test").ledger.receiptDrafts, stale)
                    .put("expiresAt", Instant.now().minusSeconds(1).toString());
        }
        assertEquals(410, assertThrows(ApiClient.ApiException.class,
                () -> app.activity.api.request("POST", "/api/receipts/" + stale + "/confirm", body)).status);
        // Only the first confirm recorded anything: the repeat, the 409 and the 410 added no
        // transaction.
        synchronized (Store.LOCK) {
            assertEquals(1, Store.userByEmail("struk-sekali@test").ledger.transactions.size());
        }
    }

    /**
     * Posts text with a fresh requestId, so each call makes a new draft, and returns the draft's
     * data object.
     */
    private static JSONObject preview(AppDriver app, String text) throws Exception {
        return NativeUi.data(app.activity.api.request("POST", "/api/receipts/preview",
                NativeUi.json("requestId", UUID.randomUUID().toString(), "text", text)));
    }
}
