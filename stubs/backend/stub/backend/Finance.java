/*
 * Part of the backend stand-in (see StubServer): the finance rules that several routes share
 * (categories, accounts, transactions and their balance effects, reports). Owned by issue 4.
 */
package stub.backend;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;

public final class Finance {
    private Finance() {}

    /** Built-in categories (userId null) plus the user's own. */
    public static List<JSONObject> categories(Store.User user) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    /** A category the user may use, or null. */
    public static JSONObject category(Store.User user, int id) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    /** The user's default account (Pro), or null. */
    public static JSONObject defaultAccount(Store.User user) {
        throw new UnsupportedOperationException("issue 4");
    }

    /**
     * Records a transaction from a body shaped like POST /api/transactions/ ({description, amount,
     * date, type, categoryId, accountId?, affectsBalance?, currency?}), applies its balance effect
     * and returns the stored row; refuses bad input with a 4xx Fail.
     */
    public static JSONObject addTransaction(Store.User user, JSONObject body) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }

    /** The full report object (§R) over the inclusive Jakarta dates, optionally for one account. */
    public static JSONObject report(Store.User user, LocalDate from, LocalDate to, String accountId) throws Exception {
        throw new UnsupportedOperationException("issue 4");
    }
}
