/*
 * Checks the backend rules behind mode switching, backups and personal rules by calling endpoints
 * through the app's ApiClient with ModeJobsTest's helpers, and seeds or inspects Store under
 * Store.LOCK. refused expects an ApiClient.ApiException with a given HTTP status and returns its
 * message. Count objects are compared as JSON arrays of their values in names() order, so the
 * assertions rely on the key order the backend returns.
 */
package fun.brinolia.catatin;

import static fun.brinolia.catatin.ModeJobsTest.account;
import static fun.brinolia.catatin.ModeJobsTest.api;
import static fun.brinolia.catatin.ModeJobsTest.rule;
import static fun.brinolia.catatin.ModeJobsTest.spend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Store;

/** The rules under J15, J16 and J18, called through the app's own ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class ModeRulesTest {
    /**
     * An alias so bodies send an explicit JSON null for an unset category or account.
     */
    private static final Object NULL = JSONObject.NULL;

    @Test
    public void switchCountsThenResetsEverythingOnce() throws Exception {
        AppDriver app = AppDriver.signIn("reset-rule@test");
        ModeJobsTest.pro(app, "reset-rule@test");
        String bank = account(app, "BCA");
        int own = api(app, "POST", "/api/categories", "label", "Bonus", "transactionType", "income", "name", "bonus").getInt("id");
        api(app, "POST", "/api/transactions/", "description", "Bonus", "amount", 9000, "type", "income", "categoryId", own, "accountId", bank, "currency", "IDR");
        rule(app, "bonus", own, bank);
        // A receipt draft is seeded directly because no request is used to make one; the reset
        // must still clear it.
        synchronized (Store.LOCK) {
            Store.userByEmail("reset-rule@test").ledger.receiptDrafts.add(new JSONObject());
        }
        JSONObject intent = api(app, "POST", "/api/finance-mode/prepare", "targetMode", "lite");
        // The six values read in names() order; with one each of transaction, account, category
        // and rule seeded, the cards and schedules read 0.
        assertEquals("[1,1,0,1,0,1]", intent.getJSONObject("counts").toJSONArray(intent.getJSONObject("counts").names()).toString());
        // An unknown intent id gives 404, while confirming the real one a second time gives 409,
        // so an intent is used once.
        refused(app, 404, "POST", "/api/finance-mode/confirm", "id", UUID.randomUUID().toString(), "confirmed", true);
        api(app, "POST", "/api/finance-mode/confirm", "id", intent.getString("id"), "confirmed", true);
        refused(app, 409, "POST", "/api/finance-mode/confirm", "id", intent.getString("id"), "confirmed", true);
        JSONObject mode = api(app, "GET", "/api/finance-mode");
        // The revision starts at 1, as the backup test shows, and one confirmed switch raises it
        // to 2.
        assertEquals("lite 2", mode.getString("mode") + " " + mode.getInt("revision"));
        // Preparing the way back counts zero everywhere, and the draft list is empty, so the reset
        // cleared data the counts do not show.
        JSONObject counts = api(app, "POST", "/api/finance-mode/prepare", "targetMode", "pro").getJSONObject("counts");
        assertEquals("[0,0,0,0,0,0]", counts.toJSONArray(counts.names()).toString());
        synchronized (Store.LOCK) {
            assertTrue(Store.userByEmail("reset-rule@test").ledger.receiptDrafts.isEmpty());
        }
    }

    @Test
    public void backupOncePerRequestAndRestoreChecksRevision() throws Exception {
        AppDriver app = AppDriver.signIn("restore-rule@test");
        spend(app, "Sarapan", 1);
        String requestId = UUID.randomUUID().toString();
        api(app, "POST", "/api/finance-mode/backups", "requestId", requestId);
        // The same requestId sent twice makes only one backup.
        api(app, "POST", "/api/finance-mode/backups", "requestId", requestId);
        JSONArray backups = api(app, "GET", "/api/finance-mode/backups").getJSONArray("data");
        assertEquals(1, backups.length());
        // A spend after the backup gives the restore something to undo.
        spend(app, "Makan malam", 1);
        String path = "/api/finance-mode/backups/" + backups.getJSONObject(0).getString("id") + "/restore";
        String restoreId = UUID.randomUUID().toString();
        // Revision 0 is stale, so the restore is refused with the same message the UI shows.
        assertEquals("Data keuangan sudah berubah sejak dialog dibuka. Muat ulang halaman lalu coba lagi.",
                refused(app, 409, "POST", path, "requestId", restoreId, "revision", 0, "confirmed", true));
        api(app, "POST", path, "requestId", restoreId, "revision", 1, "confirmed", true);
        // The same restore requestId twice restores once: the revision ends at 2, not 3.
        api(app, "POST", path, "requestId", restoreId, "revision", 1, "confirmed", true);
        assertEquals(2, api(app, "GET", "/api/finance-mode").getInt("revision"));
        JSONArray rows = api(app, "GET", "/api/transactions/?page=1&limit=50&sort=date&order=desc").getJSONArray("data");
        assertEquals("1 Sarapan", rows.length() + " " + rows.getJSONObject(0).getString("description"));
        // The restore first backs up the current two-transaction state, and that backup is listed
        // first.
        backups = api(app, "GET", "/api/finance-mode/backups").getJSONArray("data");
        assertEquals(2, backups.length());
        assertEquals(2, backups.getJSONObject(0).getJSONObject("counts").getInt("transactions"));
    }

    @Test
    public void ruleIsValidWhileItsTargetsExistAndChecksUpdatedAt() throws Exception {
        AppDriver app = AppDriver.signIn("valid-rule@test");
        ModeJobsTest.pro(app, "valid-rule@test");
        String bank = account(app, "BCA");
        String wallet = account(app, "OVO");
        int own = api(app, "POST", "/api/categories", "label", "Kopi", "transactionType", "expense", "name", "kopi").getInt("id");
        // Three rules: category only, account only, and both.
        String byCategory = rule(app, "kopi", own, NULL);
        rule(app, "isi saldo", NULL, wallet);
        rule(app, "kopi bca", own, bank);
        // Deleting the category and the second account leaves every rule with a missing target;
        // the third is invalid through its category even though its account remains.
        api(app, "DELETE", "/api/categories/" + own);
        api(app, "DELETE", "/api/financial-accounts/" + wallet);
        JSONArray rules = api(app, "GET", "/api/personal-rules").getJSONArray("data");
        for (int i = 0; i < 3; i++) assertFalse(rules.getJSONObject(i).getBoolean("isValid"));
        // A missing category yields a null label, while a remaining account still reports its
        // name.
        assertTrue(rules.getJSONObject(0).isNull("categoryLabel"));
        assertEquals("BCA", rules.getJSONObject(2).getString("accountName"));
        // updatedAt serves as the concurrency token for PATCH and DELETE.
        String old = rules.getJSONObject(0).getString("updatedAt");
        // Pointing the rule at category 1 with the current token makes it valid again.
        api(app, "PATCH", "/api/personal-rules/" + byCategory, "phrase", "kopi", "categoryId", 1, "accountId", NULL, "isEnabled", true, "expectedUpdatedAt", old);
        JSONObject fixed = api(app, "GET", "/api/personal-rules").getJSONArray("data").getJSONObject(0);
        assertEquals("true Makanan & Minuman", fixed.getBoolean("isValid") + " " + fixed.getString("categoryLabel"));
        // The old token is stale after the PATCH and is refused with 409; the fresh token deletes.
        refused(app, 409, "DELETE", "/api/personal-rules/" + byCategory, "expectedUpdatedAt", old);
        api(app, "DELETE", "/api/personal-rules/" + byCategory, "expectedUpdatedAt", fixed.getString("updatedAt"));
        assertEquals(2, api(app, "GET", "/api/personal-rules").getJSONArray("data").length());
    }

    @Test
    public void suggestionNeedsThreeTransactionsWithTheSameCategory() throws Exception {
        AppDriver app = AppDriver.signIn("suggest-rule@test");
        // Two matching descriptions in category 2 (one differing in case and a trailing space)
        // plus one in category 7 give no three in one category, so nothing is suggested.
        spend(app, "Parkir", 2);
        spend(app, "parkir ", 2);
        spend(app, "Parkir", 7);
        assertEquals(0, suggestions(app).length());
        // A third spend in category 2 makes three, and the suggestion counts the variant spelling
        // too.
        spend(app, "Parkir", 2);
        JSONObject found = suggestions(app).getJSONObject(0);
        assertEquals("Parkir 3 Transportasi", found.getString("phrase") + " " + found.getInt("evidenceCount") + " " + found.getString("categoryLabel"));
        // A rule with the same phrase in capitals removes the suggestion, so phrases compare
        // without case.
        rule(app, "PARKIR", 2, NULL);
        assertEquals(0, suggestions(app).length());
    }

    private static JSONArray suggestions(AppDriver app) throws Exception {
        return api(app, "GET", "/api/personal-rules/suggestions").getJSONArray("data");
    }

    /**
     * Fails with an AssertionError if the call succeeds; otherwise it checks the status and
     * returns the message.
     */
    private static String refused(AppDriver app, int status, String method, String path, Object... body) throws Exception {
        try {
            api(app, method, path, body);
        } catch (ApiClient.ApiException error) {
            assertEquals(status, error.status);
            return error.getMessage();
        }
        throw new AssertionError(path + " was not refused");
    }
}
