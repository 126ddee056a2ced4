package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stub.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ModeJobsTest {
    /** J15: Lite to Pro from the dashboard switch and back from Profil; real counts, reset, backups listed. */
    @Test
    public void switchLiteToProAndBack() throws Exception {
        AppDriver app = AppDriver.signIn("switch@test");
        int kopi = api(app, "POST", "/api/categories", NativeUi.json("label", "Kopi", "transactionType", "expense", "name", "kopi")).getInt("id");
        for (String item : new String[] {"Kopi susu", "Roti"})
            api(app, "POST", "/api/transactions/", NativeUi.json("description", item, "amount", 20000, "type", "expense", "categoryId", kopi, "currency", "IDR"));
        api(app, "POST", "/api/personal-rules", NativeUi.json("id", "5b0c7c1e-0000-4000-8000-000000000015", "phrase", "kopi", "categoryId", kopi, "accountId", JSONObject.NULL, "isEnabled", true));
        app.click("Dasbor");
        modeSwitch(app).performClick();
        app.waitFor("Data keuangan aktif akan direset: 2 transaksi, 0 rekening, 0 kartu kredit, 1 kategori, "
                + "0 jadwal investasi, 1 aturan pribadi, dan draf struk. Backup otomatis dibuat terlebih dahulu. "
                + "Akun login dan langganan tetap aktif.");
        app.click("Lanjutkan");
        app.waitFor("Pencatatan keuangan lengkap");
        app.waitFor("Belum ada transaksi.");
        assertEquals("Mode berhasil diganti. Backup tersimpan di Profil.", app.lastToast());
        api(app, "POST", "/api/financial-accounts/", NativeUi.json("name", "BCA", "type", "bank", "initialBalance", 50000, "currency", "IDR"));
        app.click("Menu");
        app.click("Profil");
        app.click("Ganti ke mode Lite");
        app.waitFor("Data keuangan aktif akan direset: 0 transaksi, 1 rekening, 0 kartu kredit, 0 kategori, "
                + "0 jadwal investasi, 0 aturan pribadi, dan draf struk. Backup otomatis dibuat terlebih dahulu. "
                + "Akun login dan langganan tetap aktif.");
        app.click("Lanjutkan");
        app.waitFor("Fokus mencatat pengeluaran tanpa rekening");
        app.click("Menu");
        app.click("Profil");
        app.click("Backup keuangan");
        app.waitFor("2 transaksi · 0 rekening");
        String screen = String.join("\n", app.screen());
        assertTrue(screen, screen.matches("(?s).*PRO · .*0 transaksi · 1 rekening.*LITE · .*2 transaksi · 0 rekening.*"));
    }

    /** J16: create a backup, save its JSON through the save dialog, restore it after a refused stale revision. */
    @Test
    public void backupDownloadAndRestore() throws Exception {
        AppDriver app = AppDriver.signIn("backup@test");
        api(app, "POST", "/api/transactions/", NativeUi.json("description", "Makan siang", "amount", 35000, "type", "expense", "categoryId", 1, "currency", "IDR"));
        app.click("Menu");
        app.click("Profil");
        app.click("Backup keuangan");
        app.waitFor("Belum ada backup.");
        app.click("Buat backup");
        app.click("Lanjutkan");
        app.waitFor("1 transaksi · 0 rekening");
        app.click("Unduh JSON");
        ShadowActivity.IntentForResult save = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        Uri uri = Uri.parse("content://documents/backup.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(app.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(uri));
        app.settle();
        assertEquals("Berkas berhasil disimpan.", app.lastToast());
        JSONObject saved = new JSONObject(file.toString("UTF-8"));
        assertEquals("lite", saved.getString("mode"));
        assertEquals("Makan siang", saved.getJSONObject("data").getJSONArray("transactions").getJSONObject(0).getString("description"));
        app.click("Pulihkan");
        String intent = api(app, "POST", "/api/finance-mode/prepare", NativeUi.json("targetMode", "pro")).getString("id");
        api(app, "POST", "/api/finance-mode/confirm", NativeUi.json("id", intent, "confirmed", true));
        app.click("Lanjutkan");
        app.waitFor("Data keuangan sudah berubah sejak dialog dibuka. Muat ulang halaman lalu coba lagi.");
        app.click("Tutup");
        app.click("Pulihkan");
        app.click("Lanjutkan");
        app.waitFor("Makan siang");
        assertEquals("Backup berhasil dipulihkan.", app.lastToast());
        assertTrue(app.shows("Fokus mencatat pengeluaran tanpa rekening"));
    }

    /** J18: each form check, add, edit, accept a suggestion from three transactions, delete. */
    @Test
    public void personalRules() throws Exception {
        stub.host.HttpPatch.allow();
        AppDriver app = AppDriver.signIn("rules@test");
        pro(app, "rules@test");
        api(app, "POST", "/api/financial-accounts/", NativeUi.json("name", "BCA", "type", "bank", "initialBalance", 0, "currency", "IDR"));
        String wise = api(app, "POST", "/api/financial-accounts/", NativeUi.json("name", "Wise", "type", "bank", "initialBalance", 0, "currency", "IDR")).getString("id");
        synchronized (Store.LOCK) {
            stub.backend.Ledger.find(Store.userByEmail("rules@test").ledger.accounts, wise).put("currency", "USD");
        }
        for (int i = 0; i < 3; i++)
            api(app, "POST", "/api/transactions/", NativeUi.json("description", "Kopi Kenangan", "amount", 25000, "type", "expense", "categoryId", 1, "currency", "IDR"));
        app.click("Menu");
        app.click("Profil");
        app.click("Aturan pribadi");
        app.waitFor("3 transaksi cocok · Makanan & Minuman");
        app.click("Tambah aturan");
        app.fill("Kata atau frasa", "Bensin").submit();
        app.waitFor("Pilih kategori atau rekening untuk aturan.");
        app.click("Tutup");
        app.fill("Kata atau frasa", "ab").fill("Kategori", "Transportasi").submit();
        app.waitFor("Frasa aturan harus berisi 3–100 karakter kata.");
        app.click("Tutup");
        app.fill("Kata atau frasa", "Bensin").fill("Rekening", "Wise").submit();
        app.waitFor("Pilih rekening rupiah untuk aturan.");
        app.click("Tutup");
        app.fill("Rekening", "BCA").submit();
        app.waitFor("Transportasi · BCA");
        app.click("Ubah aturan");
        app.fill("Kata atau frasa", "Bensin Pertamina").submit();
        assertNull(app.topDialog());
        app.waitFor("Bensin Pertamina");
        app.click("Periksa dan gunakan");
        app.submit();
        app.waitFor("Makanan & Minuman · BCA");
        app.waitFor("Belum ada saran. Saran muncul setelah pola transaksi berulang.");
        app.click("Hapus aturan");
        app.click("Lanjutkan");
        app.waitFor("Kopi Kenangan");
        assertFalse(app.shows("Bensin Pertamina"));
    }

    /** J19: the form shows the applied setting; Terang, then Gelap, each shown after the recreate. */
    @Test
    public void themeChangesPaletteAfterRecreate() throws Exception {
        AppDriver app = AppDriver.signIn("theme@test");
        app.click("Menu");
        app.click("Profil");
        app.click("Tema");
        assertTrue(app.shows("Ikuti perangkat"));
        app.fill("Tema", "Terang").submit();
        app.activity = app.controller.get();
        app.waitFor("Tampilan");
        assertEquals(0xfffcfbf9, background(app));
        app.click("Tema");
        app.fill("Tema", "Gelap").submit();
        app.activity = app.controller.get();
        app.waitFor("Tampilan");
        assertEquals(0xff111413, background(app));
    }

    /** J20: privacy and terms open https browser intents. */
    @Test
    public void linksOpenBrowser() throws Exception {
        AppDriver app = AppDriver.signIn("links@test");
        app.click("Menu");
        app.click("Profil");
        app.click("Kebijakan privasi");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.example/privacy", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        app.click("Ketentuan layanan");
        assertEquals("https://app.example/terms", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    static JSONObject api(AppDriver app, String method, String path, JSONObject body) throws Exception {
        return app.activity.api.request(method, path, body);
    }

    /** Puts the signed-in user in Pro on the stub, then recreates so the app reads it. */
    static void pro(AppDriver app, String email) {
        synchronized (Store.LOCK) {
            Store.userByEmail(email).mode = "pro";
        }
        app.recreate();
        app.waitFor("Pencatatan keuangan lengkap");
    }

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

    private static int background(AppDriver app) {
        return ((ColorDrawable) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0)
                .getBackground()).getColor();
    }
}
