/*
 * Validates and normalizes the receipt confirmation form before it is posted, and supplies the
 * category list and labels the review form shows. prepare rewrites the body in place and stops at
 * the first invalid field with an IllegalArgumentException whose message is shown to the user.
 * find matches by id string. categories drops transfer, and for free users drops income, so the
 * form offers only choices prepare can accept.
 */
package fun.brinolia.catatin;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeReceiptInput {
    private NativeReceiptInput() {}

    /**
     * Fields are rewritten in order, so body may already hold the normalized amount when a later
     * check throws.
     */
    static void prepare(JSONObject body, boolean pro, JSONArray categories, JSONArray accounts, String requestId, LocalDate today) throws JSONException {
        body.put("amount", FinanceValues.amount(body.opt("amount"), false));
        String description = body.optString("description").trim();
        // The description is trimmed first, so blank text fails and 1 to 500 characters pass.
        if (description.isEmpty() || description.length() > 500) throw new IllegalArgumentException("Keterangan harus berisi 1–500 karakter.");
        body.put("description", description);
        LocalDate date = FinanceValues.date(body.optString("date"));
        if (date.isAfter(today)) throw new IllegalArgumentException("Tanggal struk tidak boleh di masa depan.");
        // Free users are always recorded as expense, whatever the body holds.
        String type = pro ? body.optString("type") : "expense";
        if (!"expense".equals(type) && !"income".equals(type)) throw new IllegalArgumentException("Pilih jenis transaksi.");
        JSONObject category = find(categories, body.optString("categoryId"));
        // The transfer category is rejected here too, even if it reaches the body without coming
        // from the form list.
        if (category == null || "transfer".equals(category.optString("name"))) throw new IllegalArgumentException("Pilih kategori transaksi yang tersedia.");
        // A category with no transactionType accepts either type; one that has a type must match
        // the chosen type.
        String categoryType = category.isNull("transactionType") ? "" : category.optString("transactionType");
        if (!categoryType.isEmpty() && !categoryType.equals(type)) throw new IllegalArgumentException("Jenis transaksi tidak cocok dengan kategori yang dipilih.");
        // Pro users need an account from the list in rupiah, and income may not go to a
        // credit-card account; free users get a JSON null account.
        if (pro) {
            JSONObject account = find(accounts, body.optString("accountId"));
            if (account == null) throw new IllegalArgumentException("Pilih rekening terlebih dahulu.");
            if (!"IDR".equals(account.optString("currency"))) throw new IllegalArgumentException("Struk saat ini hanya mendukung rekening rupiah.");
            if ("income".equals(type) && "credit-card".equals(account.optString("type"))) throw new IllegalArgumentException("Pembayaran kartu kredit harus dicatat melalui menu pembayaran kartu.");
        } else body.put("accountId", JSONObject.NULL);
        // getInt throws if the stored category id is not numeric.
        body.put("categoryId", category.getInt("id")); body.put("type", type);
        body.put("date", FinanceValues.timestamp(date.toString())); body.put("requestId", requestId);
    }

    /**
     * Returns the first item whose id, read as a string, equals target; returns null for a null
     * array or no match.
     */
    static JSONObject find(JSONArray items, String target) {
        for (int i = 0; items != null && i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null && target.equals(item.optString("id"))) return item; }
        return null;
    }
    static JSONArray categories(JSONArray source, boolean pro) {
        JSONArray result = new JSONArray();
        // Non-object entries are skipped as well as excluded categories.
        for (int i = 0; source != null && i < source.length(); i++) { JSONObject item = source.optJSONObject(i); if (item != null && !"transfer".equals(item.optString("name")) && (pro || !"income".equals(item.optString("transactionType")))) result.put(item); }
        return result;
    }
    static String[] categoryLabels(JSONArray categories) {
        // Slot 0 holds the "not chosen" label, so the array is one longer than the category list
        // and label i+1 belongs to category i.
        String[] labels = new String[(categories == null ? 0 : categories.length()) + 1]; labels[0] = "Tidak dipilih";
        for (int i=0;categories!=null&&i<categories.length();i++) { labels[i+1]=categories.optJSONObject(i).optString("label"); String type=categories.optJSONObject(i).optString("transactionType"); if ("expense".equals(type)) labels[i+1]+=" · Pengeluaran"; if ("income".equals(type)) labels[i+1]+=" · Pemasukan"; }
        return labels;
    }
}
