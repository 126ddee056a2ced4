/*
 * Builds the credit-card part of the finance UI: a card list section placed into another page, a
 * detail page per card, and forms to create a card, record a bank bill, record a payment and
 * correct the remaining credit. Each screen asks the server for JSON through activity.request and
 * renders it with ui inside the callback. Each form checks its input locally, reshapes the fields
 * for its endpoint, posts them, then calls done and reloads. The detail page hands its forms a
 * reload runnable that calls details again with the same card id and accounts list, so a
 * successful post redraws the page with fresh data.
 */
package fun.brinolia.catatin;

import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

final class FinanceCreditCards {
    private final FinanceScreens finance;
    private final FinanceAccounts accountsScreen;
    private final NativeActivity activity;
    private final NativeUi ui;

    /**
     * Takes activity and ui from the screens object once, so every screen built here uses the same
     * activity and UI helper as the rest of the finance screens.
     */
    FinanceCreditCards(FinanceScreens screens, FinanceAccounts accounts) {
        finance = screens;
        accountsScreen = accounts;
        activity = screens.activity;
        ui = screens.ui;
    }

    /**
     * Adds the heading and create button straight away; the card rows are added inside the request
     * callback. The accounts list is not read here; it is only passed on to details, where it
     * supplies the payment source accounts.
     */
    void section(LinearLayout page, List<JSONObject> accounts) {
        ui.heading(page, "Kartu kredit");
        ui.button(page, "Tambah kartu kredit", this::create).setEnabled(activity.canWrite);
        activity.request("GET", "/api/credit-cards/", null, data -> {
            List<JSONObject> cards = FinanceScreens.objects(data.optJSONArray("data"));
            if (cards.isEmpty()) ui.muted(page, "Belum ada kartu kredit.");
            for (JSONObject card : cards) {
                LinearLayout row = ui.card(page);
                ui.heading(row, card.optString("name"));
                ui.text(row, "Saldo tersisa " + ui.money(card.opt("availableCredit")));
                ui.muted(row, "Utang kartu " + ui.money(card.opt("outstandingDebt")));
                ui.muted(row, "Limit " + ui.money(card.opt("creditLimit")));
                // optJSONObject gives null when currentBill is absent or not an object, so cards
                // without an open bill show only the balance lines.
                JSONObject cardBill = card.optJSONObject("currentBill");
                if (cardBill != null) {
                    ui.text(row, "Tagihan " + cardBill.optString("period") + ": " + ui.money(cardBill.opt("remainingAmount")));
                    ui.muted(row, status(cardBill.optString("status")) + " · Jatuh tempo " + cardBill.optString("dueDate"));
                }
                ui.button(row, "Kelola kartu & riwayat", () -> details(card.optString("id"), accounts));
            }
        });
    }

    private void details(String cardId, List<JSONObject> accounts) {
        LinearLayout page = activity.page("Detail kartu kredit", "Tagihan, pembayaran, dan saldo");
        ui.button(page, "Kembali ke rekening", accountsScreen::show);
        // Reloading calls details again, which builds a new page and sends a new request instead
        // of patching the current one.
        ui.button(page, "Muat ulang", () -> details(cardId, accounts));
        activity.request("GET", "/api/credit-cards/" + cardId, null, data -> {
            JSONObject card = NativeUi.data(data);
            ui.heading(page, card.optString("name"));
            ui.text(page, "Saldo tersisa " + ui.money(card.opt("availableCredit")));
            ui.text(page, "Total utang " + ui.money(card.opt("outstandingDebt")));
            ui.muted(page, "Limit " + ui.money(card.opt("creditLimit")));
            ui.muted(page, "Tanggal cetak: " + nullable(card, "statementDay") + " · Jatuh tempo: " + nullable(card, "dueDay"));
            Runnable reload = () -> details(cardId, accounts);
            // Payment and bill buttons need a positive debt. A missing outstandingDebt makes
            // optDouble return NaN, and NaN > 0 is false, so both buttons stay disabled.
            ui.button(page, "Catat pembayaran", () -> payment(card, accounts, reload)).setEnabled(activity.canWrite && card.optDouble("outstandingDebt") > 0);
            ui.button(page, "Catat tagihan bank", () -> bill(card, reload)).setEnabled(activity.canWrite && card.optDouble("outstandingDebt") > 0);
            ui.button(page, "Edit saldo tersisa", () -> adjust(card, reload)).setEnabled(activity.canWrite);
            ui.button(page, "Lihat belanja kartu", () -> finance.transactionScreens.forAccount(cardId));
            ui.heading(page, "Riwayat tagihan");
            List<JSONObject> bills = FinanceScreens.objects(card.optJSONArray("bills"));
            if (bills.isEmpty()) ui.muted(page, "Belum ada lembar tagihan.");
            for (JSONObject item : bills) {
                LinearLayout row = ui.card(page);
                ui.heading(row, "Periode " + item.optString("period"));
                ui.text(row, ui.money(item.opt("amount")) + " · " + status(item.optString("status")));
                ui.muted(row, "Cetak " + item.optString("statementDate") + " · Jatuh tempo " + item.optString("dueDate"));
                ui.muted(row, "Dibayar " + ui.money(item.opt("paidAmount")) + " · Sisa " + ui.money(item.opt("remainingAmount")));
            }
            ui.heading(page, "Riwayat pembayaran");
            List<JSONObject> payments = FinanceScreens.objects(card.optJSONArray("payments"));
            if (payments.isEmpty()) ui.muted(page, "Belum ada pembayaran yang dicatat.");
            for (JSONObject item : payments) {
                LinearLayout row = ui.card(page);
                ui.text(row, item.optString("date") + " · " + ui.money(item.opt("amount")));
                ui.muted(row, "Dari " + item.optString("sourceAccountName"));
                // A payment with a null or missing billId reduced the card debt directly; one with
                // a billId was made against a bill, which matches how payment attaches billId.
                ui.muted(row, item.isNull("billId") ? "Pengurangan utang kartu" : "Pembayaran tagihan");
            }
            ui.heading(page, "Riwayat penyesuaian saldo");
            List<JSONObject> adjustments = FinanceScreens.objects(card.optJSONArray("adjustments"));
            if (adjustments.isEmpty()) ui.muted(page, "Belum ada koreksi saldo kartu.");
            for (JSONObject item : adjustments) {
                LinearLayout row = ui.card(page);
                ui.text(row, "Saldo " + ui.money(item.opt("previousRemainingBalance")) + " → " + ui.money(item.opt("remainingBalance")));
                ui.muted(row, "Utang " + ui.money(item.opt("previousOutstandingDebt")) + " → " + ui.money(item.opt("outstandingDebt")));
                ui.muted(row, FinanceValues.transactionDate(item.optString("createdAt")));
                // The reason line is added only when the adjustment carries a non-null reason.
                if (!item.isNull("reason")) ui.text(row, item.optString("reason"));
            }
        });
    }

    /**
     * The user enters remaining credit rather than debt. The difference is sent as openingDebt,
     * and remainingBalance is dropped before posting. Example: limit 10,000,000 and remaining
     * 7,500,000 send creditLimit 10,000,000 and openingDebt 2,500,000. Remaining equal to the
     * limit gives an opening debt of zero.
     */
    private void create() {
        NativeUi.Form form = ui.form();
        form.text("name", "Nama kartu", "", true)
                .number("creditLimit", "Limit kredit (Rp)", "", true)
                .number("remainingBalance", "Saldo tersisa saat mulai mencatat (Rp)", "", true)
                .number("statementDay", "Tanggal cetak bulanan (1–31, opsional)", "", false)
                .number("dueDay", "Tanggal jatuh tempo (1–31, opsional)", "", false);
        ui.muted(form.view, "Gunakan nama kartu saja. Nomor kartu, CVV, dan PIN tidak diperlukan. Selisih limit dan saldo tersisa menjadi utang awal, tanpa pengeluaran baru.");
        activity.edit("Tambah kartu kredit", form, (input, done) -> {
            BigDecimal limit = FinanceValues.amount(input.get("creditLimit"), false);
            BigDecimal remaining = FinanceValues.amount(input.get("remainingBalance"), true);
            // Any throw in this callback stops it before the request is sent, so a rejected form
            // posts nothing.
            if (remaining.compareTo(limit) > 0) throw new IllegalArgumentException("Saldo tersisa tidak boleh melebihi limit kartu.");
            input.put("creditLimit", limit);
            input.put("openingDebt", limit.subtract(remaining));
            input.remove("remainingBalance");
            // Both day fields are optional and are only checked and turned into ints when present
            // in the input.
            validateDay(input, "statementDay");
            validateDay(input, "dueDay");
            activity.request("POST", "/api/credit-cards/", input, data -> { done.run(); accountsScreen.show(); });
        });
    }

    private void bill(JSONObject card, Runnable reload) {
        NativeUi.Form form = ui.form();
        // The period defaults to the first seven characters of today's date, which is its
        // year-month part.
        form.text("period", "Periode tagihan (YYYY-MM)", FinanceValues.today().substring(0, 7), true)
                .number("amount", "Total pada lembar tagihan (Rp)", "", true)
                .date("statementDate", "Tanggal cetak", FinanceValues.today(), true)
                .date("dueDate", "Jatuh tempo", FinanceValues.today(), true)
                .check("replacePrevious", "Total baru sudah mencakup sisa tagihan sebelumnya", false);
        ui.muted(form.view, "Salin lembar tagihan resmi bank. Tagihan mengelompokkan utang yang sudah ada, tanpa menambah pengeluaran.");
        activity.edit("Catat tagihan bank", form, (input, done) -> {
            BigDecimal amount = FinanceValues.amount(input.get("amount"), false);
            // A bill may not exceed the card's whole debt. A missing outstandingDebt counts as 0,
            // so any positive amount is then rejected.
            if (amount.compareTo(new BigDecimal(card.optString("outstandingDebt", "0"))) > 0) throw new IllegalArgumentException("Tagihan tidak boleh melebihi total utang kartu.");
            input.put("amount", amount);
            try {
                // YearMonth.parse accepts only a four-digit year, a dash and a two-digit month, so
                // a one-digit month is rejected. Its parse exception becomes the readable message.
                YearMonth.parse(input.getString("period"));
            } catch (RuntimeException error) {
                throw new IllegalArgumentException("Gunakan periode YYYY-MM.");
            }
            String statementDate = input.getString("statementDate");
            String dueDate = input.getString("dueDate");
            FinanceValues.date(statementDate);
            FinanceValues.date(dueDate);
            // The dates are compared as strings. This matches date order only for a fixed-width,
            // year-first format.
            if (dueDate.compareTo(statementDate) < 0) throw new IllegalArgumentException("Jatuh tempo harus sama atau setelah tanggal cetak.");
            JSONObject current = card.optJSONObject("currentBill");
            // When an open bill still has an unpaid remainder, the user must confirm that the new
            // total already includes it. Otherwise the same debt would appear in two bills.
            if (current != null && current.optDouble("remainingAmount") > 0 && !input.optBoolean("replacePrevious")) throw new IllegalArgumentException("Konfirmasi bahwa total tagihan baru sudah mencakup sisa tagihan sebelumnya.");
            activity.request("POST", "/api/credit-cards/" + card.optString("id") + "/bills", input, data -> { done.run(); reload.run(); });
        });
    }

    private void payment(JSONObject card, List<JSONObject> accounts, Runnable reload) {
        List<JSONObject> sources = new ArrayList<>();
        // Only rupiah accounts of type bank, cash, e-wallet or other can pay a card, so other
        // account types and foreign-currency accounts are never offered.
        for (JSONObject account : accounts) {
            String type = account.optString("type");
            if ("IDR".equals(account.optString("currency")) && ("bank".equals(type) || "cash".equals(type) || "e-wallet".equals(type) || "other".equals(type))) sources.add(account);
        }
        if (sources.isEmpty()) {
            activity.message("Tambahkan rekening bank, tunai, atau dompet digital rupiah sebagai sumber pembayaran.");
            return;
        }
        JSONObject current = card.optJSONObject("currentBill");
        // A bill with zero, negative or missing remaining amount is treated as no open bill, so
        // the payment then counts against the whole card debt.
        if (current == null || !(current.optDouble("remainingAmount") > 0)) current = null;
        BigDecimal debt = new BigDecimal(card.optString("outstandingDebt", "0"));
        // The cap is the smaller of the card debt and the open bill remainder. Example: debt
        // 3,000,000 with 1,200,000 left on the bill gives a maximum of 1,200,000. With no open
        // bill the maximum is the full 3,000,000.
        BigDecimal maximum = current != null ? debt.min(new BigDecimal(current.optString("remainingAmount", "0"))) : debt;
        // Kept for every resend of this form so the server can detect duplicate payments.
        String requestId = UUID.randomUUID().toString();
        NativeUi.Form form = ui.form();
        FinanceScreens.selectAccounts(form, "sourceAccountId", "Rekening sumber", sources, "", false);
        form.number("amount", "Nominal pembayaran (Rp)", "", true)
                .date("date", "Tanggal pembayaran", FinanceValues.today(), true);
        ui.muted(form.view, "Maksimal " + ui.money(maximum) + ". Catat pembayaran yang sudah dilakukan melalui bank. Saldo sumber dan utang kartu berkurang tanpa pengeluaran ganda.");
        ui.muted(form.view, "Jika koneksi terputus, kirim ulang dengan isian yang sama. Permintaan ini memiliki penanda untuk mencegah pembayaran ganda.");
        // current is reassigned above, so the lambda needs this effectively final copy to capture
        // it.
        JSONObject selectedBill = current;
        activity.edit("Catat pembayaran", form, (input, done) -> {
            BigDecimal amount = FinanceValues.amount(input.get("amount"), false);
            if (amount.compareTo(maximum) > 0) throw new IllegalArgumentException("Pembayaran melebihi sisa tagihan atau utang kartu.");
            // The chosen account must be one of the filtered sources, not any id the form returns.
            if (FinanceTransactions.find(sources, input.optString("sourceAccountId")) == null) throw new IllegalArgumentException("Pilih rekening sumber pembayaran.");
            String paymentDate = input.getString("date");
            FinanceValues.date(paymentDate);
            // The payment date may not be later than today. When there is an open bill, it may
            // also not be earlier than that bill's statement date.
            if (paymentDate.compareTo(FinanceValues.today()) > 0 || (selectedBill != null && paymentDate.compareTo(selectedBill.optString("statementDate")) < 0)) throw new IllegalArgumentException("Tanggal pembayaran tidak boleh di masa depan atau lebih awal dari tanggal cetak tagihan.");
            input.put("amount", amount);
            input.put("requestId", requestId);
            if (selectedBill != null) input.put("billId", selectedBill.optString("id"));
            activity.request("POST", "/api/credit-cards/" + card.optString("id") + "/payments", input, data -> { done.run(); reload.run(); });
        });
    }

    private void adjust(JSONObject card, Runnable reload) {
        // Created once per opened form, like the payment request id, so each resend from this form
        // carries the same id.
        String requestId = UUID.randomUUID().toString();
        NativeUi.Form form = ui.form();
        // The field is prefilled with the current available credit, so the user edits the balance
        // instead of typing it from scratch.
        form.number("remainingBalance", "Saldo tersisa terbaru (Rp)", card.optString("availableCredit"), true)
                .text("reason", "Alasan koreksi (opsional)", "", false);
        ui.muted(form.view, "Koreksi ini memperbarui utang kartu tanpa transaksi pengeluaran atau pemasukan baru. Utang setelah koreksi harus tetap mencakup sisa tagihan aktif. Jika sudah membayar, gunakan Catat pembayaran terlebih dahulu.");
        activity.edit("Edit saldo tersisa", form, (input, done) -> {
            BigDecimal remaining = FinanceValues.amount(input.get("remainingBalance"), true);
            if (remaining.compareTo(new BigDecimal(card.optString("creditLimit", "0"))) > 0) throw new IllegalArgumentException("Saldo tersisa tidak boleh melebihi limit kartu.");
            JSONObject bill = card.optJSONObject("currentBill");
            // The new debt is limit minus new remaining. Example: limit 10,000,000 and remaining
            // 9,000,000 give debt 1,000,000. That is rejected if the open bill still has 1,500,000
            // left, because the debt must cover what the bill still asks for.
            BigDecimal debt = new BigDecimal(card.optString("creditLimit", "0")).subtract(remaining);
            if (bill != null && debt.compareTo(new BigDecimal(bill.optString("remainingAmount", "0"))) < 0) throw new IllegalArgumentException("Utang setelah koreksi harus mencakup sisa tagihan aktif. Catat pembayaran terlebih dahulu jika sudah membayar.");
            if (input.optString("reason").length() > 200) throw new IllegalArgumentException("Alasan maksimal 200 karakter.");
            input.put("remainingBalance", remaining);
            input.put("requestId", requestId);
            // Sends the debt the page showed when the form was built, next to the new balance.
            input.put("expectedOutstandingDebt", new BigDecimal(card.optString("outstandingDebt", "0")));
            activity.request("POST", "/api/credit-cards/" + card.optString("id") + "/adjustments", input, data -> { done.run(); reload.run(); });
        });
    }

    /**
     * Accepts any numeric text with no fractional part, so "15" and "15.0" both give 15, and
     * stores the int back in place of the text. Non-numeric text and values like "15.5" throw
     * RuntimeExceptions, which become the integer message. Whole numbers outside 1 to 31 get the
     * range message.
     */
    private static void validateDay(JSONObject input, String key) throws Exception {
        if (!input.has(key)) return;
        int day;
        try {
            day = new java.math.BigDecimal(input.getString(key)).intValueExact();
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Tanggal bulanan harus bilangan bulat 1–31.");
        }
        if (day < 1 || day > 31) throw new IllegalArgumentException("Tanggal bulanan harus 1–31.");
        input.put(key, day);
    }

    private static String nullable(JSONObject account, String key) {
        // isNull is true both for a missing key and for JSON null, so either case shows the
        // not-filled label.
        return account.isNull(key) ? "Belum diisi" : account.optString(key);
    }

    private static String status(String value) {
        // Any status not listed, including an empty string from a missing field, is shown as
        // unpaid.
        switch (value) {
            case "partial": return "Dibayar sebagian";
            case "paid": return "Lunas";
            case "overdue": return "Lewat jatuh tempo";
            case "superseded": return "Digantikan";
            default: return "Belum dibayar";
        }
    }
}
