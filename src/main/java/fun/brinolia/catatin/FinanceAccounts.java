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
     * TYPES and LABELS are index-aligned; label() maps one to the other by position, so add or
     * reorder entries in both arrays together.
     */
    private static final String[] TYPES = {"bank", "e-wallet", "cash", "investment", "other"};
    private static final String[] LABELS = {"Bank", "Dompet digital", "Tunai", "Investasi", "Lainnya"};
    private final FinanceScreens finance;
    private final NativeActivity a;
    private final NativeUi ui;
    private final FinanceCreditCards creditCards;

    FinanceAccounts(FinanceScreens finance) {
        this.finance = finance;
        this.a = finance.activity;
        this.ui = finance.ui;
        this.creditCards = new FinanceCreditCards(finance, this);
    }

    void show() {
        // Non-pro users never see this screen and are sent to the dashboard instead.
        if (!a.pro) {
            a.navigate("dashboard");
            return;
        }
        LinearLayout p = a.page("Rekening", "Rekening, investasi, dan kartu kredit");
        ui.muted(p, "Untuk pencatatan pribadi. Catat.in tidak memindahkan uang dari bank asli.");
        ui.button(p, "Tambah rekening", () -> edit(null)).setEnabled(a.canWrite);
        ui.button(p, "Catat transfer lewat AI", () -> a.prefillChat("Saya ingin mencatat transfer antar rekening: "))
                .setEnabled(a.canWrite);
        ui.button(p, "Muat ulang", this::show);
        TextView state = ui.muted(p, "Memuat rekening…");
        a.request("GET", "/api/financial-accounts/", null, r -> {
            // The loading text is removed only when a response arrives.
            p.removeView(state);
            List<JSONObject> source = FinanceScreens.objects(r.optJSONArray("data"));
            List<JSONObject> accounts = new ArrayList<>();
            // Credit-card accounts are left out of this list. creditCards.section gets only the
            // remaining accounts.
            for (JSONObject account : source)
                if (!"credit-card".equals(account.optString("type"))) accounts.add(account);
            if (accounts.isEmpty()) ui.muted(p, "Belum ada rekening. Tambahkan rekening untuk mulai mencatat.");
            for (JSONObject account : accounts) {
                LinearLayout c = ui.card(p);
                ui.heading(c, account.optString("name"));
                ui.muted(c, label(account.optString("type")) + (account.optBoolean("isDefault") ? " · Rekening utama" : ""));
                ui.text(c, FinanceValues.money(account.opt("balance"), account.optString("currency", "IDR")));
                ui.button(c, "Edit rekening", () -> edit(account)).setEnabled(a.canWrite);
                ui.button(c, "Lihat aktivitas", () -> finance.transactionScreens.forAccount(account.optString("id")));
                // The default account gets neither this button nor delete, so it cannot be removed
                // while it is the default.
                if (!account.optBoolean("isDefault"))
                    ui.button(c, "Jadikan rekening utama", () ->
                            a.request("PATCH", "/api/financial-accounts/" + account.optString("id"), NativeUi.json("isDefault", true), y -> show())).setEnabled(a.canWrite);
                if (!account.optBoolean("isDefault"))
                    ui.button(c, "Hapus rekening", () -> a.confirm("Hapus " + account.optString("name") + "?",
                            "Rekening hanya dapat dihapus jika tidak memiliki transaksi, jadwal investasi, atau riwayat pembayaran kartu.",
                            () -> a.request("DELETE", "/api/financial-accounts/" + account.optString("id"), null, y -> show()))).setEnabled(a.canWrite);
                if ("investment".equals(account.optString("type")))
                    ui.button(c, "Imbal hasil bulanan", () -> schedules(account));
            }
            creditCards.section(p, accounts);
        });
    }

    private void edit(JSONObject old) {
        // A null argument means create. An empty object stands in so the optString calls below
        // return their defaults, and current gives the lambdas a fixed reference.
        boolean edit = old != null; if (!edit) old = new JSONObject();
        JSONObject current = old;
        NativeUi.Form form = ui.form();
        form.text("name", "Nama rekening", current.optString("name"), true);
        // Type and opening balance are asked only on create; editing never sends them.
        if (!edit) { form.select("type", "Jenis rekening", TYPES, LABELS, "bank");
            form.number("initialBalance", "Saldo awal (Rp)", "0", true);
            ui.muted(form.view, "Saldo awal tidak dihitung sebagai pemasukan baru dalam laporan."); }
        a.edit(edit ? "Edit rekening" : "Tambah rekening", form, (s, d) -> {
            // Currency is forced to IDR only when creating; a PATCH leaves it as stored.
            if (!edit) { s.put("initialBalance", FinanceValues.amount(s.get("initialBalance"), true));
                s.put("currency", "IDR"); }
            // A create posts to the collection path because the id suffix is empty; an edit
            // patches the account's own path.
            a.request(edit ? "PATCH" : "POST", "/api/financial-accounts/" + (edit ? current.optString("id") : ""), s,
                    r -> { d.run(); show(); });
        });
    }

    private void schedules(JSONObject account) {
        LinearLayout p = a.page("Imbal hasil bulanan", account.optString("name"));
        ui.button(p, "Kembali ke rekening", this::show); ui.muted(p, "Pendapatan otomatis ditambahkan sesuai nominal dan tanggal yang kamu tetapkan.");
        ui.button(p, "Muat ulang", () -> schedules(account));
        a.request("GET", "/api/investment-schedules/", null, r -> {
            // The first schedule belonging to this account is shown.
            JSONObject selected = null;
            for (JSONObject x : FinanceScreens.objects(r.optJSONArray("data"))) if (account.optString("id").equals(x.optString("accountId"))) { selected = x; break; }
            if (selected == null) { ui.muted(p, "Belum ada jadwal imbal hasil."); ui.button(p, "Buat jadwal", () -> createSchedule(account)).setEnabled(a.canWrite); return; }
            JSONObject schedule = selected;
            LinearLayout c = ui.card(p); ui.heading(c, ui.money(schedule.opt("amount")) + " / bulan");
            ui.text(c, "Setiap tanggal " + schedule.optInt("dayOfMonth"));
            ui.muted(c, "Mulai " + schedule.optString("startMonth") + " · Berikutnya " + schedule.optString("nextRunDate"));
            ui.text(c, schedule.optBoolean("isActive") ? "Jadwal aktif" : "Jadwal dijeda");
            // Sends the opposite of the current flag, then reloads the schedule page.
            ui.button(c, schedule.optBoolean("isActive") ? "Jeda jadwal" : "Aktifkan jadwal", () -> a.request("PATCH", "/api/investment-schedules/" + schedule.optString("id"), NativeUi.json("isActive", !schedule.optBoolean("isActive")), x -> schedules(account))).setEnabled(a.canWrite);
            ui.button(c, "Hapus jadwal", () -> a.confirm("Hapus jadwal imbal hasil?", "Imbal hasil yang sudah tercatat tetap disimpan. Penambahan bulanan berikutnya dihentikan.", () -> a.request("DELETE", "/api/investment-schedules/" + schedule.optString("id"), null, x -> schedules(account)))).setEnabled(a.canWrite);
        });
    }

    private void createSchedule(JSONObject account) {
        NativeUi.Form form = ui.form();
        form.number("amount", "Imbal hasil setiap bulan (Rp)", "", true)
                .number("dayOfMonth", "Setiap tanggal (1–31)", "15", true)
                .text("startMonth", "Mulai bulan (YYYY-MM)", FinanceValues.today().substring(0, 7), true);
        ui.muted(form.view, "Jika tanggal tidak tersedia pada suatu bulan, jadwal mengikuti hari terakhir bulan tersebut.");
        a.edit("Imbal hasil " + account.optString("name"), form, (s, d) -> {
            s.put("amount", FinanceValues.amount(s.get("amount"), false));
            // intValueExact rejects any non-zero fraction, so "15.0" becomes 15 but "15.5" fails.
            // Non-numeric text fails in the BigDecimal constructor; both errors become one
            // message.
            int day; try { day = new BigDecimal(s.getString("dayOfMonth")).intValueExact(); }
            catch (RuntimeException e) { throw new IllegalArgumentException("Tanggal harus bilangan bulat 1–31."); }
            if (day < 1 || day > 31) throw new IllegalArgumentException("Tanggal harus 1–31.");
            // The day is stored back as an int, not the typed text.
            s.put("dayOfMonth", day);
            // The month text is only checked here and is sent exactly as typed.
            try { YearMonth.parse(s.getString("startMonth")); }
            catch (RuntimeException e) { throw new IllegalArgumentException("Gunakan format bulan YYYY-MM."); }
            s.put("accountId", account.optString("id"));
            a.request("POST", "/api/investment-schedules/", s, r -> { d.run(); schedules(account); });
        });
    }

    /**
     * An unknown type is returned unchanged rather than mapped to "Lainnya".
     */
    static String label(String type) { for (int i = 0; i < TYPES.length; i++) if (TYPES[i].equals(type)) return LABELS[i]; return type; }
}
