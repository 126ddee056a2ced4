/*
 * Drives the transaction activity screen. show builds a filtered, paged GET request from the
 * filter fields held on this instance, draws each returned item as a card through row, and adds
 * paging buttons. The filter form and the add/edit form both load categories first, plus accounts
 * when activity.pro is set, before building their forms. Submitting filters rewrites the shared
 * fields and reloads page one; submitting the editor sends a POST or PATCH and then runs the
 * caller's refresh callback. Without pro, the screen is limited to expenses and hides account
 * options.
 */
package fun.brinolia.catatin;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class FinanceTransactions {
    private final FinanceScreens finance;
    private final NativeActivity activity;
    private final NativeUi ui;
    /**
     * Current page, starting at 1; each filter change resets it to 1 so a narrower result set
     * doesn't open past its last page.
     */
    private int pageNumber = 1;
    /**
     * Filter state shared by show, the filter form and the clear button. An empty string means no
     * filter, and from/to hold yyyy-MM-dd dates that show turns into timestamps.
     */
    private String type = "", category = "", account = "", from = "", to = "", search = "", sort = "date", order = "desc";

    FinanceTransactions(FinanceScreens finance) {
        this.finance = finance;
        activity = finance.activity;
        ui = finance.ui;
    }

    /**
     * Opens the list for one account from page 1 and keeps the other filters; the account only
     * reaches the request when activity.pro is set.
     */
    void forAccount(String accountId) {
        account = accountId;
        pageNumber = 1;
        show();
    }

    /**
     * Rebuilds the whole page on each call, and each state-changing button below calls it again to
     * redraw.
     */
    void show() {
        LinearLayout page = activity.page("Aktivitas", "Pemasukan dan pengeluaran yang telah dicatat");
        // Passing show as the after-callback reloads this list once the new transaction is saved.
        ui.button(page, "Tambah transaksi", () -> edit(null, this::show)).setEnabled(activity.canWrite);
        ui.button(page, "Cari & filter", this::filters);
        // Restores the defaults declared on the fields, including date/desc sorting.
        ui.button(page, "Hapus filter", () -> {
            search = "";
            to = "";
            from = "";
            account = "";
            category = "";
            type = "";
            sort = "date";
            order = "desc";
            pageNumber = 1;
            show();
        });
        ui.button(page, "Muat ulang", this::show);
        if (!activity.canWrite) ui.muted(page, "Pencatatan baru tersedia dengan langganan aktif.");
        // The fixed page size of 50 is what the Next button's check and the search note below rely
        // on.
        String path = "/api/transactions/?page=" + pageNumber + "&limit=50&sort=" + sort + "&order=" + order;
        // Without pro, the request is pinned to expenses whatever type holds, so a stored income
        // filter has no effect.
        String effectiveType = activity.pro ? type : "expense";
        if (!effectiveType.isEmpty()) path += "&type=" + effectiveType;
        if (activity.pro && !account.isEmpty()) path += "&accountId=" + FinanceScreens.encode(account);
        if (!category.isEmpty()) path += "&category=" + FinanceScreens.encode(category);
        // A start date of the form YYYY-MM-DD is sent as YYYY-MM-DDT00:00:00+07:00, the start of
        // that day in Jakarta.
        if (!from.isEmpty()) path += "&from=" + FinanceScreens.encode(FinanceValues.timestamp(from));
        // The end date covers the whole selected day in Jakarta time.
        if (!to.isEmpty()) path += "&to=" + FinanceScreens.encode(to + "T23:59:59.999+07:00");
        // Placeholder removed when the response arrives; rows are then appended below the buttons.
        TextView loading = ui.muted(page, "Memuat aktivitas…");
        activity.request("GET", path, null, response -> {
            page.removeView(loading);
            List<JSONObject> items = FinanceScreens.objects(response.optJSONArray("data"));
            boolean hasItems = false;
            for (JSONObject transaction : items) {
                // Second guard for non-pro users: income rows are dropped even if the server
                // returns them.
                if (!activity.pro && "income".equals(transaction.optString("type"))) continue;
                String content = (transaction.optString("description") + " " + transaction.optString("category")).toLowerCase(Locale.ROOT);
                // Search is matched locally and case-insensitively against description plus
                // category, only within this page's 50 items, not the whole result set.
                if (!search.isEmpty() && !content.contains(search.toLowerCase(Locale.ROOT))) continue;
                hasItems = true;
                row(page, transaction, this::show);
            }
            if (!hasItems)
                ui.muted(page, search.isEmpty() ? "Belum ada transaksi yang sesuai filter." : "Tidak ada hasil pencarian pada halaman ini.");
            JSONObject meta = response.optJSONObject("meta");
            // Without meta, the total falls back to this page's count, so Next is enabled only if
            // pageNumber × 50 is below that count.
            int totalItems = meta == null ? items.size() : meta.optInt("total");
            ui.muted(page, "Halaman " + pageNumber + " · " + totalItems + " transaksi" + (search.isEmpty() ? "" : " · Pencarian pada 50 transaksi halaman ini"));
            ui.button(page, "Sebelumnya", () -> {
                pageNumber--;
                show();
            }).setEnabled(pageNumber > 1);
            // Example: with 120 items, page 2 gives 100 < 120 so Next is enabled, while page 3
            // gives 150 and disables it.
            ui.button(page, "Berikutnya", () -> {
                pageNumber++;
                show();
            }).setEnabled(pageNumber * 50 < totalItems);
        });
    }

    /**
     * Draws one transaction card. refresh runs after a successful delete and is handed to the
     * editor, so the caller decides what to reload.
     */
    void row(LinearLayout page, JSONObject transaction, Runnable refresh) {
        LinearLayout card = ui.card(page);
        ui.heading(card, transaction.optString("description", "Transaksi"));
        boolean income = "income".equals(transaction.optString("type"));
        // Income is shown in mint and any other type as an expense in red; currency defaults to
        // IDR when missing.
        ui.text(card, (income ? "Pemasukan " : "Pengeluaran ") + FinanceValues.money(transaction.opt("amount"), transaction.optString("currency", "IDR"))).setTextColor(income ? NativeUi.MINT : NativeUi.RED);
        ui.muted(card, FinanceValues.transactionDate(transaction.optString("date")) + " · " + transaction.optString("category", "Lainnya"));
        // affectsBalance defaults to true, so only an explicit false marks a record that leaves
        // balances unchanged.
        if (activity.pro && !transaction.optBoolean("affectsBalance", true)) ui.muted(card, "Catatan tanpa perubahan saldo");
        ui.button(card, "Edit transaksi", () -> edit(transaction, refresh)).setEnabled(activity.canWrite);
        // The DELETE is sent only after confirmation, and refresh runs in its success callback.
        ui.button(card, "Hapus", () -> activity.confirm("Hapus transaksi?", transaction.optString("description") + " · " + FinanceValues.money(transaction.opt("amount"), transaction.optString("currency", "IDR")) + ". Saldo rekening akan disesuaikan jika transaksi ini memengaruhi saldo.",
                () -> activity.request("DELETE", "/api/transactions/" + transaction.optString("id"), null, result -> refresh.run()))).setEnabled(activity.canWrite);
    }

    /**
     * Loads categories, then accounts for pro users, before opening the editor; a null transaction
     * means creating one, and non-pro users get an empty account list.
     */
    void edit(JSONObject transaction, Runnable after) {
        activity.request("GET", "/api/categories/", null, cats -> {
            List<JSONObject> categories = FinanceScreens.objects(cats.optJSONArray("data"));
            if (activity.pro)
                activity.request("GET", "/api/financial-accounts/", null, accountResponse -> showEditor(transaction, categories, FinanceScreens.objects(accountResponse.optJSONArray("data")), after));
            else
                showEditor(transaction, categories, new ArrayList<>(), after);
        });
    }

    /**
     * Builds the add/edit form from current, an empty object when adding, and checks the
     * submission before sending it.
     */
    private void showEditor(JSONObject transaction, List<JSONObject> categories, List<JSONObject> accounts, Runnable after) {
        boolean editing = transaction != null;
        JSONObject current = editing ? transaction : new JSONObject();
        // Accounts are narrowed to the transaction's currency, IDR by default, so only a
        // matching-currency account can be chosen.
        String currency = current.optString("currency", "IDR");
        List<JSONObject> sameCurrencyAccounts = new ArrayList<>();
        for (JSONObject accountItem : accounts) {
            if (currency.equals(accountItem.optString("currency", "IDR"))) sameCurrencyAccounts.add(accountItem);
        }
        NativeUi.Form form = ui.form();
        // The amount label shows Rp for IDR and the bare currency code otherwise.
        form.text("description", "Keterangan", current.optString("description"), true).number("amount", "Nominal (" + ("IDR".equals(currency) ? "Rp" : currency) + ")", current.optString("amount"), true)
                .date("date", "Tanggal transaksi", FinanceValues.transactionDate(current.optString("date", FinanceValues.today())), true);
        form.select("type", "Jenis transaksi", activity.pro ? new String[]{"expense", "income"} : new String[]{"expense"}, activity.pro ? new String[]{"Pengeluaran", "Pemasukan"} : new String[]{"Pengeluaran"}, current.optString("type", "expense"));
        // The leading empty id leaves no category chosen on new records; that id then fails the
        // find check on submit.
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        ids.add("");
        labels.add("Pilih kategori");
        for (JSONObject catItem : categories) {
            String catType = catItem.optString("transactionType");
            // Non-pro users don't see income categories or one whose trimmed name equals transfer
            // in any letter case.
            if (!activity.pro && ("income".equals(catType) || "transfer".equalsIgnoreCase(catItem.optString("name").trim()))) continue;
            ids.add(catItem.optString("id"));
            labels.add(catItem.optString("label") + ("income".equals(catType) ? " (Pemasukan)" : "expense".equals(catType) ? " (Pengeluaran)" : ""));
        }
        form.select("categoryId", "Kategori", ids.toArray(new String[0]), labels.toArray(new String[0]), current.optString("categoryId"));
        // Without a stored accountId, the account flagged isDefault is preselected, or none if no
        // account is flagged.
        if (activity.pro) FinanceScreens.selectAccounts(form, "accountId", "Rekening", sameCurrencyAccounts, current.optString("accountId", defaultAccount(sameCurrencyAccounts)), false);
        // Offered only when creating; when editing, affectsBalance is not set from this form.
        if (!editing && activity.pro) form.check("alreadyIncluded", "Sudah termasuk saldo: catat tanpa mengubah saldo", false);
        if (editing && activity.pro && !current.optBoolean("affectsBalance", true)) ui.muted(form.view, "Transaksi ini tetap berupa catatan tanpa perubahan saldo.");
        activity.edit(editing ? "Edit transaksi" : "Tambah transaksi", form, (values, done) -> {
            // Zero is not allowed here, and an invalid amount throws before any request is made.
            values.put("amount", FinanceValues.amount(values.get("amount"), false));
            values.put("date", FinanceValues.timestamp(values.getString("date")));
            String selectedType = activity.pro ? values.optString("type") : "expense";
            values.put("type", selectedType);
            JSONObject category = find(categories, values.optString("categoryId"));
            // The empty placeholder id, or an id missing from the loaded categories, is rejected
            // here.
            if (category == null) throw new IllegalArgumentException("Pilih kategori transaksi.");
            String categoryType = category.optString("transactionType");
            // Only income and expense categories must match the chosen type; a category with any
            // other transactionType passes with either.
            if (("income".equals(categoryType) || "expense".equals(categoryType)) && !categoryType.equals(selectedType))
                throw new IllegalArgumentException("Jenis kategori tidak sesuai. Pilih kategori " + ("income".equals(selectedType) ? "pemasukan." : "pengeluaran."));
            // The select holds the id as a string; it is sent as a number.
            values.put("categoryId", category.getInt("id"));
            if (activity.pro) {
                // The account must be one of the same-currency accounts offered in the form.
                JSONObject selectedAccount = find(sameCurrencyAccounts, values.optString("accountId"));
                if (selectedAccount == null) throw new IllegalArgumentException("Pilih rekening transaksi.");
                boolean creditCard = "credit-card".equals(selectedAccount.optString("type"));
                if (creditCard && "income".equals(selectedType)) throw new IllegalArgumentException("Pemasukan tidak dapat masuk ke kartu kredit.");
                if (!editing) {
                    boolean already = values.optBoolean("alreadyIncluded");
                    // Example: ticking alreadyIncluded on a credit-card or non-IDR account, or
                    // with the category named transfer, throws; otherwise affectsBalance becomes
                    // false.
                    if (already && (creditCard || !"IDR".equals(selectedAccount.optString("currency")) || "transfer".equals(category.optString("name"))))
                        throw new IllegalArgumentException("Catatan tanpa saldo hanya untuk transaksi biasa pada rekening rupiah, bukan kartu kredit atau transfer.");
                    values.put("affectsBalance", !already);
                }
            } else {
                // Non-pro submissions carry no account and no balance flag.
                values.remove("accountId");
                values.remove("affectsBalance");
            }
            // alreadyIncluded is only a form flag; by now it has been turned into affectsBalance
            // for new pro records.
            values.remove("alreadyIncluded");
            // New records are stored as IDR; edits don't set currency here.
            if (!editing) values.put("currency", "IDR");
            // Edits PATCH the record by id and new records POST to the collection; on success done
            // runs before after.
            activity.request(editing ? "PATCH" : "POST", "/api/transactions/" + (editing ? current.optString("id") : ""), values, result -> {
                done.run();
                after.run();
            });
        });
    }

    /**
     * Loads the same lists as edit before opening the filter form.
     */
    private void filters() {
        activity.request("GET", "/api/categories/", null, cats -> {
            List<JSONObject> categories = FinanceScreens.objects(cats.optJSONArray("data"));
            if (activity.pro) activity.request("GET", "/api/financial-accounts/", null, accountResponse -> filterForm(categories, FinanceScreens.objects(accountResponse.optJSONArray("data"))));
            else filterForm(categories, new ArrayList<>());
        });
    }

    /**
     * Prefilled from the current filters; unlike the editor, categories are keyed by name rather
     * than id and income categories aren't hidden.
     */
    private void filterForm(List<JSONObject> categories, List<JSONObject> accounts) {
        NativeUi.Form form = ui.form();
        form.text("search", "Cari keterangan pada halaman", search, false);
        form.select("type", "Jenis", activity.pro ? new String[]{"", "expense", "income"} : new String[]{"expense"}, activity.pro ? new String[]{"Semua jenis", "Pengeluaran", "Pemasukan"} : new String[]{"Pengeluaran"}, type);
        List<String> names = new ArrayList<>(), labels = new ArrayList<>();
        names.add("");
        labels.add("Semua kategori");
        for (JSONObject catItem : categories) {
            names.add(catItem.optString("name"));
            labels.add(catItem.optString("label"));
        }
        form.select("category", "Kategori", names.toArray(new String[0]), labels.toArray(new String[0]), category);
        if (activity.pro) FinanceScreens.selectAccounts(form, "accountId", "Rekening", accounts, account, true);
        form.date("from", "Mulai (opsional)", from, false).date("to", "Sampai (opsional)", to, false);
        form.select("sort", "Urutkan", new String[]{"date", "amount", "created_at"}, new String[]{"Tanggal transaksi", "Nominal", "Waktu dicatat"}, sort);
        form.select("order", "Urutan", new String[]{"desc", "asc"}, new String[]{"Terbesar / terbaru", "Terkecil / terlama"}, order);
        activity.edit("Filter aktivitas", form, (values, done) -> {
            String nextFrom = values.optString("from"), nextTo = values.optString("to");
            // Each non-empty date is parsed only to check it, so a bad date throws here.
            if (!nextFrom.isEmpty()) FinanceValues.date(nextFrom);
            if (!nextTo.isEmpty()) FinanceValues.date(nextTo);
            // Plain string comparison works because yyyy-MM-dd strings sort in date order; equal
            // dates pass.
            if (!nextFrom.isEmpty() && !nextTo.isEmpty() && nextFrom.compareTo(nextTo) > 0)
                throw new IllegalArgumentException("Tanggal akhir harus setelah tanggal mulai.");
            // Fields are assigned only after every check passes, so a rejected submission leaves
            // the current filters as they were.
            search = values.optString("search");
            type = values.optString("type");
            category = values.optString("category");
            // Non-pro users can't set an account filter, so any earlier one is cleared.
            account = activity.pro ? values.optString("accountId") : "";
            from = nextFrom;
            to = nextTo;
            sort = values.optString("sort", "date");
            order = values.optString("order", "desc");
            pageNumber = 1;
            done.run();
            show();
        });
    }

    /**
     * Linear search comparing ids as strings; returns null when none matches, and id must be
     * non-null.
     */
    static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items)
            if (id.equals(item.optString("id"))) return item;
        return null;
    }

    /**
     * Returns the id of the first account flagged isDefault, or an empty string when none is.
     */
    private static String defaultAccount(List<JSONObject> accounts) {
        for (JSONObject item : accounts)
            if (item.optBoolean("isDefault")) return item.optString("id");
        return "";
    }

}
