/*
 * Exercises the backend's manual payment, lifetime and referral rules through a fresh ApiClient
 * instead of the UI. setUp calls AppDriver.host() and SubscriptionJobsTest.qris(), then each test
 * signs in users through the Android start and exchange requests and drives orders with small
 * helpers. Approval calls PaymentRoutes directly under Store.LOCK rather than over HTTP. Refusals
 * must arrive as ApiException with the expected status and a sentence-like message.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.AuthRoutes;
import stub.backend.Fail;
import stub.backend.PaymentRoutes;
import stub.backend.Store;

/** The rules behind J22 and J24, called over HTTPS through the app's own ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {
    /**
     * Shared by all helpers; login clears its session, so each login replaces the signed-in user.
     */
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        AppDriver.host();
        SubscriptionJobsTest.qris();
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @Test
    public void monthlyApprovalAddsAMonthFromTheLaterOfNowAndPaidUntil() throws Exception {
        Store.User user = login("rules-month@test");
        synchronized (Store.LOCK) {
            // With the trial over and paid-until five days back, now is the later value, so a
            // month is added from now.
            user.trialEnds = Instant.now().minusSeconds(60);
            user.paidUntil = Instant.now().minus(Duration.ofDays(5));
        }
        approve(submitted("monthly"));
        // The expected value adds a calendar month in Asia/Jakarta time; a one-minute tolerance
        // covers the time between the two clocks.
        Instant expected = ZonedDateTime.now(ZoneId.of("Asia/Jakarta")).plusMonths(1).toInstant();
        Instant paid = Instant.parse(subscription().getString("paidUntil"));
        assertTrue(paid + " vs " + expected, Duration.between(paid, expected).abs().toSeconds() < 60);
        // From the last day of a 31-day month, one more month lands on the last day of the shorter
        // next month, so the addition clamps instead of spilling over.
        synchronized (Store.LOCK) { user.paidUntil = Instant.parse("2099-01-31T00:00:00Z"); }
        approve(submitted("monthly"));
        assertEquals("2099-02-28T00:00:00Z", subscription().getString("paidUntil"));
    }

    @Test
    public void lifetimeIsSoldAndGrantedOnlyWhilePlacesRemain() throws Exception {
        List<Store.User> holders = new ArrayList<>();
        for (int i = 0; i < Store.LIFETIME_PLACES; i++) holders.add(login("rules-life" + i + "@test"));
        Store.User buyer = login("rules-life-buyer@test");
        // The buyer's order is sent with proof before the places are filled.
        String bought = submitted("lifetime");
        try {
            // Filling every place makes a new lifetime order fail, and approving the one already
            // sent fails too; approve runs in-process, so it throws Fail and not ApiException.
            synchronized (Store.LOCK) { for (Store.User holder : holders) holder.lifetime = true; }
            refused(409, () -> order("lifetime"));
            assertEquals(409, assertThrows(Fail.class, () -> approve(bought)).status);
            // Freeing one place lets the pending order be approved.
            synchronized (Store.LOCK) { holders.get(0).lifetime = false; }
            approve(bought);
            assertTrue(subscription().getBoolean("isLifetime"));
        } finally {
            synchronized (Store.LOCK) {
                for (Store.User holder : holders) holder.lifetime = false;
                buyer.lifetime = false;
            }
        }
    }

    @Test
    public void cancelOnlyWhileAwaitingProof() throws Exception {
        login("rules-cancel@test");
        String open = order("monthly");
        // An order still awaiting proof can be cancelled; afterwards it takes neither another
        // cancel nor a proof.
        assertEquals("cancelled", cancel(open).getString("status"));
        refused(409, () -> cancel(open));
        refused(409, () -> proof(open));
        String sent = submitted("monthly");
        // Once proof is sent the order can no longer be cancelled.
        refused(409, () -> cancel(sent));
    }

    @Test
    public void redeemRefusesOwnUnknownAndSecondCodes() throws Exception {
        login("rules-inviter@test");
        String code = api.request("GET", "/api/referrals", null).getString("code");
        // Asking twice returns the same code, so the code is kept and not made on each call.
        assertEquals(code, api.request("GET", "/api/referrals", null).getString("code"));
        // Redeeming one's own code is a 400, and a code no user holds is a 404.
        refused(400, () -> redeem(code));
        refused(404, () -> redeem("000000000000"));
        login("rules-friend@test");
        redeem(code);
        // A second redeem by the same friend is a 409; the friend's view then shows the claim and
        // seven earned days.
        refused(409, () -> redeem(code));
        JSONObject referral = api.request("GET", "/api/referrals", null);
        assertTrue(referral.getBoolean("claimed") && referral.getInt("earnedDays") == 7);
    }

    /** Signs the client in as a new user through the stand-in approval. */
    private Store.User login(String email) throws Exception {
        // The start request must run without the previous user's session.
        api.clearSession();
        // The verifier is fixed per email; the challenge is the lowercase hex SHA-256 of its UTF-8
        // bytes, which exchange checks against the verifier.
        String verifier = "verifier-" + email;
        String challenge = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8)));
        String request = api.request("POST", "/auth/api/android/start", NativeUi.json("challenge", challenge)).getString("requestId");
        // Approves the request for this email on the backend, so exchange then signs the client in
        // as that user.
        Store.User user = AuthRoutes.approve(request, email, null);
        api.request("POST", "/auth/api/android/exchange", NativeUi.json("requestId", request, "verifier", verifier));
        return user;
    }

    private String order(String plan) throws Exception {
        return api.request("POST", "/api/manual-payments", NativeUi.json("plan", plan)).getString("id");
    }

    private String submitted(String plan) throws Exception {
        // Places an order and sends its proof, returning the id from the proof response.
        return proof(order(plan)).getString("id");
    }

    private JSONObject proof(String id) throws Exception {
        return api.request("PUT", "/api/manual-payments/" + id + "/proof", NativeUi.json("mime", "image/jpeg", "base64", "/9j/4AAQ"));
    }

    private JSONObject cancel(String id) throws Exception {
        return api.request("POST", "/api/manual-payments/" + id + "/cancel", NativeUi.json());
    }

    private JSONObject redeem(String code) throws Exception {
        return api.request("POST", "/api/referrals/redeem", NativeUi.json("code", code));
    }

    private JSONObject subscription() throws Exception {
        return api.request("GET", "/api/subscription", null);
    }

    private static void approve(String id) throws Exception {
        // Looks up the order by id and approves it while holding the Store lock.
        synchronized (Store.LOCK) { PaymentRoutes.approve(PaymentRoutes.order(id)); }
    }

    private static void refused(int status, ThrowingRunnable call) {
        ApiClient.ApiException error = assertThrows(ApiClient.ApiException.class, call);
        assertEquals(status, error.status);
        // The message must start with a capital, contain no braces and end with a period, so raw
        // JSON or a template cannot pass.
        assertTrue(error.getMessage(), error.getMessage().matches("[A-Z][^{}]+\\."));
    }
}
