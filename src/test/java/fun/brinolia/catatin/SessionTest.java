/*
 * Checks sign-in and session handling through the app and, in the last test, directly against the
 * auth routes. Login is a pairing flow: the app starts a request and opens the browser on a link
 * carrying the request id, then a check or a poll finds the outcome once AuthRoutes.approve or
 * expire has settled it. The tests play the browser's part by calling those themselves. Helpers
 * read the saved session cookie from SessionVault and ask /auth/api/get-session about it, so a
 * test sees the server's view of a token. Tests that change a user edit Store under Store.LOCK and
 * then restart the app so it fetches the status again.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.AuthRoutes;
import stub.backend.Store;

/** Sign-in, session keeping, access and subscription status (J2–J4, J21, J28, J30). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Reads a user under Store.LOCK; callers that then change its fields take the lock again
     * around the write.
     */
    private static Store.User user(String email) {
        synchronized (Store.LOCK) {
            return Store.userByEmail(email);
        }
    }

    /** The session cookie that the app keeps encrypted in its SessionVault. */
    private static String savedToken(Context context) throws Exception {
        // The vault's loaded text is a JSON object keyed by cookie name; this returns the value
        // stored under Store.SESSION_COOKIE, the token the server knows.
        return new JSONObject(new SessionVault(context).load()).getJSONObject(Store.SESSION_COOKIE).getString("value");
    }

    private static JSONObject getSession(String token) throws Exception {
        // Sends only the cookie, outside the app's client, so the answer reflects the server
        // alone: a live session returns a user object and an ended one a null user.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ApiClient.ORIGIN + "/auth/api/get-session").openConnection();
        connection.setRequestProperty("Cookie", Store.SESSION_COOKIE + "=" + token);
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void signInWithPairingCodeBrowserAndPollOpensDashboardWithTrialBanner() throws Exception {
        AppDriver app = AppDriver.launch();
        app.click("Lanjutkan dengan Google");
        app.waitFor("Periksa login");
        // The pairing code shown must be exactly six digits.
        assertTrue(app.screen().stream().anyMatch(text -> text.matches("Kode pencocokan: \\d{6}")));
        Intent browser = org.robolectric.Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://ledger-app.example/android-login?request="));
        // A check made before approval must leave the app on the same screen.
        app.click("Periksa login");
        assertTrue(app.shows("Periksa login"));
        AuthRoutes.approve(browser.getData().getQueryParameter("request"), "j2@test", "Sari");
        // After the approval the test advances five seconds without clicking, so the app's own
        // polling has to find the approval.
        app.advance(Duration.ofSeconds(5));
        app.waitFor("Dasbor");
        app.waitFor("Uji coba: sisa 3 hari");
    }

    @Test
    public void expiredLoginRequestSaysSo() throws Exception {
        AppDriver app = AppDriver.launch();
        app.click("Lanjutkan dengan Google");
        app.waitFor("Periksa login");
        AuthRoutes.expire(app.loginRequestId());
        app.click("Periksa login");
        app.waitFor("Login kedaluwarsa. Silakan mulai lagi.");
        app.click("Tutup");
        // Closing the error drops the pending login: the check button is gone and the start button
        // is back.
        assertFalse(app.shows("Periksa login"));
        assertTrue(app.shows("Lanjutkan dengan Google"));
    }

    @Test
    public void signOutFromMenuEndsServerSession() throws Exception {
        AppDriver app = AppDriver.signIn("j3@test");
        String token = savedToken(app.activity);
        assertNotNull(getSession(token).optJSONObject("user"));
        app.menu("Keluar");
        app.waitFor("Keluar dari akun?");
        app.click("Lanjutkan");
        app.waitFor("Selamat datang kembali");
        // The server session may end after the screen has already changed, so this polls
        // get-session every 20 ms until the user is gone or WAIT_MS runs out; the assert after the
        // loop then reports a timeout.
        long deadline = System.currentTimeMillis() + AppDriver.WAIT_MS;
        while (getSession(token).optJSONObject("user") != null && System.currentTimeMillis() < deadline) AppDriver.pause(20);
        assertTrue(getSession(token).isNull("user"));
        // Signing out leaves the vault holding an empty JSON object.
        assertEquals("{}", new SessionVault(app.activity).load());
    }

    @Test
    public void menuFollowsModeAndRightsAndBackClosesThenReturnsThenFinishes() throws Exception {
        AppDriver lite = AppDriver.signIn("j4-lite@test");
        lite.click("Menu");
        List<String> items = lite.screen();
        assertTrue(items.containsAll(List.of("Dasbor", "Aktivitas", "Asisten", "Laporan", "Profil", "Langganan")));
        // A lite user without admin rights must not see the Rekening or Admin items.
        assertFalse(items.contains("Rekening") || items.contains("Admin"));
        lite.back();
        lite.activity.logout();
        // The stub.admins property names the admin before the login, and the mode is set to pro
        // under the lock; the restart has to pick up both.
        System.setProperty("stub.admins", "j4-admin@test");
        lite.login("j4-admin@test");
        synchronized (Store.LOCK) {
            user("j4-admin@test").mode = "pro";
        }
        AppDriver admin = lite.restart();
        admin.waitFor("Dasbor");
        admin.click("Menu");
        assertTrue(admin.screen().containsAll(List.of("Rekening", "Admin")));
        // The first back only closes the open menu.
        admin.back();
        assertFalse(admin.shows("Tutup menu"));
        // From another page back returns to the dashboard without finishing; only a back pressed
        // on the dashboard finishes the activity.
        admin.menu("Laporan");
        admin.back();
        admin.waitFor("Keuanganmu dalam sekilas");
        assertFalse(admin.activity.isFinishing());
        admin.back();
        assertTrue(admin.activity.isFinishing());
    }

    @Test
    public void endedTrialShowsRenewBannerAndDisablesWrites() throws Exception {
        AppDriver app = AppDriver.signIn("j21-banner@test");
        synchronized (Store.LOCK) {
            user("j21-banner@test").trialEnds = Instant.now().minusSeconds(60);
        }
        app = app.restart();
        app.waitFor("Langganan berakhir · Perpanjang");
        app.menu("Aktivitas");
        // Writes are blocked by a disabled button: the add button is still found, but it is not
        // enabled.
        assertFalse(app.waitFor("Tambah transaksi").isEnabled());
    }

    @Test
    public void suspendedAccountShowsOnlySignOut() throws Exception {
        AppDriver app = AppDriver.signIn("j28@test");
        synchronized (Store.LOCK) {
            user("j28@test").suspended = true;
        }
        app = app.restart();
        app.waitFor("Akun ditangguhkan");
        // A suspended account shows no menu, only the sign-out button.
        assertNull(app.find("Menu"));
        app.click("Keluar");
        app.waitFor("Selamat datang kembali");
    }

    @Test
    public void recreationKeepsRouteAndPendingLoginAndRestartKeepsEncryptedSession() throws Exception {
        AppDriver app = AppDriver.launch();
        app.click("Lanjutkan dengan Google");
        String request = app.loginRequestId();
        // The request id is read before the recreation and approved afterwards, so the pending
        // login has to survive the recreation.
        app.recreate();
        app.waitFor("Periksa login");
        AuthRoutes.approve(request, "j30@test", null);
        app.click("Periksa login");
        app.waitFor("Dasbor");
        app.menu("Laporan");
        app.recreate();
        app.waitFor("Laporan");
        String token = savedToken(app.activity);
        // The raw preferences text must not contain the token as it stands, so the vault does not
        // keep it in plain form.
        String stored = app.activity.getSharedPreferences("native_session", Context.MODE_PRIVATE).getString("value", "");
        assertFalse(stored.contains(token));
        app = app.restart();
        app.waitFor("Dasbor");
        // The session ends on the server: the next request answers 401 and the app signs out.
        HttpsURLConnection signOut = (HttpsURLConnection) new URL(ApiClient.ORIGIN + "/auth/api/sign-out").openConnection();
        signOut.setRequestMethod("POST");
        signOut.setRequestProperty("Cookie", Store.SESSION_COOKIE + "=" + token);
        // A 200 shows that the server ended the session; the app only learns of it on its next
        // request, here opening Aktivitas.
        assertEquals(200, signOut.getResponseCode());
        app.menu("Aktivitas");
        app.waitFor("Selamat datang kembali");
        assertEquals("{}", new SessionVault(app.activity).load());
    }

    @Test
    public void serverRefusesWrongVerifierExpiredRequestMissingSessionAndEndedTrial() throws Exception {
        // AppDriver.host() is called before a bare ApiClient is built on the Robolectric
        // application, and the rest of the test calls the routes with no UI.
        AppDriver.host();
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        // The verifier is 64 hex characters; the challenge is the lowercase hex SHA-256 of its
        // UTF-8 bytes, and & 255 keeps negative bytes to two hex digits.
        String verifier = "ab".repeat(32);
        StringBuilder challenge = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)))
            challenge.append(String.format("%02x", item & 255));
        String request = api.request("POST", "/auth/api/android/start", new JSONObject().put("challenge", challenge))
                .getString("requestId");
        // A different verifier, whose hash does not match the challenge, gives 400; the right
        // verifier before approval gives pending.
        assertStatus(400, () -> api.request("POST", "/auth/api/android/exchange",
                new JSONObject().put("requestId", request).put("verifier", "cd".repeat(32))));
        assertEquals("pending", api.request("POST", "/auth/api/android/exchange",
                new JSONObject().put("requestId", request).put("verifier", verifier)).getString("status"));
        AuthRoutes.expire(request);
        assertStatus(410, () -> api.request("POST", "/auth/api/android/exchange",
                new JSONObject().put("requestId", request).put("verifier", verifier)));
        // Without a completed exchange the client has no session, so account access answers 401.
        assertStatus(401, () -> api.request("GET", "/api/account/access", null));

        // A fresh request with the same challenge, once approved, exchanges to complete, and later
        // calls on the same client are answered, unlike the 401 above.
        String next = api.request("POST", "/auth/api/android/start", new JSONObject().put("challenge", challenge))
                .getString("requestId");
        AuthRoutes.approve(next, "session-rules@test", null);
        assertEquals("complete", api.request("POST", "/auth/api/android/exchange",
                new JSONObject().put("requestId", next).put("verifier", verifier)).getString("status"));
        JSONObject trial = api.request("GET", "/api/subscription", null);
        assertEquals("trial", trial.getString("status"));
        assertTrue(trial.getBoolean("canWrite"));
        // A trial that ended one second ago reads as expired, with writes off and 0 days
        // remaining.
        synchronized (Store.LOCK) {
            user("session-rules@test").trialEnds = Instant.now().minusSeconds(1);
        }
        JSONObject ended = api.request("GET", "/api/subscription", null);
        assertEquals("expired", ended.getString("status"));
        assertFalse(ended.getBoolean("canWrite"));
        assertEquals(0, ended.getInt("daysRemaining"));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so assertStatus can wrap api.request.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws ApiException with this status; a call that returns hits
     * fail, and any other exception propagates and fails the test.
     */
    private static void assertStatus(int status, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + status);
        } catch (ApiClient.ApiException error) {
            assertEquals(status, error.status);
        }
    }
}
