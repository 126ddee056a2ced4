package fun.brinolia.catatin;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Screen for listing, filtering, adding, editing and deleting transactions. Filter and paging
 * state lives in these fields and is kept across show() calls; pageNumber starts at 1.
 */
final class FinanceTransactions {
    private final FinanceScreens finance;
    private final NativeActivity a;
    private final NativeUi ui;
    private int pageNumber = 1;
    private String type = "", category = "", account = "", from = "", to = "", search = "", sort = "date", order = "desc";

    FinanceTransactions(FinanceScreens finance) {
        this.finance = finance;
        a = finance.activity;
        ui = finance.ui;
    }

    /**
     * Limits the list to one account and restarts at the first page. The other filters stay as
     * they were.
     */
    void forAccount(String accountId) {
        account = accountId;
        pageNumber = 1;
        show();
    }

    void show() {
        LinearLayout l = a.page("Aktivitas", "Pemasukan dan pengeluaran yang telah dicatat");
        ui.button(l, "Tambah transaksi", () -> edit(null, this::show)).setEnabled(a.canWrite);
        ui.button(l, "Cari & filter", this::filters);
        // Resets every filter and the paging, and restores newest-first date order.
        ui.button(l, "Hapus filter", () -> {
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
        ui.button(l, "Muat ulang", this::show);
        if (!a.canWrite) ui.muted(l, "Pencatatan baru tersedia dengan langganan aktif.");
        String p = "/api/transactions/?page=" + pageNumber + "&limit=50&sort=" + sort + "&order=" + order;
        // Without pro, only expenses are requested, whatever the stored type filter holds.
        String effectiveType = a.pro ? type : "expense";
        if (!effectiveType.isEmpty()) p += "&type=" + effectiveType;
        // The account filter is kept in the field but sent only for pro.
        if (a.pro && !account.isEmpty()) p += "&accountId=" + FinanceScreens.encode(account);
        if (!category.isEmpty()) p += "&category=" + FinanceScreens.encode(category);
        if (!from.isEmpty()) p += "&from=" + FinanceScreens.encode(FinanceValues.timestamp(from));
        // The end date covers the whole selected day in Jakarta time.
        if (!to.isEmpty()) p += "&to=" + FinanceScreens.encode(to + "T23:59:59.999+07:00");
        TextView loading = ui.muted(l, "Memuat aktivitas…");
        a.request("GET", p, null, response -> {
            l.removeView(loading);
            List<JSONObject> items = FinanceScreens.objects(response.optJSONArray("data"));
            boolean hasItems = false;
            for (JSONObject it : items) {
                // Non-pro users never see income rows, even if the server returns them.
                if (!a.pro && "income".equals(it.optString("type"))) continue;
                String content = (it.optString("description") + " " + it.optString("category")).toLowerCase(Locale.ROOT);
                // Search runs only over the 50 rows of the fetched page, not on the server, so
                // matches on other pages are not shown.
                if (!search.isEmpty() && !content.contains(search.toLowerCase(Locale.ROOT))) continue;
                hasItems = true;
                row(l, it, this::show);
            }
            if (!hasItems)
                ui.muted(l, search.isEmpty() ? "Belum ada transaksi yang sesuai filter." : "Tidak ada hasil pencarian pada halaman ini.");
            JSONObject meta = response.optJSONObject("meta");
            // Without meta, the total falls back to this page's row count, which at most 50 always
            // disables Next.
            int totalItems = meta == null ? items.size() : meta.optInt("total");
            ui.muted(l, "Halaman " + pageNumber + " · " + totalItems + " transaksi" + (search.isEmpty() ? "" : " · Pencarian pada 50 transaksi halaman ini"));
            ui.button(l, "Sebelumnya", () -> {
                pageNumber--;
                show();
            }).setEnabled(pageNumber > 1);
            // Next stays enabled while rows remain past this page. For example, page 2 with 120
            // total gives 100 < 120.
            ui.button(l, "Berikutnya", () -> {
                pageNumber++;
                show();
            }).setEnabled(pageNumber * 50 < totalItems);
        });
    }

    void row(LinearLayout l, JSONObject it, Runnable refresh) {
        LinearLayout c = ui.card(l);
        ui.heading(c, it.optString("description", "Transaksi"));
        boolean income = "income".equals(it.optString("type"));
        ui.text(c, (income ? "Pemasukan " : "Pengeluaran ") + FinanceValues.money(it.opt("amount"), it.optString("currency", "IDR"))).setTextColor(income ? NativeUi.MINT : NativeUi.RED);
        ui.muted(c, FinanceValues.transactionDate(it.optString("date")) + " · " + it.optString("category", "Lainnya"));
        if (a.pro && !it.optBoolean("affectsBalance", true)) ui.muted(c, "Catatan tanpa perubahan saldo");
        ui.button(c, "Edit transaksi", () -> edit(it, refresh)).setEnabled(a.canWrite);
        ui.button(c, "Hapus", () -> a.confirm("Hapus transaksi?", it.optString("description") + " · " + FinanceValues.money(it.opt("amount"), it.optString("currency", "IDR")) + ". Saldo rekening akan disesuaikan jika transaksi ini memengaruhi saldo.",
                () -> a.request("DELETE", "/api/transactions/" + it.optString("id"), null, r -> refresh.run()))).setEnabled(a.canWrite);
    }

    void edit(JSONObject it, Runnable after) {
        // Categories load first. Accounts are fetched only for pro, and non-pro gets an empty
        // account list.
        a.request("GET", "/api/categories/", null, cats -> {
            List<JSONObject> categories = FinanceScreens.objects(cats.optJSONArray("data"));
            if (a.pro)
                a.request("GET", "/api/financial-accounts/", null, ar -> showEditor(it, categories, FinanceScreens.objects(ar.optJSONArray("data")), after));
            else
                showEditor(it, categories, new ArrayList<>(), after);
        });
    }

    private void showEditor(JSONObject it, List<JSONObject> categories, List<JSONObject> accounts, Runnable after) {
        boolean editing = it != null;
        JSONObject t = editing ? it : new JSONObject();
        String currency = t.optString("currency", "IDR");
        // Only accounts in the transaction's currency are offered. A new transaction counts as
        // IDR.
        List<JSONObject> sameCurrencyAccounts = new ArrayList<>();
        for (JSONObject accountItem : accounts) {
            if (currency.equals(accountItem.optString("currency", "IDR"))) sameCurrencyAccounts.add(accountItem);
        }
        NativeUi.Form f = ui.form();
        f.text("description", "Keterangan", t.optString("description"), true).number("amount", "Nominal (" + ("IDR".equals(currency) ? "Rp" : currency) + ")", t.optString("amount"), true)
                .date("date", "Tanggal transaksi", FinanceValues.transactionDate(t.optString("date", FinanceValues.today())), true);
        f.select("type", "Jenis transaksi", a.pro ? new String[]{"expense", "income"} : new String[]{"expense"}, a.pro ? new String[]{"Pengeluaran", "Pemasukan"} : new String[]{"Pengeluaran"}, t.optString("type", "expense"));
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        ids.add("");
        labels.add("Pilih kategori");
        for (JSONObject catItem : categories) {
            String catType = catItem.optString("transactionType");
            // Non-pro cannot pick income categories, or a category named transfer in any letter
            // case with surrounding spaces ignored.
            if (!a.pro && ("income".equals(catType) || "transfer".equalsIgnoreCase(catItem.optString("name").trim()))) continue;
            ids.add(catItem.optString("id"));
            labels.add(catItem.optString("label") + ("income".equals(catType) ? " (Pemasukan)" : "expense".equals(catType) ? " (Pengeluaran)" : ""));
        }
        f.select("categoryId", "Kategori", ids.toArray(new String[0]), labels.toArray(new String[0]), t.optString("categoryId"));
        // Preselects the stored account, else the one flagged default.
        if (a.pro) FinanceScreens.selectAccounts(f, "accountId", "Rekening", sameCurrencyAccounts, t.optString("accountId", defaultAccount(sameCurrencyAccounts)), false);
        // The balance-free option exists only when creating; an edit keeps its affectsBalance.
        if (!editing && a.pro) f.check("alreadyIncluded", "Sudah termasuk saldo: catat tanpa mengubah saldo", false);
        if (editing && a.pro && !t.optBoolean("affectsBalance", true)) ui.muted(f.view, "Transaksi ini tetap berupa catatan tanpa perubahan saldo.");
        a.edit(editing ? "Edit transaksi" : "Tambah transaksi", f, (b, done) -> {
            // A zero amount is refused here, unlike where zeroAllowed is true.
            b.put("amount", FinanceValues.amount(b.get("amount"), false));
            b.put("date", FinanceValues.timestamp(b.getString("date")));
            String selectedType = a.pro ? b.optString("type") : "expense";
            b.put("type", selectedType);
            JSONObject category = find(categories, b.optString("categoryId"));
            // A category id not among the loaded categories is refused.
            if (category == null) throw new IllegalArgumentException("Pilih kategori transaksi.");
            String categoryType = category.optString("transactionType");
            // Categories typed income or expense must match the chosen type. Other categories pass
            // with either type.
            if (("income".equals(categoryType) || "expense".equals(categoryType)) && !categoryType.equals(selectedType))
                throw new IllegalArgumentException("Jenis kategori tidak sesuai. Pilih kategori " + ("income".equals(selectedType) ? "pemasukan." : "pengeluaran."));
            // Sent as a number; getInt throws if the id isn't numeric.
            b.put("categoryId", category.getInt("id"));
            if (a.pro) {
                JSONObject selectedAccount = find(sameCurrencyAccounts, b.optString("accountId"));
                if (selectedAccount == null) throw new IllegalArgumentException("Pilih rekening transaksi.");
                boolean creditCard = "credit-card".equals(selectedAccount.optString("type"));
                if (creditCard && "income".equals(selectedType)) throw new IllegalArgumentException("Pemasukan tidak dapat masuk ke kartu kredit.");
                if (!editing) {
                    boolean already = b.optBoolean("alreadyIncluded");
                    // Balance-free records are refused on credit cards, on non-IDR accounts and
                    // for a category named exactly transfer.
                    if (already && (creditCard || !"IDR".equals(selectedAccount.optString("currency")) || "transfer".equals(category.optString("name"))))
                        throw new IllegalArgumentException("Catatan tanpa saldo hanya untuk transaksi biasa pada rekening rupiah, bukan kartu kredit atau transfer.");
                    b.put("affectsBalance", !already);
                }
            } else {
                // Non-pro requests carry no account or balance fields.
                b.remove("accountId");
                b.remove("affectsBalance");
            }
            b.remove("alreadyIncluded");
            // New transactions are always sent as IDR; an edit leaves the currency untouched.
            if (!editing) b.put("currency", "IDR");
            // On success the form closes before the caller's screen refreshes.
            a.request(editing ? "PATCH" : "POST", "/api/transactions/" + (editing ? t.optString("id") : ""), b, r -> {
                done.run();
                after.run();
            });
        });
    }

    private void filters() {
        a.request("GET", "/api/categories/", null, cats -> {
            List<JSONObject> categories = FinanceScreens.objects(cats.optJSONArray("data"));
            if (a.pro) a.request("GET", "/api/financial-accounts/", null, ar -> filterForm(categories, FinanceScreens.objects(ar.optJSONArray("data"))));
            else filterForm(categories, new ArrayList<>());
        });
    }

    private void filterForm(List<JSONObject> categories, List<JSONObject> accounts) {
        NativeUi.Form f = ui.form();
        f.text("search", "Cari keterangan pada halaman", search, false);
        f.select("type", "Jenis", a.pro ? new String[]{"", "expense", "income"} : new String[]{"expense"}, a.pro ? new String[]{"Semua jenis", "Pengeluaran", "Pemasukan"} : new String[]{"Pengeluaran"}, type);
        List<String> names = new ArrayList<>(), labels = new ArrayList<>();
        names.add("");
        labels.add("Semua kategori");
        for (JSONObject catItem : categories) {
            // The filter uses category names, while the editor stores category ids.
            names.add(catItem.optString("name"));
            labels.add(catItem.optString("label"));
        }
        f.select("category", "Kategori", names.toArray(new String[0]), labels.toArray(new String[0]), category);
        if (a.pro) FinanceScreens.selectAccounts(f, "accountId", "Rekening", accounts, account, true);
        f.date("from", "Mulai (opsional)", from, false).date("to", "Sampai (opsional)", to, false);
        f.select("sort", "Urutkan", new String[]{"date", "amount", "created_at"}, new String[]{"Tanggal transaksi", "Nominal", "Waktu dicatat"}, sort);
        f.select("order", "Urutan", new String[]{"desc", "asc"}, new String[]{"Terbesar / terbaru", "Terkecil / terlama"}, order);
        a.edit("Filter aktivitas", f, (b, done) -> {
            String nextFrom = b.optString("from"), nextTo = b.optString("to");
            // These calls only validate. An invalid date throws before any filter field changes.
            if (!nextFrom.isEmpty()) FinanceValues.date(nextFrom);
            if (!nextTo.isEmpty()) FinanceValues.date(nextTo);
            // yyyy-MM-dd strings sort chronologically as text; equal dates are allowed.
            if (!nextFrom.isEmpty() && !nextTo.isEmpty() && nextFrom.compareTo(nextTo) > 0)
                throw new IllegalArgumentException("Tanggal akhir harus setelah tanggal mulai.");
            search = b.optString("search");
            type = b.optString("type");
            category = b.optString("category");
            account = a.pro ? b.optString("accountId") : "";
            from = nextFrom;
            to = nextTo;
            sort = b.optString("sort", "date");
            order = b.optString("order", "desc");
            // New filters restart paging at the first page.
            pageNumber = 1;
            done.run();
            show();
        });
    }

    /**
     * Returns the first item whose id matches as a string, or null.
     */
    static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items)
            if (id.equals(item.optString("id"))) return item;
        return null;
    }

    /**
     * Returns the first account flagged isDefault, or "" when none is.
     */
    private static String defaultAccount(List<JSONObject> accounts) {
        for (JSONObject item : accounts)
            if (item.optBoolean("isDefault")) return item.optString("id");
        return "";
    }

}
