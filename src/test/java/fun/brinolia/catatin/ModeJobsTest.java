/*
 * End-to-end tests drive AppDriver through mode switching, backups, personal rules, theme and
 * links, and static helpers send requests straight to the app's ApiClient to seed data. State on
 * the stub backend is read or changed in Store under Store.LOCK. ModeRulesTest reuses api, spend,
 * account and rule. pro sets Pro on the Store and recreates the activity so the app reads it.
 * Assertions look at visible texts, toasts, dialogs and started intents, and each click waits for
 * the text that proves the target screen is up.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Ledger;
import stub.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ModeJobsTest {
    /** J15: Lite to Pro by the dashboard switch, back from Profil; real counts, data reset, backups listed. */
    @Test
    public void switchLiteToProAndBack() throws Exception {
        AppDriver app = AppDriver.signIn("switch@test");
        // The test makes its own category so the reset summary counts exactly one user category,
        // and both spends and the rule point at it.
        int kopi = api(app, "POST", "/api/categories", "label", "Kopi", "transactionType", "expense", "name", "kopi").getInt("id");
        spend(app, "Kopi susu", kopi);
        spend(app, "Roti", kopi);
        // JSONObject.NULL sends an explicit JSON null for the account, so the rule targets only
        // the category.
        rule(app, "kopi", kopi, JSONObject.NULL);
        app.click("Dasbor");
        // modeSwitch returns the first Switch in the view tree; clicking it asks for Pro and opens
        // the reset confirmation rather than switching at once.
        modeSwitch(app).performClick();
        // Counts traced from the seeding above: two spends, no accounts or cards, the one new
        // category, no schedules and the one rule.
        app.waitFor(resetText("2 transaksi, 0 rekening, 0 kartu kredit, 1 kategori, 0 jadwal investasi, 1 aturan pribadi"));
        app.click("Lanjutkan");
        app.waitFor("Pencatatan keuangan lengkap");
        app.waitFor("Belum ada transaksi.");
        // The toast appears only after the confirmed switch, so it is read once the empty Pro list
        // is on screen.
        assertEquals("Mode berhasil diganti. Backup tersimpan di Profil.", app.lastToast());
        account(app, "BCA");
        app.menu("Profil");
        app.click("Ganti ke mode Lite");
        // Switching back counts only what was made in Pro: the single account, and no transactions
        // since the reset emptied them.
        app.waitFor(resetText("0 transaksi, 1 rekening, 0 kartu kredit, 0 kategori, 0 jadwal investasi, 0 aturan pribadi"));
        app.click("Lanjutkan");
        app.waitFor("Fokus mencatat pengeluaran tanpa rekening");
        app.menu("Profil");
        app.click("Backup keuangan");
        app.waitFor("2 transaksi · 0 rekening");
        // Joining with newlines lets the (?s) pattern check the order of backups across rows: the
        // Pro backup from leaving Pro is listed before the Lite one.
        String screen = String.join("\n", app.screen());
        assertTrue(screen, screen.matches("(?s).*PRO · .*0 transaksi · 1 rekening.*LITE · .*2 transaksi · 0 rekening.*"));
    }

    /** J16: create a backup, save its JSON through the save dialog, restore it after a refused stale revision. */
    @Test
    public void backupDownloadAndRestore() throws Exception {
        AppDriver app = AppDriver.signIn("backup@test");
        spend(app, "Makan siang", 1);
        app.menu("Profil");
        app.click("Backup keuangan");
        app.click("Buat backup");
        app.click("Lanjutkan");
        app.waitFor("1 transaksi · 0 rekening");
        // saveDocument answers the save dialog opened by the button and returns the written bytes,
        // decoded here as UTF-8 JSON.
        JSONObject saved = new JSONObject(new String(app.saveDocument("Unduh JSON"), StandardCharsets.UTF_8));
        assertEquals("lite", saved.getString("mode"));
        assertEquals("Makan siang", saved.getJSONObject("data").getJSONArray("transactions").getJSONObject(0).getString("description"));
        app.click("Pulihkan");
        // Meanwhile another device switches to Pro.
        String intent = api(app, "POST", "/api/finance-mode/prepare", "targetMode", "pro").getString("id");
        api(app, "POST", "/api/finance-mode/confirm", "id", intent, "confirmed", true);
        app.click("Lanjutkan");
        app.waitFor("Data keuangan sudah berubah sejak dialog dibuka. Muat ulang halaman lalu coba lagi.");
        app.click("Tutup");
        // Reopening the dialog reads the current revision, so this second attempt succeeds.
        app.click("Pulihkan");
        app.click("Lanjutkan");
        app.waitFor("Makan siang");
        assertEquals("Backup berhasil dipulihkan.", app.lastToast());
        // Restoring the Lite backup also restores Lite mode, shown by the Lite home text.
        assertTrue(app.shows("Fokus mencatat pengeluaran tanpa rekening"));
    }

    /** J18: each form check, add, edit, accept a suggestion from three transactions, delete. */
    @Test
    public void personalRules() throws Exception {
        AppDriver app = AppDriver.signIn("rules@test");
        // Sets Pro on the Store and skips the reset flow, so the accounts below are made in Pro.
        pro(app, "rules@test");
        account(app, "BCA");
        String wise = account(app, "Wise");
        // Store is shared with the code serving requests, so direct edits hold Store.LOCK; a
        // non-IDR currency makes this account fail the rupiah-only rule check later.
        synchronized (Store.LOCK) {
            Ledger.find(Store.userByEmail("rules@test").ledger.accounts, wise).put("currency", "USD");
        }
        // Three identical spends in category 1 are the evidence for the suggestion the rules
        // screen shows.
        for (int i = 0; i < 3; i++) spend(app, "Kopi Kenangan", 1);
        app.menu("Profil");
        app.click("Aturan pribadi");
        app.waitFor("3 transaksi cocok · Makanan & Minuman");
        app.click("Tambah aturan");
        // With only a phrase filled, the form refuses for lack of a target; each error dialog must
        // be closed before the next submit.
        app.fill("Kata atau frasa", "Bensin").submit();
        app.click("Pilih kategori atau rekening untuk aturan.");
        app.click("Tutup");
        // A two-character phrase is below the 3-character minimum.
        app.fill("Kata atau frasa", "ab").fill("Kategori", "Transportasi").submit();
        app.click("Frasa aturan harus berisi 3–100 karakter kata.");
        app.click("Tutup");
        app.fill("Kata atau frasa", "Bensin").fill("Rekening", "Wise").submit();
        app.click("Pilih rekening rupiah untuk aturan.");
        app.click("Tutup");
        // Earlier fills persist, so only the account changes; the phrase and category stay from
        // the last attempt.
        app.fill("Rekening", "BCA").submit();
        app.waitFor("Transportasi · BCA");
        app.click("Ubah aturan");
        app.fill("Kata atau frasa", "Bensin Pertamina").submit();
        // A valid edit closes the dialog, so no dialog remains on top.
        assertNull(app.topDialog());
        app.waitFor("Bensin Pertamina");
        // Accepting a suggestion opens the form already filled, so a plain submit saves it and the
        // suggestion list empties.
        app.click("Periksa dan gunakan");
        app.submit();
        app.waitFor("Makanan & Minuman · BCA");
        app.waitFor("Belum ada saran. Saran muncul setelah pola transaksi berulang.");
        app.click("Hapus aturan");
        // Deletion needs a confirm; afterwards the transactions are still listed but the rule is
        // gone.
        app.click("Lanjutkan");
        app.waitFor("Kopi Kenangan");
        assertFalse(app.shows("Bensin Pertamina"));
    }

    /** J19: the form shows the applied setting; Terang, then Gelap, each shown after the recreate. */
    @Test
    public void themeChangesPaletteAfterRecreate() throws Exception {
        AppDriver app = AppDriver.signIn("theme@test");
        app.menu("Profil");
        app.click("Tema");
        assertTrue(app.shows("Ikuti perangkat"));
        // Each pair holds a theme choice and the expected ARGB background as lowercase hex; both
        // colours are opaque, so toHexString gives all eight digits.
        for (String[] theme : new String[][] {{"Terang", "fffcfbf9"}, {"Gelap", "ff111413"}}) {
            app.fill("Tema", theme[0]).submit();
            app.waitFor("Tampilan");
            // The first child of the content view is the page whose background the theme sets
            // after the activity is recreated.
            View page = ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(theme[1], Integer.toHexString(((ColorDrawable) page.getBackground()).getColor()));
            // Reopens the form for the next theme in the loop.
            app.click("Tema");
        }
    }

    /** J20: a chat link to a route navigates; privacy and terms open https browser intents. */
    @Test
    public void links() throws Exception {
        AppDriver app = AppDriver.signIn("links@test");
        app.menu("Asisten");
        app.click("Jajan 50rb");
        app.click("Kirim");
        // The reply holds a clickable span for the activity route; calling its onClick follows the
        // link as a tap would.
        TextView reply = (TextView) app.waitFor("Tercatat pengeluaran Rp 50.000 untuk Jajan (kategori Makanan & Minuman). Lihat di Aktivitas.");
        ((Spanned) reply.getText()).getSpans(0, reply.length(), ClickableSpan.class)[0].onClick(reply);
        app.waitFor("Pemasukan dan pengeluaran yang telah dicatat");
        app.waitFor("Jajan");
        app.menu("Profil");
        app.click("Kebijakan privasi");
        // getNextStartedActivity returns each started intent once, so each policy link is checked
        // on its own intent.
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Intent.ACTION_VIEW + " https://app.example/privacy", intent.getAction() + " " + intent.getDataString());
        app.click("Ketentuan layanan");
        assertEquals("https://app.example/terms", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    /**
     * An empty varargs array sends no body, as GET and DELETE need; otherwise NativeUi.json builds
     * an object from alternating keys and values.
     */
    static JSONObject api(AppDriver app, String method, String path, Object... body) throws Exception {
        return app.activity.api.request(method, path, body.length == 0 ? null : NativeUi.json(body));
    }

    static void spend(AppDriver app, String description, int categoryId) throws Exception {
        // Every seeded spend is a 5000 IDR expense, so only the description and category vary.
        api(app, "POST", "/api/transactions/", "description", description, "amount", 5000, "type", "expense", "categoryId", categoryId, "currency", "IDR");
    }

    static String account(AppDriver app, String name) throws Exception {
        // Returns the new account's id as a string for rules and deletes.
        return api(app, "POST", "/api/financial-accounts/", "name", name, "type", "bank", "initialBalance", 0, "currency", "IDR").getString("id");
    }

    static String rule(AppDriver app, String phrase, Object categoryId, Object accountId) throws Exception {
        // The client picks the rule id, so the caller can PATCH or DELETE the rule without reading
        // it back.
        String id = java.util.UUID.randomUUID().toString();
        api(app, "POST", "/api/personal-rules", "id", id, "phrase", phrase, "categoryId", categoryId, "accountId", accountId, "isEnabled", true);
        return id;
    }

    /** Puts the signed-in user in Pro on the stub, then recreates so the app reads it. */
    static void pro(AppDriver app, String email) {
        synchronized (Store.LOCK) {
            Store.userByEmail(email).mode = "pro";
        }
        app.recreate();
        // Waiting for the Pro home text proves the recreated activity read the new mode.
        app.waitFor("Pencatatan keuangan lengkap");
    }

    /**
     * Builds the exact confirmation text, with counts in the order the dialog lists them.
     */
    private static String resetText(String counts) {
        return "Data keuangan aktif akan direset: " + counts + ", dan draf struk. Backup otomatis dibuat terlebih dahulu. "
                + "Akun login dan langganan tetap aktif.";
    }

    /**
     * Waits for the dashboard, then walks the decor view depth-first with a stack and returns the
     * first Switch; it fails if there is none.
     */
    private static Switch modeSwitch(AppDriver app) {
        app.waitFor("Lite");
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>(java.util.List.of(app.activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof Switch item) return item;
            if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.push(group.getChildAt(i));
        }
        throw new AssertionError("no mode switch");
    }
}
