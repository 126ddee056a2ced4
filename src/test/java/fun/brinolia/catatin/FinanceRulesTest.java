/*
 * Checks the balance, sum, schedule and delete rules directly through the activity's ApiClient,
 * with no UI steps. It reuses FinanceJobsTest's `user`, `account` and `seed` helpers. Each test
 * stores its driver in `app`, which `call` needs, so it must be assigned before any helper here
 * runs. Request bodies are written as lenient JSON strings and parsed by org.json. `refused`
 * asserts the exact HTTP status and returns the message. `balances` joins account balances into
 * one space-separated string for compact comparison.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Finance;

/** The finance rules the jobs rest on, asked of the stand-in over HTTPS through the app's ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class FinanceRulesTest {
    static final LocalDate TODAY = FinanceJobsTest.TODAY;
    private AppDriver app;

    private JSONObject call(String method, String path, String body) throws Exception {
        return app.activity.api.request(method, path, body == null ? null : new JSONObject(body));
    }

    /**
     * The AssertionError is thrown after the try, so the catch never swallows it. A request that
     * succeeds fails the test, while one refused with another status fails on the status check.
     */
    private String refused(int status, String method, String path, String body) throws Exception {
        try {
            call(method, path, body);
        } catch (ApiClient.ApiException error) {
            assertEquals(status, error.status);
            return error.getMessage();
        }
        throw new AssertionError(path + " not refused");
    }

    private String add(String type, int amount, int category, String account, Object date, String extra) throws Exception {
        // The account id and date are quoted in the body. `extra` must start with a comma, such as
        // ",affectsBalance:false".
        return call("POST", "/api/transactions/", "{description:T,amount:" + amount + ",type:" + type + ",categoryId:" + category
                + ",accountId:'" + account + "',date:'" + date + "'" + extra + "}").getString("id");
    }

    /** The balances of the given accounts, in that order. */
    private String balances(String... ids) throws Exception {
        StringBuilder result = new StringBuilder();
        // Fetches the account list again for each id, so the output follows the order of `ids`
        // rather than the list's order. An unknown id adds nothing.
        for (String id : ids)
            for (JSONObject item : FinanceScreens.objects(call("GET", "/api/financial-accounts", null).getJSONArray("data")))
                if (item.getString("id").equals(id)) result.append(item.get("balance")).append(' ');
        return result.toString().trim();
    }

    @Test
    public void balanceEffectsAndTheirUndo() throws Exception {
        app = FinanceJobsTest.user("rules-balance@test", true);
        String bank = FinanceJobsTest.account(app, "BCA", "bank", 100000);
        FinanceJobsTest.seed("rules-balance@test", 0, null);
        String spent = add("expense", 30000, 1, bank, TODAY, "");
        add("income", 50000, 8, bank, TODAY, "");
        String free = add("expense", 10000, 1, bank, TODAY, ",affectsBalance:false");
        // 100,000 − 30,000 + 50,000 = 120,000. The 10,000 expense with `affectsBalance:false`
        // leaves the bank unchanged, and k1 was seeded at 0.
        assertEquals("120000 0", balances(bank, "k1"));
        call("PATCH", "/api/transactions/" + spent, "{amount:40000,accountId:k1}");
        // Moving the expense to k1 and raising it to 40,000 gives the bank its 30,000 back
        // (150,000) and charges the card −40,000.
        assertEquals("150000 -40000", balances(bank, "k1"));
        // Changing the expense, which is now on the card, to income is refused with 400.
        refused(400, "PATCH", "/api/transactions/" + spent, "{type:income,categoryId:8}");
        call("DELETE", "/api/transactions/" + spent, null);
        call("DELETE", "/api/transactions/" + free, null);
        // Deleting the expense returns the card to 0. Deleting the no-balance expense leaves the
        // bank at 150,000, because it never moved it.
        assertEquals("150000 0", balances(bank, "k1"));
        // The opening balance is no income.
        assertEquals(50000, call("GET", "/api/transactions/stats?from=" + TODAY + "&to=" + TODAY, null).getJSONObject("summary").getInt("totalIncome"));
    }

    @Test
    public void statsAndReportSums() throws Exception {
        app = FinanceJobsTest.user("rules-sums@test", true);
        String bank = FinanceJobsTest.account(app, "BCA", "bank", 0), other = FinanceJobsTest.account(app, "Dana", "e-wallet", 0);
        LocalDate first = TODAY.minusDays(1);
        add("expense", 60000, 2, bank, first, "");
        add("income", 100000, 8, bank, TODAY, "");
        // 17:30 UTC the day before is 00:30 in Jakarta: today, and the newest row.
        add("expense", 40000, 1, bank, first + "T17:30:00Z", "");
        // Falls two days back, outside the first-to-today range, and is excluded from every sum
        // below.
        add("expense", 99000, 1, bank, first.minusDays(1), "");
        // On a second account, so it is excluded from the bank-filtered stats but included in the
        // all-account report and the food list.
        add("expense", 7000, 1, other, TODAY, "");
        JSONObject stats = call("GET", "/api/transactions/stats?from=" + first + "&to=" + TODAY + "&accountId=" + bank, null);
        // For the bank within the range: income 100,000, expenses 60,000 + 40,000 = 100,000, so
        // the net and the rate are 0 over 3 rows. Category 2 takes 60% and category 1 takes 40%.
        assertEquals("{\"totalIncome\":100000,\"totalExpense\":100000,\"netSavings\":0,\"savingsRate\":0,\"transactionCount\":3}"
                + "[{\"date\":\"" + first + "\",\"income\":0,\"expense\":60000},{\"date\":\"" + TODAY + "\",\"income\":100000,\"expense\":40000}]"
                + "[{\"label\":\"Transportasi\",\"amount\":60000,\"percentage\":60},{\"label\":\"Makanan & Minuman\",\"amount\":40000,\"percentage\":40}]",
                "" + stats.get("summary") + stats.get("daily") + stats.get("categories"));
        JSONObject report = call("GET", "/api/reports/?from=" + first + "&to=" + TODAY, null);
        // The insight's share is taken over all accounts: 60,000 / (100,000 + 7,000) ≈ 56.1%.
        assertEquals("[{\"name\":\"BCA\",\"income\":100000,\"expense\":100000,\"net\":0},{\"name\":\"Dana\",\"income\":0,\"expense\":7000,\"net\":-7000}]"
                + TODAY + "T00:30:00+07:00 Pengeluaran terbesar ada di kategori Transportasi: Rp60.000 (56.1% dari total pengeluaran).",
                report.get("accounts") + report.getJSONArray("transactions").getJSONObject(0).getString("date") + " " + report.getJSONArray("insights").get(0));
        // The food rows from the start of the first day to the end of today are the 40,000 and the
        // 7,000, while the 99,000 falls before the range. Sorted by amount ascending, 7,000 comes
        // first.
        JSONObject list = call("GET", "/api/transactions/?sort=amount&order=asc&category=food&from=" + FinanceScreens.encode(FinanceValues.timestamp(first.toString()))
                + "&to=" + FinanceScreens.encode(TODAY + "T23:59:59.999+07:00"), null);
        assertEquals("2 7000", list.getJSONObject("meta").get("total") + " " + list.getJSONArray("data").getJSONObject(0).get("amount"));
        // A range whose start is after its end is refused.
        refused(400, "GET", "/api/reports/?from=" + TODAY + "&to=" + first, null);
    }

    @Test
    public void scheduleDates() throws Exception {
        app = FinanceJobsTest.user("rules-schedule@test", true);
        String past = FinanceJobsTest.account(app, "Bibit", "investment", 0), leap = FinanceJobsTest.account(app, "Reksa", "investment", 0);
        YearMonth start = YearMonth.from(TODAY).minusMonths(3);
        call("POST", "/api/investment-schedules/", "{amount:100000,dayOfMonth:31,startMonth:'" + start + "',accountId:'" + past + "'}");
        // Day 30 does not exist in February of a leap year, so the run falls on the 29th, that
        // month's last day.
        assertEquals("2096-02-29", call("POST", "/api/investment-schedules/", "{amount:5,dayOfMonth:30,startMonth:'2096-02',accountId:'" + leap + "'}").get("nextRunDate"));
        // Each due month ran once, on the 31st or the month's last day.
        StringBuilder expected = new StringBuilder(), dates = new StringBuilder();
        LocalDate run = Finance.runDate(start, 31);
        // Builds the expected run dates the same way the backend does: one per month from the
        // start month through today, each at midnight Jakarta time. `run` ends at the first future
        // run, which must equal the schedule's `nextRunDate`.
        for (; !run.isAfter(TODAY); run = Finance.runDate(YearMonth.from(run).plusMonths(1), 31)) expected.append(run).append("T00:00:00+07:00 ");
        for (JSONObject row : FinanceScreens.objects(call("GET", "/api/transactions/?accountId=" + past + "&sort=date&order=asc", null).getJSONArray("data")))
            dates.append(row.get("date")).append(' ');
        assertEquals(expected + "next " + run, dates + "next " + call("GET", "/api/investment-schedules/", null).getJSONArray("data").getJSONObject(0).get("nextRunDate"));
        // A day of 32 is refused whatever the start month.
        refused(400, "POST", "/api/investment-schedules/", "{amount:1,dayOfMonth:32,startMonth:'2030-01',accountId:'" + leap + "'}");
    }

    @Test
    public void refusedDeletes() throws Exception {
        app = FinanceJobsTest.user("rules-delete@test", true);
        String main = FinanceJobsTest.account(app, "BCA", "bank", 0), used = FinanceJobsTest.account(app, "Dana", "e-wallet", 0);
        String scheduled = FinanceJobsTest.account(app, "Bibit", "investment", 0), payer = FinanceJobsTest.account(app, "Kas", "cash", 0);
        add("expense", 1000, 1, used, TODAY, "");
        call("POST", "/api/investment-schedules/", "{amount:1000,dayOfMonth:1,startMonth:'2099-01',accountId:'" + scheduled + "'}");
        synchronized (stub.backend.Store.LOCK) {
            // Writes a card payment whose source is `payer` straight into `Store`, so the account
            // is in use without going through the card API.
            stub.backend.Store.userByEmail("rules-delete@test").ledger.cards.add(new JSONObject("{id:k1,payments:[{amount:1,sourceAccountId:'" + payer + "'}]}"));
        }
        // Each account is in use in one way, through a transaction, a schedule or a card payment
        // source, and each delete gets 409.
        for (String id : new String[]{used, scheduled, payer}) refused(409, "DELETE", "/api/financial-accounts/" + id, null);
        call("PATCH", "/api/financial-accounts/" + used, "{isDefault:true}");
        // The first account was the main one. Once `used` is made main, the first account has
        // nothing attached and can be deleted.
        call("DELETE", "/api/financial-accounts/" + main, null);
        // Splitting on the flag gives one more piece than there are matches, so exactly one
        // account is main.
        assertEquals(1, call("GET", "/api/financial-accounts", null).toString().split("\"isDefault\":true").length - 1);
        // Category 1 is one of the seeded categories the earlier tests use. Deleting it is
        // forbidden with 403 rather than reported as a conflict.
        refused(403, "DELETE", "/api/categories/1", null);
    }
}
