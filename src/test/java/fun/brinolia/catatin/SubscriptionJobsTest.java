/*
 * Covers the subscription page against the backend routes. It checks that the status shown follows
 * what the server computes, then covers manual QRIS orders with proof upload and admin approval, a
 * gateway order, and referral codes. Tests change Settings and Store directly under Store.LOCK,
 * then press Muat ulang or switch user so the app fetches again. qris() turns on manual payment,
 * switchUser signs out through the menu and logs in as someone else, and image polls the view tree
 * until a picture with the given description appears.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.PaymentRoutes;
import stub.backend.Settings;
import stub.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {
    /** J21: the page and the banner follow the status the server computes. */
    @Test
    public void statusFollowsTheServer() throws Exception {
        AppDriver app = AppDriver.signIn("j21@test");
        // The user object is kept and edited below under the lock, each change followed by a
        // reload.
        Store.User user = Store.userByEmail("j21@test");
        app.click("Langganan");
        app.waitFor("Uji coba");
        // The trial length comes from Settings.billing, with 3 days when trialDays is not set.
        assertTrue(app.shows("Uji coba: sisa " + Settings.billing.optInt("trialDays", 3) + " hari"));
        synchronized (Store.LOCK) { user.trialEnds = Instant.now().minusSeconds(60); }
        app.click("Muat ulang");
        app.waitFor("Akses berakhir");
        assertTrue(app.shows("Langganan berakhir · Perpanjang"));
        // paidUntil ten days ahead outranks the ended trial, giving an active subscription with 10
        // days left.
        synchronized (Store.LOCK) { user.paidUntil = Instant.now().plus(Duration.ofDays(10)); }
        app.click("Muat ulang");
        app.waitFor("10 hari tersisa");
        assertTrue(app.shows("Langganan aktif"));
        // Lifetime is reset in finally because Store is static and shared, so a failed assertion
        // would otherwise leave this user lifetime for later tests; the lifetime page must hide
        // the manual payment button.
        synchronized (Store.LOCK) { user.lifetime = true; }
        try {
            app.click("Muat ulang");
            app.waitFor("Premium Lifetime");
            assertTrue(app.shows("Premium lifetime") && app.shows("Berlaku selamanya") && !app.shows("Bayar QRIS manual"));
        } finally {
            synchronized (Store.LOCK) { user.lifetime = false; }
        }
    }

    /** J22: order, QRIS image, proof through the picker, pages, proof view, cancel, then the admin's approval. */
    @Test
    public void manualQrisOrderIsApproved() throws Exception {
        qris();
        AppDriver app = AppDriver.signIn("j22@test");
        app.click("Langganan");
        app.click("Bayar QRIS manual");
        // Submitting the order form creates an order that waits for proof.
        app.submit();
        app.waitFor("Menunggu bukti");
        image(app, "Kode QRIS pembayaran");
        // The proof image is downloaded from the server and handed to the app through the document
        // picker.
        app.pickDocument("Unggah bukti transfer", app.activity.api.download("/stand-in/qris.png"));
        app.submit();
        app.waitFor("Menunggu persetujuan admin");
        app.click("Lihat bukti");
        image(app, "Bukti pembayaran");
        // Ten more monthly orders, posted straight to the API, push the older order that has proof
        // onto a next page, where the test expects it still waiting for review.
        for (int i = 0; i < 10; i++)
            app.activity.api.request("POST", "/api/manual-payments", NativeUi.json("plan", "monthly"));
        app.click("Kembali ke Riwayat");
        app.click("Berikutnya");
        app.waitFor("Sebelumnya");
        assertTrue(app.screen().stream().anyMatch(text -> text.startsWith("Menunggu persetujuan admin · ")));
        app.click("Sebelumnya");
        app.click("Lihat pembayaran");
        app.click("Batalkan pembayaran");
        app.submit();
        app.waitFor("Dibatalkan");
        app.click("Kembali ke Riwayat");
        app.click("Kembali ke Langganan");
        app.waitFor("Uji coba");
        Store.User user = Store.userByEmail("j22@test");
        // Plays the admin: every order of this user that has proof is approved by calling
        // PaymentRoutes.approve directly, not through the review route.
        synchronized (Store.LOCK) {
            for (JSONObject order : PaymentRoutes.ORDERS)
                if (order.getString("userId").equals(user.id) && order.getBoolean("hasProof")) PaymentRoutes.approve(order);
        }
        app.click("Muat ulang");
        app.waitFor("Langganan aktif");
        assertTrue(app.screen().stream().anyMatch(text -> text.startsWith("Premium sampai ")));
    }

    /** J23: the stand-in gateway order stays pending, and only its user is offered it again. */
    @Test
    public void gatewayOrderStaysPendingForItsUser() throws Exception {
        // Adds the provider entry when it is absent and enables every matching entry, under the
        // lock.
        synchronized (Store.LOCK) {
            if (Settings.gateways.stream().noneMatch(gateway -> gateway.optString("provider").equals("tripay")))
                Settings.gateways.add(new JSONObject().put("provider", "tripay"));
            for (JSONObject gateway : Settings.gateways) if (gateway.optString("provider").equals("tripay")) gateway.put("enabled", true);
        }
        AppDriver app = AppDriver.signIn("j23@test");
        app.click("Langganan");
        app.click("QRIS · Tripay");
        app.submit();
        app.waitFor("Menunggu pembayaran");
        app.click("Buka halaman pembayaran");
        // The payment page opens in an outside activity; its link must be https, and its last path
        // segment is used below as the payment id.
        Uri link = shadowOf(app.activity).getNextStartedActivity().getData();
        assertEquals("https", link.getScheme());
        app.click("Periksa status pembayaran");
        app.click("Kembali ke Langganan");
        app.click("Periksa pembayaran gateway terakhir");
        app.waitFor("Menunggu pembayaran");
        // Another user must not be offered the check button, and asking for the first user's
        // payment answers 404.
        switchUser(app, "j23b@test");
        app.click("Langganan");
        app.waitFor("Riwayat pembayaran QRIS");
        assertFalse(app.shows("Periksa pembayaran gateway terakhir"));
        assertEquals(404, assertThrows(ApiClient.ApiException.class,
                () -> app.activity.api.request("GET", "/api/payments/" + link.getLastPathSegment(), null)).status);
    }

    /** J24: code, share, copy; a second user is refused a bad code, then redeems the first user's code. */
    @Test
    public void referralCodeGivesBothSevenDays() throws Exception {
        AppDriver app = AppDriver.signIn("j24a@test");
        app.click("Langganan");
        app.waitFor("Undang teman");
        // The referral code is the only screen text made of exactly 12 letters or digits.
        String code = app.screen().stream().filter(text -> text.matches("[A-Za-z0-9]{12}")).findFirst().orElseThrow();
        app.click("Bagikan tautan");
        // Sharing goes through a chooser, so the SEND intent is inside its EXTRA_INTENT, and the
        // shared text must end with the code.
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(code));
        app.click("Salin kode");
        ClipboardManager clipboard = app.activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        switchUser(app, "j24b@test");
        app.click("Langganan");
        app.click("Gunakan kode undangan");
        // A well-formed but unknown code must be refused before the real one is tried.
        app.fill("Kode 12 karakter", "ZZZZZZZZZZZZ").submit();
        app.waitFor("Kode undangan tidak ditemukan.");
        app.click("Tutup");
        app.fill("Kode 12 karakter", code).submit();
        // Redeeming adds 7 days: with the default 3 trial days the banner must read 10 days left.
        int days = Settings.billing.optInt("trialDays", 3) + 7;
        app.waitFor("Uji coba: sisa " + days + " hari");
        assertEquals("Tambahan 7 hari berhasil diberikan.", app.lastToast());
        // The inviter gets the 7 days too; its trial end must pass now plus days − 1, 9 days with
        // the default, which leaves a day of margin for time elapsed.
        assertTrue(Store.userByEmail("j24a@test").trialEnds.isAfter(Instant.now().plus(Duration.ofDays(days - 1))));
    }

    /** The admin's manual-QRIS settings, with the stand-in's placeholder image. */
    static void qris() throws Exception {
        // Written under the lock, with an https image address, the only form the admin route
        // accepts.
        synchronized (Store.LOCK) {
            Settings.manualQris.put("enabled", true).put("imageUrl", "https://catatinai.com/stand-in/qris.png")
                    .put("recipientName", "Catatin Stand-in");
        }
    }

    /**
     * Opens Keluar from the menu, confirms its dialog with submit, then logs in as the other user.
     */
    private static void switchUser(AppDriver app, String email) throws Exception {
        app.menu("Keluar");
        app.submit();
        app.login(email);
    }

    /** Waits until an image with this description is shown. */
    private static void image(AppDriver app, String description) {
        // Up to 50 rounds of settling the UI and searching, since the image may not be on screen
        // yet; the search matches content descriptions, not visible text.
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < 50 && found.isEmpty(); i++) {
            app.settle();
            app.activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        assertFalse("no image " + description, found.isEmpty());
    }
}
