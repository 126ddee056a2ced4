/*
 * Tests the chat assistant at two levels: one UI journey through AppDriver, and direct calls to
 * the chat stream and history endpoints through the activity's ApiClient. The results are checked
 * against the user's ledger in Store, read under Store.LOCK. stream() collects every event of one
 * streamed answer and text() joins its text-delta pieces. history() and sequences() read pages of
 * turns by their sequence numbers. Request ids are random UUIDs, except where a test reuses one to
 * check replay.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** J12: the assistant records, reports, clears, continues a pending request once and pages older turns. */
    @Test
    public void assistantRecordsReportsClearsContinuesAndPages() throws Exception {
        AppDriver app = AppDriver.signIn("chat-job@test");
        app.menu("Asisten");
        app.waitFor("Ada yang ingin kamu catat?");
        // Clicking the suggestion puts its text in the composer, and Kirim sends it.
        app.click("Jajan 50rb");
        app.click("Kirim");
        app.waitFor("Tercatat pengeluaran Rp 50.000 untuk Jajan (kategori Makanan & Minuman). Lihat di Aktivitas.");
        app.menu("Dasbor");
        app.waitFor("Rp 50.000");
        List<String> dashboard = app.screen();
        // The dashboard amount is the text right after the Pengeluaran label in screen order.
        assertEquals("Rp 50.000", dashboard.get(dashboard.indexOf("Pengeluaran") + 1));

        app.menu("Asisten");
        // The composer text is set directly, without key events.
        type(app, "Laporan pengeluaran 7 hari terakhir");
        app.click("Kirim");
        app.waitFor("Laporan keuangan");
        assertTrue(app.shows("Pengeluaran: Rp 50.000"));
        app.click("Lihat laporan & ekspor");
        app.waitFor("Laporan dari chat");
        app.click("Kembali ke Asisten");
        app.click("Bersihkan");
        app.click("Lanjutkan");
        app.waitFor("Ada yang ingin kamu catat?");

        // Another device adds turns; this one died right after saving its request, before any answer came.
        String requestId = UUID.randomUUID().toString();
        stream(app, UUID.randomUUID().toString(), "Bensin 20rb");
        stream(app, requestId, "Parkir 5rb");
        // Thirty later turns push "Bensin 20rb" back, so it is not on the first page the assistant
        // shows.
        for (int i = 0; i < 30; i++) stream(app, UUID.randomUUID().toString(), "Halo");
        // Saves the pending request as the app does before an answer arrives, tied to this user
        // id, so the restarted activity offers to continue it.
        new SessionVault(app.activity, "native_pending_chat").save(new JSONObject().put("requestId", requestId)
                .put("message", "Parkir 5rb").put("locale", "id").put("userId", app.activity.user.optString("id")).toString());
        app = app.restart();
        app.menu("Asisten");
        app.waitFor("Lanjutkan permintaan");
        app.click("Lanjutkan permintaan");
        app.waitFor("Tercatat pengeluaran Rp 5.000 untuk Parkir (kategori Transportasi). Lihat di Aktivitas.");
        // Once continued, the pending prompt is gone.
        assertFalse(app.shows("Lanjutkan permintaan"));
        // Exactly one Parkir row exists, so the continued request was not recorded a second time.
        assertEquals(1, count("chat-job@test", "Parkir"));
        assertFalse(app.shows("Bensin 20rb"));
        // Loading older turns reveals the first message.
        app.click("Lihat percakapan sebelumnya");
        app.waitFor("Bensin 20rb");
    }

    /** A resent requestId replays its stored turn and records nothing more; without canWrite the stream is refused. */
    @Test
    public void resentRequestReplaysAndWritesNeedCanWrite() throws Exception {
        AppDriver app = AppDriver.signIn("chat-replay@test");
        String requestId = UUID.randomUUID().toString();
        // The second send with the same requestId must return the identical event list, starting
        // with "start", and add no second row.
        List<JSONObject> first = stream(app, requestId, "Makan siang 25.000");
        List<JSONObject> again = stream(app, requestId, "Makan siang 25.000");
        assertEquals("start", first.get(0).getString("type"));
        assertEquals(first.toString(), again.toString());
        assertTrue(first.size() > 3);
        assertEquals(1, count("chat-replay@test", "Makan siang"));
        synchronized (Store.LOCK) {
            // A trial that ended 60 seconds ago leaves the user unable to write, so the next
            // stream is refused with 403.
            Store.userByEmail("chat-replay@test").trialEnds = Instant.now().minusSeconds(60);
        }
        try {
            stream(app, UUID.randomUUID().toString(), "Kopi 20rb");
            fail("stream allowed without canWrite");
        } catch (ApiClient.ApiException refused) {
            assertEquals(403, refused.status);
        }
        // History holds one turn: the replay added none and the refused stream stored none.
        assertEquals(1, history(app, "").getJSONArray("data").length());
    }

    /** before is exclusive, the cursor pages older turns, and a clear hides every turn through its boundary. */
    @Test
    public void clearBoundaryAndCursor() throws Exception {
        AppDriver app = AppDriver.signIn("chat-cursor@test");
        // Three turns get sequences 1, 2 and 3.
        for (int i = 0; i < 3; i++) stream(app, UUID.randomUUID().toString(), "Halo");
        JSONObject newest = history(app, "?limit=2");
        // Pages are newest first. nextCursor is the oldest sequence returned, 2, and feeds the
        // next request as before=2.
        assertEquals(List.of(3L, 2L), sequences(newest));
        assertEquals("2", newest.getString("nextCursor"));
        // before is exclusive: before=2 gives only 1, and the null cursor marks the last page.
        JSONObject older = history(app, "?limit=2&before=2");
        assertEquals(List.of(1L), sequences(older));
        assertTrue(older.isNull("nextCursor"));
        assertEquals(List.of(2L), sequences(history(app, "?limit=1&before=3")));
        try {
            // Clearing without confirmed true is refused with 400.
            app.activity.api.request("DELETE", "/api/chat/history", new JSONObject().put("confirmed", false));
            fail("clear without confirmation");
        } catch (ApiClient.ApiException refused) {
            assertEquals(400, refused.status);
        }
        JSONObject cleared = app.activity.api.request("DELETE", "/api/chat/history", new JSONObject().put("confirmed", true));
        // The clear reports the latest sequence, 3, as its boundary.
        assertEquals(3, NativeUi.data(cleared).getLong("throughSequence"));
        stream(app, UUID.randomUUID().toString(), "Halo");
        JSONObject after = history(app, "?limit=30");
        // Numbering continues at 4 after the clear. History reports the boundary and hides every
        // turn up to 3, even when paged with before=4.
        assertEquals(List.of(4L), sequences(after));
        assertEquals(3, after.getLong("clearedThroughSequence"));
        assertTrue(after.isNull("nextCursor"));
        assertEquals(List.of(), sequences(history(app, "?limit=30&before=4")));
    }

    /** The stand-in reads amounts, personal rules, Pro income and accounts, and report periods. */
    @Test
    public void standInReadsAmountsRulesAccountsAndReports() throws Exception {
        String email = "chat-model@test";
        AppDriver app = AppDriver.signIn(email);
        synchronized (Store.LOCK) {
            // The personal rule maps the phrase "arisan" to category 3 with no account.
            Store.userByEmail(email).ledger.rules.add(new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("phrase", "arisan").put("categoryId", 3).put("accountId", JSONObject.NULL).put("isEnabled", true));
        }
        stream(app, UUID.randomUUID().toString(), "Bayar listrik 1,5jt");
        stream(app, UUID.randomUUID().toString(), "Arisan 50k");
        String none = text(stream(app, UUID.randomUUID().toString(), "Halo apa kabar"));
        // A message without an amount records nothing and gets a reply asking for one.
        assertTrue(none, none.startsWith("Aku belum menemukan nominal"));
        synchronized (Store.LOCK) {
            Store.User user = Store.userByEmail(email);
            assertEquals(2, user.ledger.transactions.size());
            assertRow(user.ledger.transactions.get(0), "Bayar listrik", 1_500_000, "expense", 4);
            assertRow(user.ledger.transactions.get(1), "Arisan", 50_000, "expense", 3);
            // Switching to pro mode and adding two accounts lets the income message name an
            // account: the bank account starts at 100,000.
            user.mode = "pro";
            user.ledger.accounts.add(new JSONObject().put("id", "kas").put("name", "Kas").put("type", "cash")
                    .put("balance", 0).put("currency", "IDR").put("isDefault", true));
            user.ledger.accounts.add(new JSONObject().put("id", "bca").put("name", "BCA").put("type", "bank")
                    .put("balance", 100_000).put("currency", "IDR").put("isDefault", false));
        }
        // Income of 5,000,000 to the named account raises its balance to 5,000,000 + 100,000 =
        // 5,100,000. The reply says so with markdown bold and a link to the activity page.
        String income = text(stream(app, UUID.randomUUID().toString(), "Terima gaji 5jt ke BCA"));
        assertEquals("Tercatat pemasukan **Rp 5.000.000** untuk **Terima gaji** (kategori Gaji) ke BCA. "
                + "Saldo BCA kini Rp 5.100.000. Lihat di [Aktivitas](/transactions).", income);
        List<JSONObject> report = stream(app, UUID.randomUUID().toString(), "Buatkan laporan bulan ini");
        // The last event of a report answer carries the structured output.
        JSONObject output = report.get(report.size() - 1).getJSONObject("output");
        assertEquals("financial_report", output.getString("kind"));
        // "Bulan ini" starts on the first day of the current month in the Asia/Jakarta zone, and
        // the period's income includes the 5,000,000 above.
        assertEquals(LocalDate.now(java.time.ZoneId.of("Asia/Jakarta")).withDayOfMonth(1).toString(),
                output.getJSONObject("period").getString("from"));
        assertEquals(5_000_000, output.getJSONObject("summary").getLong("totalIncome"));
    }

    /**
     * Opt getters make a missing field compare as an empty string or 0, so the assertion fails
     * instead of throwing.
     */
    private static void assertRow(JSONObject row, String description, long amount, String type, int categoryId) {
        assertEquals(description, row.optString("description"));
        assertEquals(amount, row.optLong("amount"));
        assertEquals(type, row.optString("type"));
        assertEquals(categoryId, row.optInt("categoryId"));
    }

    private static List<JSONObject> stream(AppDriver app, String requestId, String message) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // The event name is ignored. Events are kept in arrival order, and a refused stream throws
        // ApiException before any are returned.
        app.activity.api.stream("/api/chat/stream", new JSONObject().put("requestId", requestId)
                .put("message", message).put("locale", "id"), (name, event) -> events.add(event));
        return events;
    }

    private static String text(List<JSONObject> events) {
        StringBuilder text = new StringBuilder();
        // Only text-delta events add to the answer text. Their deltas are joined in order.
        for (JSONObject event : events) if ("text-delta".equals(event.optString("type"))) text.append(event.optString("delta"));
        return text.toString();
    }

    private static JSONObject history(AppDriver app, String query) throws Exception {
        return app.activity.api.request("GET", "/api/chat/history" + query, null);
    }

    private static List<Long> sequences(JSONObject page) throws Exception {
        List<Long> result = new ArrayList<>();
        JSONArray data = page.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) result.add(data.getJSONObject(i).getLong("sequence"));
        return result;
    }

    private static long count(String email, String description) {
        // The ledger is read under the same lock the backend uses when writing it.
        synchronized (Store.LOCK) {
            return Store.userByEmail(email).ledger.transactions.stream()
                    .filter(row -> description.equals(row.optString("description"))).count();
        }
    }

    /** Types into the chat composer as a user would. */
    private static void type(AppDriver app, String text) {
        // The composer is the EditText described as "Pesan chat". Setting its text and settling
        // lets the send button react to the change.
        EditText input = composer(app.activity.getWindow().getDecorView());
        input.setText(text);
        app.settle();
    }

    private static EditText composer(View view) {
        if (view instanceof EditText input && "Pesan chat".contentEquals(input.getContentDescription())) return input;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = composer(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
