/*
 * Builds the pro-only accounts screen. It fetches financial accounts from the server and shows
 * each non-credit-card account as a card with edit, activity and, for investment accounts,
 * monthly-yield actions, then passes the filtered list to the credit card section. Create and edit
 * forms, and the yield schedule form, normalize their values in the submit callback before sending
 * POST or PATCH. Each successful request re-renders the current page by calling show() or
 * schedules() again. TYPES and LABELS are parallel arrays shared by the type picker and label().
 */
package fun.brinolia.catatin;

import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class FinanceAccounts {
    /**
     * TYPES and LABELS must keep the same length and order, because both the form select and
     * label() pair them by index; credit cards are not offered here because FinanceCreditCards
     * handles them.
     */
    private static final String[] TYPES = {"bank", "e-wallet", "cash", "investment", "other"};
    private static final String[] LABELS = {"Bank", "Dompet digital", "Tunai", "Investasi", "Lainnya"};
    private final FinanceScreens finance;
    private final NativeActivity activity;
    private final NativeUi ui;
    private final FinanceCreditCards creditCards;

    FinanceAccounts(FinanceScreens finance) {
        this.finance = finance;
        this.activity = finance.activity;
        this.ui = finance.ui;
        this.creditCards = new FinanceCreditCards(finance, this);
    }

    void show() {
        // Non-pro users are sent to the dashboard before any page is built or request sent.
        if (!activity.pro) {
            activity.navigate("dashboard");
            return;
        }
        LinearLayout page = activity.page("Rekening", "Rekening, investasi, dan kartu kredit");
        ui.muted(page, "Untuk pencatatan pribadi. Catat.in tidak memindahkan uang dari bank asli.");
        // Write actions are disabled rather than hidden when canWrite is false, so read-only users
        // still see the same layout.
        ui.button(page, "Tambah rekening", () -> edit(null)).setEnabled(activity.canWrite);
        ui.button(page, "Catat transfer lewat AI", () -> activity.prefillChat("Saya ingin mencatat transfer antar rekening: "))
                .setEnabled(activity.canWrite);
        ui.button(page, "Muat ulang", this::show);
        // This placeholder is removed as soon as the response callback runs.
        TextView state = ui.muted(page, "Memuat rekening…");
        activity.request("GET", "/api/financial-accounts/", null, response -> {
            page.removeView(state);
            List<JSONObject> source = FinanceScreens.objects(response.optJSONArray("data"));
            List<JSONObject> accounts = new ArrayList<>();
            // Credit-card entries are filtered out so they appear only in the credit card section,
            // which receives this filtered list at the end.
            for (JSONObject account : source)
                if (!"credit-card".equals(account.optString("type"))) accounts.add(account);
            if (accounts.isEmpty()) ui.muted(page, "Belum ada rekening. Tambahkan rekening untuk mulai mencatat.");
            for (JSONObject account : accounts) {
                LinearLayout card = ui.card(page);
                ui.heading(card, account.optString("name"));
                ui.muted(card, label(account.optString("type")) + (account.optBoolean("isDefault") ? " · Rekening utama" : ""));
                ui.text(card, FinanceValues.money(account.opt("balance"), account.optString("currency", "IDR")));
                ui.button(card, "Edit rekening", () -> edit(account)).setEnabled(activity.canWrite);
                ui.button(card, "Lihat aktivitas", () -> finance.transactionScreens.forAccount(account.optString("id")));
                // The default account gets neither the make-default nor the delete button;
                // choosing another default is a PATCH of isDefault true followed by a full reload.
                if (!account.optBoolean("isDefault"))
                    ui.button(card, "Jadikan rekening utama", () ->
                            activity.request("PATCH", "/api/financial-accounts/" + account.optString("id"), NativeUi.json("isDefault", true), result -> show())).setEnabled(activity.canWrite);
                if (!account.optBoolean("isDefault"))
                    ui.button(card, "Hapus rekening", () -> activity.confirm("Hapus " + account.optString("name") + "?",
                            "Rekening hanya dapat dihapus jika tidak memiliki transaksi, jadwal investasi, atau riwayat pembayaran kartu.",
                            () -> activity.request("DELETE", "/api/financial-accounts/" + account.optString("id"), null, result -> show()))).setEnabled(activity.canWrite);
                if ("investment".equals(account.optString("type")))
                    ui.button(card, "Imbal hasil bulanan", () -> schedules(account));
            }
            creditCards.section(page, accounts);
        });
    }

    private void edit(JSONObject old) {
        // A null argument means create mode and is replaced by an empty object, so the name field
        // starts empty. current is an unchanging copy that the lambdas below can capture.
        boolean edit = old != null; if (!edit) old = new JSONObject();
        JSONObject current = old;
        NativeUi.Form form = ui.form();
        form.text("name", "Nama rekening", current.optString("name"), true);
        // Type and initial balance are asked only when creating, so an edit sends just the name
        // through PATCH.
        if (!edit) { form.select("type", "Jenis rekening", TYPES, LABELS, "bank");
            form.number("initialBalance", "Saldo awal (Rp)", "0", true);
            ui.muted(form.view, "Saldo awal tidak dihitung sebagai pemasukan baru dalam laporan."); }
        activity.edit(edit ? "Edit rekening" : "Tambah rekening", form, (values, close) -> {
            // The typed balance is normalized by FinanceValues.amount, and the currency is always
            // set to IDR on create.
            if (!edit) { values.put("initialBalance", FinanceValues.amount(values.get("initialBalance"), true));
                values.put("currency", "IDR"); }
            // Create posts to the collection path with its trailing slash, while edit appends the
            // account id.
            activity.request(edit ? "PATCH" : "POST", "/api/financial-accounts/" + (edit ? current.optString("id") : ""), values,
                    response -> { close.run(); show(); });
        });
    }

    private void schedules(JSONObject account) {
        LinearLayout page = activity.page("Imbal hasil bulanan", account.optString("name"));
        ui.button(page, "Kembali ke rekening", this::show); ui.muted(page, "Pendapatan otomatis ditambahkan sesuai nominal dan tanggal yang kamu tetapkan.");
        ui.button(page, "Muat ulang", () -> schedules(account));
        activity.request("GET", "/api/investment-schedules/", null, response -> {
            // The first schedule belonging to this account is shown.
            JSONObject selected = null;
            // Only the first schedule whose accountId matches is used, and any later matches are
            // ignored.
            for (JSONObject item : FinanceScreens.objects(response.optJSONArray("data"))) if (account.optString("id").equals(item.optString("accountId"))) { selected = item; break; }
            // With no schedule, the page offers creation and stops there.
            if (selected == null) { ui.muted(page, "Belum ada jadwal imbal hasil."); ui.button(page, "Buat jadwal", () -> createSchedule(account)).setEnabled(activity.canWrite); return; }
            JSONObject schedule = selected;
            LinearLayout card = ui.card(page); ui.heading(card, ui.money(schedule.opt("amount")) + " / bulan");
            ui.text(card, "Setiap tanggal " + schedule.optInt("dayOfMonth"));
            ui.muted(card, "Mulai " + schedule.optString("startMonth") + " · Berikutnya " + schedule.optString("nextRunDate"));
            ui.text(card, schedule.optBoolean("isActive") ? "Jadwal aktif" : "Jadwal dijeda");
            // The toggle sends the negation of the current isActive value and then reloads this
            // page to show the new state.
            ui.button(card, schedule.optBoolean("isActive") ? "Jeda jadwal" : "Aktifkan jadwal", () -> activity.request("PATCH", "/api/investment-schedules/" + schedule.optString("id"), NativeUi.json("isActive", !schedule.optBoolean("isActive")), result -> schedules(account))).setEnabled(activity.canWrite);
            ui.button(card, "Hapus jadwal", () -> activity.confirm("Hapus jadwal imbal hasil?", "Imbal hasil yang sudah tercatat tetap disimpan. Penambahan bulanan berikutnya dihentikan.", () -> activity.request("DELETE", "/api/investment-schedules/" + schedule.optString("id"), null, result -> schedules(account)))).setEnabled(activity.canWrite);
        });
    }

    private void createSchedule(JSONObject account) {
        NativeUi.Form form = ui.form();
        form.number("amount", "Imbal hasil setiap bulan (Rp)", "", true)
                .number("dayOfMonth", "Setiap tanggal (1–31)", "15", true)
                .text("startMonth", "Mulai bulan (YYYY-MM)", FinanceValues.today().substring(0, 7), true);
        ui.muted(form.view, "Jika tanggal tidak tersedia pada suatu bulan, jadwal mengikuti hari terakhir bulan tersebut.");
        activity.edit("Imbal hasil " + account.optString("name"), form, (values, close) -> {
            values.put("amount", FinanceValues.amount(values.get("amount"), false));
            // intValueExact accepts "15" or "15.0" as 15 but throws for "15.5" or text. Any such
            // failure becomes an IllegalArgumentException with a readable message.
            int day; try { day = new BigDecimal(values.getString("dayOfMonth")).intValueExact(); }
            catch (RuntimeException e) { throw new IllegalArgumentException("Tanggal harus bilangan bulat 1–31."); }
            // 31 is accepted for every month; the note above tells the user that shorter months
            // use their last day.
            if (day < 1 || day > 31) throw new IllegalArgumentException("Tanggal harus 1–31.");
            values.put("dayOfMonth", day);
            // YearMonth.parse expects the ISO year-month form, so a single-digit month such as 5
            // without a leading zero is rejected.
            try { YearMonth.parse(values.getString("startMonth")); }
            catch (RuntimeException e) { throw new IllegalArgumentException("Gunakan format bulan YYYY-MM."); }
            // The account id is added only after validation passes, and schedules() matches on
            // this field.
            values.put("accountId", account.optString("id"));
            activity.request("POST", "/api/investment-schedules/", values, response -> { close.run(); schedules(account); });
        });
    }

    /**
     * The lookup is linear by index. An unknown type, such as credit-card, is returned unchanged,
     * and null is returned as null.
     */
    static String label(String type) { for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) return LABELS[i]; return type; }
}
