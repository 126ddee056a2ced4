/*
 * Part of the backend stand-in (see StubServer): one user's finance data, kept as JSON records so a
 * backup is a plain snapshot. Transactions, accounts (credit cards included, as type credit-card),
 * cards (their bills, payments and adjustments inside), own categories, investment schedules,
 * personal rules and receipt drafts.
 */
package stub.backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Ledger {
    public List<JSONObject> transactions = new ArrayList<>();
    public List<JSONObject> accounts = new ArrayList<>();
    public List<JSONObject> cards = new ArrayList<>();
    public List<JSONObject> categories = new ArrayList<>();
    public List<JSONObject> schedules = new ArrayList<>();
    public List<JSONObject> rules = new ArrayList<>();
    public List<JSONObject> receiptDrafts = new ArrayList<>();

    public JSONObject snapshot() throws Exception {
        return new JSONObject().put("transactions", new JSONArray(transactions.toString()))
                .put("accounts", new JSONArray(accounts.toString())).put("cards", new JSONArray(cards.toString()))
                .put("categories", new JSONArray(categories.toString()))
                .put("schedules", new JSONArray(schedules.toString())).put("rules", new JSONArray(rules.toString()));
    }

    public static Ledger restore(JSONObject snapshot) throws Exception {
        Ledger ledger = new Ledger();
        ledger.transactions = list(snapshot.optJSONArray("transactions"));
        ledger.accounts = list(snapshot.optJSONArray("accounts"));
        ledger.cards = list(snapshot.optJSONArray("cards"));
        ledger.categories = list(snapshot.optJSONArray("categories"));
        ledger.schedules = list(snapshot.optJSONArray("schedules"));
        ledger.rules = list(snapshot.optJSONArray("rules"));
        return ledger;
    }

    public JSONObject counts() throws Exception {
        return new JSONObject().put("transactions", transactions.size())
                .put("accounts", accounts.stream().filter(item -> !"credit-card".equals(item.optString("type"))).count())
                .put("creditCards", cards.size()).put("categories", categories.size())
                .put("investmentSchedules", schedules.size()).put("personalRules", rules.size());
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optJSONObject(i));
        return result;
    }

    public static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) if (item.optString("id").equals(id)) return item;
        return null;
    }

    /** The item with the id, refused with 404 and the given message when there is none. */
    public static JSONObject find(List<JSONObject> items, String id, String missing) throws Fail {
        JSONObject item = find(items, id);
        if (item == null) throw new Fail(404, missing);
        return item;
    }
}
