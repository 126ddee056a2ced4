package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Settings;
import stub.backend.Store;
import stub.host.HttpPatch;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    private final List<String> saved = new ArrayList<>();

    /** The settings are the stand-in's, shared by every test in this JVM: put them back afterwards. */
    @Before
    public void keepSettings() throws Exception {
        HttpPatch.allow();
        synchronized (Store.LOCK) {
            for (JSONObject item : settings()) saved.add(item.toString());
            saved.add(new JSONArray(Settings.gateways).toString());
            saved.add(new JSONArray(Settings.ollamaKeys).toString());
        }
    }

    @After
    public void restoreSettings() throws Exception {
        synchronized (Store.LOCK) {
            List<JSONObject> items = settings();
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i), old = new JSONObject(saved.get(i));
                for (java.util.Iterator<String> names = old.keys(); names.hasNext(); ) {
                    String name = names.next();
                    item.put(name, old.get(name));
                }
            }
            restore(Settings.gateways, saved.get(items.size()));
            restore(Settings.ollamaKeys, saved.get(items.size() + 1));
        }
    }

    private static List<JSONObject> settings() {
        return List.of(Settings.billing, Settings.manualQris, Settings.ollama, Settings.google);
    }

    private static void restore(List<JSONObject> list, String text) throws Exception {
        JSONArray array = new JSONArray(text);
        list.clear();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    /** Signs in an admin; the admin e-mail comes only from the stub setting, set before the user exists. */
    private static AppDriver admin(AppDriver app, String email) throws Exception {
        System.setProperty("stub.admins", email);
        app.login(email);
        return app;
    }

    private static void openAdmin(AppDriver app) {
        app.click("Menu");
        app.click("Admin");
        app.waitFor("Kredensial disimpan terenkripsi di server.");
    }

    /** J25: every settings editor saves, and reopening shows what was saved. */
    @Test
    public void adminSavesEverySetting() throws Exception {
        AppDriver app = admin(AppDriver.launch(), "j25-admin@test");
        openAdmin(app);
        app.click("AI Ollama dan API key");
        for (String label : new String[] {"Utama", "Cadangan"}) {
            app.click("Tambah API key");
            app.fill("Nama key", label).fill("API key", "sk-" + label);
            app.submit();
        }
        app.click("Naikkan urutan");
        app.waitFor("1. Cadangan");
        app.click("Hapus key");
        app.click("Lanjutkan");
        app.waitFor("1. Utama");
        app.click("Daftar model tersedia");
        app.fill("Model", Settings.MODEL).submit();
        app.click("Uji koneksi");
        assertEquals("Koneksi berhasil: model catatin-stand-in menjawab dengan API key baru.", app.lastToast());
        app.click("Simpan semua pengaturan");
        assertEquals("Pengaturan AI tersimpan.", app.lastToast());
        app.click("AI Ollama dan API key");
        app.waitFor("1. Utama");
        assertTrue(app.screen().contains(Settings.MODEL));
        assertFalse(app.shows("Cadangan"));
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
        app.waitFor("Payment gateway duitku");

        app.click("QRIS manual");
        assertTrue(app.screen().contains("Warung Catatin"));
        app.click("Batal");
        app.click("Payment gateway tripay");
        assertTrue(app.screen().containsAll(List.of("T0001", "API key (kosongkan untuk mempertahankan)",
                "Private key (kosongkan untuk mempertahankan)")));
        app.click("Batal");
        app.click("Login Google");
        assertTrue(app.screen().containsAll(List.of("id.apps.test", "Client Secret (kosongkan untuk mempertahankan)")));
        app.click("Batal");
        assertTrue(app.shows("Rp 10.000 / bulan · Trial 3 hari"));
    }

    /** J26: search a user, extend premium (their banner changes), suspend (their next start shows it). */
    @Test
    public void adminExtendsAndSuspendsUser() throws Exception {
        AppDriver admin = AppDriver.launch();
        AppDriver user = AppDriver.signIn("j26-user@test");
        user.waitFor("Uji coba: sisa 3 hari");
        admin(admin, "j26-admin@test");
        openAdmin(admin);
        admin.click("Pengguna");
        admin.click("Cari pengguna");
        admin.fill("Nama atau email", "J26-USER").submit();
        admin.waitFor("j26-user@test");
        admin.click("Perpanjang premium");
        admin.submit();
        assertEquals("Premium berhasil diperpanjang.", admin.lastToast());
        user.click("Menu");
        user.click("Langganan");
        user.waitFor("Langganan aktif");

        admin.click("Cari pengguna");
        admin.fill("Nama atau email", "j26-user").submit();
        admin.waitFor("Pengguna · Aktif");
        assertTrue(admin.screen().stream().anyMatch(text -> text.startsWith("Premium sampai ")));
        admin.click("Kelola pengguna");
        admin.fill("Tangguhkan akun", "true").submit();
        user.click("Muat ulang");
        user.waitFor("Akun ditangguhkan");
        user = user.restart();
        user.waitFor("Akun ditangguhkan");
        assertTrue(user.shows("Keluar"));
        assertFalse(user.shows("Menu"));
    }

    private static int status(ApiClient api, String method, String path, JSONObject body) throws Exception {
        try {
            api.request(method, path, body);
            return 200;
        } catch (ApiClient.ApiException error) {
            return error.status;
        }
    }

    @Test
    public void onlyAdminsReachAdminAnswers() throws Exception {
        AppDriver admin = AppDriver.launch();
        AppDriver user = AppDriver.signIn("rule-plain@test");
        admin(admin, "rule-admin@test");
        String userId = Store.userByEmail("rule-plain@test").id, adminId = Store.userByEmail("rule-admin@test").id;
        String[][] calls = {{"GET", "/api/admin/settings"}, {"GET", "/api/admin/users?page=1&search="},
                {"GET", "/api/admin/manual-payments?page=1"}, {"GET", "/api/admin/audit"},
                {"PATCH", "/api/admin/settings/billing"}, {"PATCH", "/api/admin/users/" + userId},
                {"POST", "/api/admin/users/" + userId + "/premium-extensions"}};
        JSONObject body = new JSONObject("{\"enabled\":false,\"role\":\"admin\",\"isSuspended\":false,\"requestId\":\"x\",\"days\":30}");
        for (String[] call : calls)
            assertEquals(call[1], 403, status(user.activity.api, call[0], call[1], call[0].equals("GET") ? null : body));
        assertEquals("user", Store.userByEmail("rule-plain@test").role);
        assertTrue(Settings.billing.getBoolean("enabled"));
        assertEquals(200, status(admin.activity.api, "GET", "/api/admin/settings", null));
        // A suspended admin is refused as well.
        admin.activity.api.request("PATCH", "/api/admin/users/" + adminId, new JSONObject("{\"role\":\"admin\",\"isSuspended\":true}"));
        assertEquals(403, status(admin.activity.api, "GET", "/api/admin/settings", null));
    }

    @Test
    public void premiumExtensionAddsFromLaterEndOnce() throws Exception {
        AppDriver app = admin(AppDriver.launch(), "rule-premium@test");
        Store.User me = Store.userByEmail("rule-premium@test");
        String path = "/api/admin/users/" + me.id + "/premium-extensions";
        Instant before = Instant.now();
        app.activity.api.request("POST", path, new JSONObject().put("requestId", "p-1").put("days", 10));
        Instant first = me.paidUntil;
        assertFalse(first.isBefore(before.plus(Duration.ofDays(10))));
        assertTrue(first.isBefore(Instant.now().plus(Duration.ofDays(10)).plusSeconds(1)));
        // From the current end; the same requestId again changes nothing.
        for (int i = 0; i < 2; i++) app.activity.api.request("POST", path, new JSONObject().put("requestId", "p-2").put("days", 5));
        assertEquals(first.plus(Duration.ofDays(5)), me.paidUntil);
        // A lapsed end counts from now.
        synchronized (Store.LOCK) {
            me.paidUntil = Instant.now().minus(Duration.ofDays(40));
        }
        before = Instant.now();
        app.activity.api.request("POST", path, new JSONObject().put("requestId", "p-3").put("days", 3));
        assertFalse(me.paidUntil.isBefore(before.plus(Duration.ofDays(3))));
        assertTrue(me.paidUntil.isBefore(Instant.now().plus(Duration.ofDays(3)).plusSeconds(1)));
        assertEquals(400, status(app.activity.api, "POST", path, new JSONObject().put("requestId", "p-4").put("days", 0)));
        JSONObject listed = app.activity.api.request("GET", "/api/admin/users?page=1&search=rule-premium", null)
                .getJSONArray("data").getJSONObject(0);
        assertEquals(me.paidUntil.toString(), listed.getString("premiumUntil"));
        assertEquals("active", listed.getString("premiumStatus"));
    }

    @Test
    public void blankSecretsKeepStoredOnes() throws Exception {
        ApiClient api = admin(AppDriver.launch(), "rule-secret@test").activity.api;
        api.request("PATCH", "/api/admin/settings/gateways/tripay", new JSONObject(
                "{\"enabled\":false,\"production\":false,\"merchantCode\":\"M1\",\"apiKey\":\"gw-api-1\",\"privateKey\":\"gw-priv-1\"}"));
        api.request("PATCH", "/api/admin/settings/gateways/tripay", new JSONObject(
                "{\"enabled\":false,\"production\":true,\"merchantCode\":\"M2\",\"apiKey\":\"\"}"));
        api.request("PATCH", "/api/admin/settings/google", new JSONObject("{\"enabled\":false,\"clientId\":\"c\",\"clientSecret\":\"g-sec-1\"}"));
        api.request("PATCH", "/api/admin/settings/google", new JSONObject("{\"enabled\":false,\"clientId\":\"c2\"}"));
        String keys = "{\"model\":\"\",\"enabled\":true,\"keys\":[";
        api.request("PATCH", "/api/admin/settings/ollama", new JSONObject(keys
                + "{\"id\":\"a\",\"label\":\"A\",\"enabled\":true,\"apiKey\":\"ol-key-a\"},{\"id\":\"b\",\"label\":\"B\",\"enabled\":true,\"apiKey\":\"ol-key-b\"}]}"));
        api.request("PATCH", "/api/admin/settings/ollama", new JSONObject(keys + "{\"id\":\"b\",\"label\":\"B2\",\"enabled\":false},{\"id\":\"a\"}]}"));
        assertEquals(400, status(api, "PATCH", "/api/admin/settings/ollama", new JSONObject(keys + "{\"id\":\"a\"},{\"id\":\"c\",\"label\":\"C\"}]}")));

        JSONObject data = api.request("GET", "/api/admin/settings", null);
        JSONObject gateway = data.getJSONArray("gateways").getJSONObject(0), google = data.getJSONObject("google");
        assertEquals(List.of("M2", true, true, true, "c2", true, List.of("b:B2:false", "a:A:true")), List.of(
                gateway.getString("merchantCode"), gateway.getBoolean("production"), gateway.getBoolean("hasApiKey"),
                gateway.getBoolean("hasPrivateKey"), google.getString("clientId"), google.getBoolean("hasClientSecret"), keyList(data)));
        assertFalse(data.toString().contains("gw-") || data.toString().contains("g-sec") || data.toString().contains("ol-key"));
        JSONObject tripay = Settings.gateways.get(0);
        assertEquals(List.of("gw-api-1", "gw-priv-1", "g-sec-1", "ol-key-b", "ol-key-a"), List.of(tripay.getString("apiKey"),
                tripay.getString("privateKey"), Settings.google.getString("clientSecret"),
                Settings.ollamaKeys.get(0).getString("apiKey"), Settings.ollamaKeys.get(1).getString("apiKey")));
        // The test reaches the stand-in model with a stored key by its id, and refuses an unknown key or model.
        String model = Settings.MODEL;
        assertEquals("Koneksi berhasil: model catatin-stand-in menjawab dengan API key \"B2\".", api.request("POST",
                "/api/admin/settings/ollama/test", new JSONObject().put("model", model).put("keyId", "b")).getString("message"));
        assertEquals(400, status(api, "POST", "/api/admin/settings/ollama/test", new JSONObject().put("model", model).put("keyId", "zz")));
        assertEquals(400, status(api, "POST", "/api/admin/settings/ollama/test", new JSONObject().put("model", "llama3").put("apiKey", "x")));
    }

    private static List<String> keyList(JSONObject data) throws Exception {
        List<String> result = new ArrayList<>();
        JSONArray keys = data.getJSONObject("ollama").getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            result.add(key.getString("id") + ":" + key.getString("label") + ":" + key.getBoolean("enabled"));
        }
        return result;
    }
}
