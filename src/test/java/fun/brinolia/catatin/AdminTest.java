/*
 * Exercises the admin area under Robolectric at two levels. The journey tests sign an admin in
 * through AppDriver, work the settings, user and payment screens, and check what a second
 * signed-in driver sees. The rule tests call the admin API directly through an activity's
 * ApiClient and inspect Store and Settings. Admin rights come from the stub.admins system
 * property, which must be set before that user's login. Tests that change Settings.manualQris
 * depend on the @After hook to put back its three fields, and shared backend state is touched only
 * under Store.LOCK.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.PaymentRoutes;
import stub.backend.Settings;
import stub.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * JUnit builds a new instance for each test, so this snapshot holds the manual QRIS settings
     * as they were before that test changed them.
     */
    private final String qris = Settings.manualQris.toString();

    /** Of the settings these tests change, other answers read only manual QRIS: it is put back. */
    @After
    public void restoreQris() throws Exception {
        synchronized (Store.LOCK) {
            // Each of the three fields is copied back from a fresh parse of the snapshot into the
            // existing object, so code holding Settings.manualQris sees the restored values.
            for (String name : List.of("enabled", "imageUrl", "recipientName")) Settings.manualQris.put(name, new JSONObject(qris).get(name));
        }
    }

    /** Signs in an admin: admin e-mails come only from the stub setting, read when the user is created. */
    private static AppDriver admin(AppDriver app, String email) throws Exception {
        // The property must be set before login, because the setting is read only when the user is
        // created.
        System.setProperty("stub.admins", email);
        app.login(email);
        app.menu("Admin");
        // This text shows on the admin page, so the driver is returned only once that page has
        // loaded.
        app.waitFor("Kredensial disimpan terenkripsi di server.");
        return app;
    }

    private static JSONObject call(AppDriver app, String method, String path, String body) throws Exception {
        // A null body is sent as no JSON body. Otherwise the string is parsed by org.json, which
        // accepts the unquoted keys and single-quoted values the tests use.
        return app.activity.api.request(method, path, body == null ? null : new JSONObject(body));
    }

    /**
     * Reduces a call to its HTTP status. Any call that returns without ApiException reads as 200,
     * and any other exception propagates to the test.
     */
    private static int status(AppDriver app, String method, String path, String body) throws Exception {
        try {
            call(app, method, path, body);
            return 200;
        } catch (ApiClient.ApiException error) {
            return error.status;
        }
    }

    /** J25: every settings editor saves, and reopening shows what was saved. */
    @Test
    public void adminSavesEverySetting() throws Exception {
        // The driver returned by admin() is already on the admin page.
        AppDriver app = admin(AppDriver.launch(), "j25-admin@test");
        app.click("AI Ollama dan API key");
        // Adds two API keys in order, Utama then Cadangan, each through its own form dialog.
        for (String label : new String[] {"Utama", "Cadangan"}) {
            app.click("Tambah API key");
            app.fill("Nama key", label).fill("API key", "sk-" + label).submit();
        }
        // Moving the second key up must make Cadangan first. Its "1. " prefix confirms the new
        // order.
        app.click("Naikkan urutan");
        app.waitFor("1. Cadangan");
        // find() returns the first matching button in layout order, so this removes the key now
        // listed first. Lanjutkan confirms the removal.
        app.click("Hapus key");
        app.click("Lanjutkan");
        app.click("Daftar model tersedia");
        app.fill("Model", Settings.MODEL).submit();
        app.click("Uji koneksi");
        // The connection test must report success for the chosen model with the new key list
        // before anything is saved.
        assertEquals("Koneksi berhasil: model catatin-stand-in menjawab dengan API key baru.", app.lastToast());
        app.click("Simpan semua pengaturan");
        assertEquals("Pengaturan AI tersimpan.", app.lastToast());
        // Reopening the editor must show the saved state: Utama alone at position 1, the chosen
        // model, and no Cadangan.
        app.click("AI Ollama dan API key");
        app.waitFor("1. Utama");
        assertTrue(app.screen().contains(Settings.MODEL) && !app.shows("Cadangan"));
        // Leaving without saving asks for confirmation, which Lanjutkan gives.
        app.click("Kembali tanpa menyimpan");
        app.click("Lanjutkan");

        app.click("QRIS manual");
        app.fill("Aktifkan QRIS manual", "true").fill("Link HTTPS foto QRIS", "https://catatinai.com/qris.png")
                .fill("Nama penerima", "Warung Catatin").submit();
        app.click("Payment gateway tripay");
        app.fill("Merchant code", "T0001").fill("API key", "tri-api").fill("Private key", "tri-priv").submit();
        app.click("Login Google");
        app.fill("Client ID", "id.apps.test").fill("Client Secret", "g-secret").submit();
        app.click("Atur penagihan");
        app.submit();
        // This row of the admin list shows again once the billing dialog has closed.
        app.waitFor("Payment gateway duitku");
        // In each row, the first text opens an editor and every text must then be on screen. The
        // "kosongkan untuk mempertahankan" labels show that a stored secret exists and is kept
        // when the field is left blank.
        for (String[] reopened : new String[][] {{"QRIS manual", "Warung Catatin"},
                {"Payment gateway tripay", "T0001", "API key (kosongkan untuk mempertahankan)", "Private key (kosongkan untuk mempertahankan)"},
                {"Login Google", "id.apps.test", "Client Secret (kosongkan untuk mempertahankan)"}}) {
            app.click(reopened[0]);
            assertTrue(app.screen().containsAll(List.of(reopened)));
            // Batal closes the editor without saving, so the next row starts from the admin list.
            app.click("Batal");
        }
        assertTrue(app.shows("Rp 10.000 / bulan · Trial 3 hari"));
    }

    /** J26: search a user, extend premium (their banner changes), suspend (their next start shows it). */
    @Test
    public void adminExtendsAndSuspendsUser() throws Exception {
        AppDriver admin = AppDriver.launch();
        // The user runs on its own driver and starts with a 3-day trial banner.
        AppDriver user = AppDriver.signIn("j26-user@test");
        user.waitFor("Uji coba: sisa 3 hari");
        admin(admin, "j26-admin@test").click("Pengguna");
        admin.click("Cari pengguna");
        // The upper-case query must still find the lower-case e-mail. Submitting it is followed by
        // extending that user's premium.
        admin.fill("Nama atau email", "J26-USER").submit();
        admin.click("Perpanjang premium");
        admin.submit();
        assertEquals("Premium berhasil diperpanjang.", admin.lastToast());
        // Opening the subscription route on the user's driver reads the new state from the server.
        user.menu("Langganan");
        user.waitFor("Langganan aktif");

        admin.click("Cari pengguna");
        admin.fill("Nama atau email", "j26-user").submit();
        // The search result shows the user as active before the suspension.
        admin.waitFor("Pengguna · Aktif");
        admin.click("Kelola pengguna");
        admin.fill("Tangguhkan akun", "true").submit();
        // A reload shows the suspension without a restart. The restart then proves it also holds
        // at the next start.
        user.click("Muat ulang");
        user.waitFor("Akun ditangguhkan");
        user = user.restart();
        user.waitFor("Akun ditangguhkan");
        // A suspended user is left with sign-out only and no menu.
        assertTrue(user.shows("Keluar") && !user.shows("Menu"));
    }

    /** Submitted monthly QRIS orders of a user, made through the user's own ApiClient. */
    private static void submitOrders(AppDriver user, int count) throws Exception {
        synchronized (Store.LOCK) {
            // Orders can be created only while manual QRIS is enabled. The @After hook restores
            // this setting.
            Settings.manualQris.put("enabled", true);
        }
        // A small solid-colour PNG serves as the payment proof image.
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff2e7d32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 0; i < count; i++) {
            // Each pass creates a monthly order and then uploads the proof for that order's id,
            // leaving count orders in the submitted state.
            String id = call(user, "POST", "/api/manual-payments", "{plan:'monthly'}").getString("id");
            user.activity.api.request("PUT", "/api/manual-payments/" + id + "/proof", PaymentImages.proof(png.toByteArray()));
        }
    }

    /** J27: reject one submitted order with a note, approve another after viewing its proof; the audit lists them. */
    @Test
    public void adminReviewsPaymentsAndReadsAudit() throws Exception {
        AppDriver admin = AppDriver.launch();
        AppDriver user = AppDriver.signIn("j27-user@test");
        // Two submitted orders: the loop below rejects the first one it opens and approves the
        // second.
        submitOrders(user, 2);
        admin(admin, "j27-admin@test").click("Persetujuan pembayaran");
        for (String decision : new String[] {"Tolak pembayaran", "Setujui pembayaran"}) {
            admin.click("Periksa pembayaran");
            // Each review page must show the payer's e-mail and the amount and plan. It must not
            // show the "no proof yet" text.
            assertTrue(admin.screen().containsAll(List.of("j27-user@test", "Rp 10.000 · monthly")) && !admin.shows("Bukti belum diunggah."));
            admin.click(decision);
            if (decision.startsWith("Tolak")) admin.fill("Alasan penolakan", "Nominal tidak sesuai");
            admin.submit();
        }
        admin.click("Kembali ke Admin");
        admin.click("Riwayat admin");
        // The audit lists newest first, so the later approval must come before the earlier
        // rejection.
        admin.waitFor("manual_payment.approved: plan=monthly");
        List<String> page = admin.screen();
        assertTrue(page.indexOf("manual_payment.approved: plan=monthly") < page.indexOf("manual_payment.rejected: plan=monthly"));

        user.menu("Langganan");
        // One approved order is enough to make the subscription active, even though the other
        // order was rejected.
        user.waitFor("Langganan aktif");
        user.click("Riwayat pembayaran QRIS");
        user.click("Lihat pembayaran");
        user.waitFor("Catatan admin: Nominal tidak sesuai");
    }

    @Test
    public void onlyAdminsReachAdminAnswers() throws Exception {
        AppDriver admin = AppDriver.launch();
        AppDriver user = AppDriver.signIn("rule-plain@test");
        admin(admin, "rule-admin@test");
        String userId = Store.userByEmail("rule-plain@test").id;
        // One body carries the fields of every endpoint below, so each request would be valid for
        // an admin. A 403 can therefore come only from the role check.
        String body = "{enabled:false,role:'admin',isSuspended:false,requestId:'x',days:30,decision:'approved'}";
        for (String path : new String[] {"GET settings", "GET users?page=1&search=", "GET manual-payments?page=1", "GET audit",
                "PATCH settings/billing", "PATCH users/" + userId, "POST users/" + userId + "/premium-extensions",
                "POST manual-payments/x/review"}) {
            // Each entry is "METHOD path"; GET requests are sent without a body.
            String[] parts = path.split(" ");
            assertEquals(path, 403, status(user, parts[0], "/api/admin/" + parts[1], parts[0].equals("GET") ? null : body));
        }
        // None of the refused writes took effect: the user's role is still "user" and billing
        // stays enabled despite enabled:false.
        assertTrue(Store.userByEmail("rule-plain@test").role.equals("user") && Settings.billing.getBoolean("enabled"));
        // An admin who is suspended is refused as well.
        call(admin, "PATCH", "/api/admin/users/" + Store.userByEmail("rule-admin@test").id, "{role:'admin',isSuspended:true}");
        assertEquals(403, status(admin, "GET", "/api/admin/settings", null));
    }

    @Test
    public void premiumExtensionAddsFromLaterEndOnce() throws Exception {
        AppDriver app = admin(AppDriver.launch(), "rule-premium@test");
        Store.User me = Store.userByEmail("rule-premium@test");
        String path = "/api/admin/users/" + me.id + "/premium-extensions";
        // The user has no paid end yet, so the first extension must land between before+10 days
        // and now+10 days, counted from the moment of the call.
        Instant before = Instant.now();
        call(app, "POST", path, "{requestId:'p-1',days:10}");
        Instant first = me.paidUntil;
        assertTrue(!first.isBefore(before.plus(Duration.ofDays(10))) && first.isBefore(Instant.now().plus(Duration.ofDays(10))));
        // From the current end; the same requestId again changes nothing.
        for (int i = 0; i < 2; i++) call(app, "POST", path, "{requestId:'p-2',days:5}");
        assertEquals(first.plus(Duration.ofDays(5)), me.paidUntil);
        // A lapsed end counts from now.
        synchronized (Store.LOCK) {
            // Setting paidUntil 40 days in the past makes the later of end and now equal to now.
            me.paidUntil = Instant.now().minus(Duration.ofDays(40));
        }
        before = Instant.now();
        call(app, "POST", path, "{requestId:'p-3',days:3}");
        assertTrue(!me.paidUntil.isBefore(before.plus(Duration.ofDays(3))) && me.paidUntil.isBefore(Instant.now().plus(Duration.ofDays(3))));
        // Zero days is refused with 400.
        assertEquals(400, status(app, "POST", path, "{requestId:'p-4',days:0}"));
    }

    @Test
    public void reviewActsOnSubmittedOrdersOnly() throws Exception {
        AppDriver admin = AppDriver.launch();
        AppDriver user = AppDriver.signIn("rule-review@test");
        admin(admin, "rule-reviewer@test");
        submitOrders(user, 1);
        String fresh = call(user, "POST", "/api/manual-payments", "{plan:'monthly'}").getString("id");
        // The user's one submitted order comes first in the list filtered by status=submitted.
        JSONObject listed = call(admin, "GET", "/api/admin/manual-payments?page=1&status=submitted", null).getJSONArray("data").getJSONObject(0);
        String review = "/api/admin/manual-payments/" + listed.getString("id") + "/review";
        assertEquals("rule-review@test", listed.getJSONObject("user").getString("email"));
        assertEquals(409, status(admin, "POST", "/api/admin/manual-payments/" + fresh + "/review", "{decision:'approved'}"));
        // A rejection whose note is only a space counts as having no note and is refused with 400.
        assertEquals(400, status(admin, "POST", review, "{decision:'rejected',note:' '}"));
        call(admin, "POST", review, "{decision:'approved'}");
        assertEquals("active", Store.subscription(Store.userByEmail("rule-review@test")).get("status"));
        // An order that has already been approved cannot be reviewed again, and its status stays
        // "approved".
        assertEquals(409, status(admin, "POST", review, "{decision:'rejected',note:'Terlambat'}"));
        assertEquals("approved", PaymentRoutes.order(listed.getString("id")).get("status"));
    }

    @Test
    public void blankSecretsKeepStoredOnes() throws Exception {
        AppDriver app = admin(AppDriver.launch(), "rule-secret@test");
        // Shared prefix of the AI settings body. Each patch completes the keys array and closes
        // the object.
        String keys = "{model:'',enabled:true,keys:[";
        // Applied in order. The first patch stores both gateway secrets. The second changes the
        // merchant code and production flag with a blank apiKey and no privateKey. The third
        // stores keys a and b with values. The fourth reorders to b then a, renames and disables
        // b, and sends no key values.
        for (String[] patch : new String[][] {
                {"gateways/tripay", "{enabled:false,production:false,merchantCode:'M1',apiKey:'gw-api',privateKey:'gw-priv'}"},
                {"gateways/tripay", "{enabled:false,production:true,merchantCode:'M2',apiKey:''}"},
                {"ollama", keys + "{id:'a',label:'A',enabled:true,apiKey:'ol-key-a'},{id:'b',label:'B',enabled:true,apiKey:'ol-key-b'}]}"},
                {"ollama", keys + "{id:'b',label:'B2',enabled:false},{id:'a'}]}"}})
            call(app, "PATCH", "/api/admin/settings/" + patch[0], patch[1]);
        // A new key without its value is refused, and nothing changes.
        assertEquals(400, status(app, "PATCH", "/api/admin/settings/ollama", keys + "{id:'a'},{id:'c',label:'C'}]}"));
        JSONObject data = call(app, "GET", "/api/admin/settings", null);
        JSONObject gateway = data.getJSONArray("gateways").getJSONObject(0);
        JSONArray listed = data.getJSONObject("ollama").getJSONArray("keys");
        // The reply carries has-secret flags instead of values. Key a keeps label A and enabled
        // true when only its id is sent, and the order follows the last patch.
        assertEquals(List.of("M2", true, true, "b:B2:false", "a:A:true"), List.of(gateway.get("merchantCode"), gateway.get("hasApiKey"),
                gateway.get("hasPrivateKey"), key(listed.getJSONObject(0)), key(listed.getJSONObject(1))));
        // No stored secret value appears anywhere in the settings reply.
        assertFalse(data.toString().matches(".*(gw-|ol-key).*"));
        // The stored secrets survive the blank patches unchanged, and the AI keys follow the new
        // order.
        assertEquals(List.of("gw-api", "gw-priv", "ol-key-b", "ol-key-a"), List.of(Settings.gateways.get(0).get("apiKey"),
                Settings.gateways.get(0).get("privateKey"), Settings.ollamaKeys.get(0).get("apiKey"), Settings.ollamaKeys.get(1).get("apiKey")));
    }

    /**
     * Renders a key as id:label:enabled. A missing field gives an empty string or false, so an
     * omitted label would show as "b::false".
     */
    private static String key(JSONObject key) {
        return key.optString("id") + ":" + key.optString("label") + ":" + key.optBoolean("enabled");
    }
}
