/*
 * Walks each numbered finance job once through MainActivity's menus and forms, then reads the
 * screen text for the expected amounts, dates and messages. The static helpers are shared with
 * FinanceRulesTest. `user` signs in, and for Pro sets the mode in `Store` and restarts the app.
 * `account` creates accounts over the API. `seed` writes transactions or a credit-card account
 * straight into `Store` under its lock, skipping the UI. `refused` waits for the error dialog and
 * closes it, so each form stays open for the next attempt.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Finance;
import stub.backend.Store;

/** One short run per finance job (J5–J8, J10, J11, J17) through MainActivity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FinanceJobsTest {
    /**
     * Today in Jakarta time. The period labels, schedule runs and transaction dates are all
     * checked against this day.
     */
    static final LocalDate TODAY = LocalDate.now(FinanceValues.JAKARTA);

    /** A fresh user; for Pro the test sets the stub's mode and restarts the app. */
    static AppDriver user(String email, boolean pro) throws Exception {
        AppDriver app = AppDriver.signIn(email);
        if (!pro) return app;
        synchronized (Store.LOCK) {
            Store.userByEmail(email).mode = "pro";
        }
        // The mode is set only after sign-in, so the restart is what lets the app read Pro access.
        return app.restart();
    }

    /** Records transactions, or with body null adds a credit-card account k1, as the test's own call on the stub. */
    static void seed(String email, int count, String body) throws Exception {
        synchronized (Store.LOCK) {
            Store.User user = Store.userByEmail(email);
            // Adds a credit-card account with the id k1 and a balance of 0 directly, so tests can
            // charge `accountId:k1` without creating the card first.
            if (body == null) user.ledger.accounts.add(new JSONObject("{id:k1,name:Visa,type:credit-card,currency:IDR,balance:0}"));
            // Runs only when a body is given. Every "#" becomes the index 1..count, so count 51
            // yields "Kopi 1" through "Kopi 51". The org.json parser accepts the unquoted keys and
            // values.
            for (int i = 1; body != null && i <= count; i++) Finance.addTransaction(user, new JSONObject(body.replace("#", "" + i)));
        }
    }

    static String account(AppDriver app, String name, String type, int balance) throws Exception {
        // Reads `id` from the top level of the response, unlike CreditCardTest's helpers, which
        // unwrap a `data` object first.
        return app.activity.api.request("POST", "/api/financial-accounts/", new JSONObject().put("name", name)
                .put("type", type).put("initialBalance", balance).put("currency", "IDR")).getString("id");
    }

    /** The error dialog's message starts with the given text; it is closed. */
    static void refused(AppDriver app, String message) {
        app.waitFor("Belum berhasil");
        // Matches by prefix, so callers pass only the start of a longer message.
        assertTrue(app.screen().stream().anyMatch(text -> text.startsWith(message)));
        app.click("Tutup");
    }

    @Test
    public void j5DashboardLite() throws Exception {
        AppDriver app = user("j5lite@test", false);
        app.menu("Aktivitas");
        app.click("Tambah transaksi");
        app.fill("Keterangan", "Nasi goreng").fill("Nominal (Rp)", "25000").fill("Kategori", "Makanan & Minuman (Pengeluaran)").submit();
        seed("j5lite@test", 1, "{description:Ojek,amount:15000.5,type:expense,categoryId:2}");
        app.menu("Dasbor");
        // 25,000 entered in the form plus 15,000.5 seeded gives 40,000.5. The 25,000 meal is
        // 25,000 / 40,000.5 ≈ 62.5% of spending.
        app.waitFor("Rp 40.000,5");
        assertTrue(app.screen().containsAll(List.of("Rp 25.000", "62.5%", "Nasi goreng", "Ojek")));
        app.click("Periode");
        app.fill("Periode", "7 hari terakhir").submit();
        // "Last 7 days" includes today, so the range starts six days back.
        app.waitFor(TODAY.minusDays(6) + " sampai " + TODAY + " · WIB");
        app.click("Periode");
        // Setting the end date to seven days back puts it before the start date, so the range is
        // refused.
        app.fill("Sampai tanggal", TODAY.minusDays(7).toString()).submit();
        refused(app, "Pilih rentang tanggal berurutan");
    }

    @Test
    public void j5DashboardPro() throws Exception {
        AppDriver app = user("j5pro@test", true);
        String bank = account(app, "BCA", "bank", 1_000_000);
        seed("j5pro@test", 0, null);
        seed("j5pro@test", 1, "{description:Gaji,amount:5000000,type:income,categoryId:8,accountId:" + bank + "}");
        seed("j5pro@test", 1, "{description:Sepatu,amount:750000,type:expense,categoryId:3,accountId:k1}");
        app.click("Muat ulang");
        // Net flow is 5,000,000 income − 750,000 card expense = 4,250,000, and the savings rate is
        // 4,250,000 / 5,000,000 = 85%. The bank shows 1,000,000 opening + 5,000,000 = 6,000,000.
        app.waitFor("Rp 4.250.000");
        assertTrue(app.screen().containsAll(List.of("Rp 5.000.000", "Rp 750.000", "Rasio tabungan 85%", "Rp 6.000.000", "Utang kartu kredit")));
    }

    @Test
    public void j6TransactionsPro() throws Exception {
        AppDriver app = user("j6@test", true);
        account(app, "BCA", "bank", 0);
        seed("j6@test", 0, null);
        app.menu("Aktivitas");
        app.click("Tambah transaksi");
        app.fill("Keterangan", "Gaji").fill("Nominal (Rp)", "0").fill("Kategori", "Gaji (Pemasukan)").fill("Rekening", "BCA").submit();
        // Each refusal below leaves the form open, and the next `fill` fixes one field at a time:
        // a zero amount, then an income category against the current transaction type, then income
        // into the credit card.
        refused(app, "Masukkan nominal lebih dari Rp0");
        app.fill("Nominal (Rp)", "5000000").submit();
        refused(app, "Jenis kategori tidak sesuai");
        app.fill("Jenis transaksi", "Pemasukan").fill("Rekening", "Visa").submit();
        refused(app, "Pemasukan tidak dapat masuk ke kartu kredit.");
        app.fill("Rekening", "BCA").submit();
        app.click("Tambah transaksi");
        app.fill("Keterangan", "Sepatu").fill("Nominal (Rp)", "300000").fill("Kategori", "Belanja (Pengeluaran)").fill("Rekening", "Visa")
                .fill("Sudah termasuk saldo: catat tanpa mengubah saldo", "true").submit();
        // The expense is charged to the card with the "already in balance" flag set, and that
        // combination is refused.
        refused(app, "Catatan tanpa saldo hanya");
        app.fill("Sudah termasuk saldo: catat tanpa mengubah saldo", "false").submit();
        app.click("Edit transaksi");
        app.fill("Nominal (Rp)", "350000").submit();
        app.waitFor("Pengeluaran Rp350.000");
        app.click("Hapus");
        app.click("Lanjutkan");
        assertFalse(app.shows("Sepatu"));
        // 51 seeded rows plus "Gaji" make 52 transactions, since "Sepatu" was deleted, so a second
        // page exists at 50 per page.
        seed("j6@test", 51, "{description:'Kopi #',amount:20000,type:expense,categoryId:1}");
        app.click("Muat ulang");
        app.click("Berikutnya");
        app.waitFor("Halaman 2 · 52 transaksi");
        app.click("Cari & filter");
        app.fill("Cari keterangan pada halaman", "gaji").fill("Jenis", "Pemasukan").submit();
        // The search filters only the 50 rows loaded on the current page, as the status line
        // states, and "Gaji" is among them.
        app.waitFor("Halaman 1 · 1 transaksi · Pencarian pada 50 transaksi halaman ini");
        assertTrue(app.shows("Pemasukan Rp5.000.000"));
    }

    @Test
    public void j7Accounts() throws Exception {
        AppDriver app = user("j7@test", true);
        app.menu("Rekening");
        app.click("Tambah rekening");
        app.fill("Nama rekening", "BCA").fill("Saldo awal (Rp)", "1000000").submit();
        // The first account created becomes the main account.
        app.waitFor("Bank · Rekening utama");
        app.click("Tambah rekening");
        app.fill("Nama rekening", "Bibit").fill("Jenis rekening", "Investasi").fill("Saldo awal (Rp)", "500000").submit();
        // The second account in the user's stored ledger, which is "Bibit", the account just
        // added.
        String bibit = Store.userByEmail("j7@test").ledger.accounts.get(1).getString("id");
        seed("j7@test", 1, "{description:'Biaya admin',amount:2500,type:expense,categoryId:4,accountId:" + bibit + "}");
        app.click("Muat ulang");
        app.click("Hapus rekening");
        app.click("Lanjutkan");
        // Deleting "Bibit" is refused because the seeded 2,500 fee is recorded on it.
        refused(app, "Rekening Bibit tidak dapat dihapus");
        app.click("Jadikan rekening utama");
        app.waitFor("Investasi · Rekening utama");
        app.click("Edit rekening");
        app.fill("Nama rekening", "BCA Tabungan").submit();
        app.click("Hapus rekening");
        app.click("Lanjutkan");
        // Once "Bibit" is the main account, the renamed bank account has no transactions and can
        // be deleted. "Bibit" shows 500,000 − 2,500 = 497,500.
        assertTrue(!app.shows("BCA Tabungan") && app.shows("Rp497.500"));
        app.click("Lihat aktivitas");
        app.waitFor("Halaman 1 · 1 transaksi");
        assertTrue(app.shows("Biaya admin"));
    }

    @Test
    public void j8MonthlyReturns() throws Exception {
        AppDriver app = user("j8@test", true);
        account(app, "Bibit", "investment", 0);
        app.menu("Rekening");
        app.click("Imbal hasil bulanan");
        app.click("Buat jadwal");
        YearMonth start = YearMonth.from(TODAY).minusMonths(2);
        app.fill("Imbal hasil setiap bulan (Rp)", "100000").fill("Setiap tanggal (1–31)", "32").fill("Mulai bulan (YYYY-MM)", start.toString()).submit();
        refused(app, "Tanggal harus 1–31.");
        app.fill("Setiap tanggal (1–31)", "31").submit();
        LocalDate next = Finance.runDate(start, 31);
        int runs = 0;
        // Counts the runs dated on or before today, using the same run-date rule the schedule uses
        // for day 31, and leaves `next` at the first future run. For example, if today is the
        // 10th, the start month and the following month have both run and this month's last day is
        // still ahead, so runs is 2.
        for (; !next.isAfter(TODAY); runs++) next = Finance.runDate(YearMonth.from(next).plusMonths(1), 31);
        app.waitFor("Mulai " + start + " · Berikutnya " + next);
        app.click("Jeda jadwal");
        app.waitFor("Jadwal dijeda");
        app.click("Kembali ke rekening");
        // Each due run adds 100,000, so the account shows runs × 100,000.
        app.waitFor(FinanceValues.money(runs * 100000));
        assertTrue(runs >= 2);
    }

    @Test
    public void j10ReportPagesLite() throws Exception {
        AppDriver app = user("j10@test", false);
        seed("j10@test", 55, "{description:'Parkir #',amount:2000,type:expense,categoryId:2}");
        app.menu("Laporan");
        app.waitFor("55 transaksi");
        // 55 × 2,000 = 110,000 for the whole report, while only the first 50 rows are listed until
        // the next page is loaded.
        assertTrue(app.shows("Rp 110.000") && !app.shows("Parkir 5"));
        app.click("Tampilkan 50 berikutnya");
        app.waitFor("Parkir 5");
    }

    @Test
    public void j11ReportExportPro() throws Exception {
        AppDriver app = user("j11@test", true);
        String bank = account(app, "BCA", "bank", 0);
        seed("j11@test", 1, "{description:'Gaji (Mei)',amount:8000000,type:income,categoryId:8,accountId:" + bank + "}");
        seed("j11@test", 1, "{description:Listrik,amount:450000.25,type:expense,categoryId:4,accountId:" + bank + "}");
        app.menu("Laporan");
        app.waitFor("2 transaksi");
        // ISO-8859-1 maps each byte to one char, so the PDF's byte content can be searched as
        // text.
        String pdf = new String(app.saveDocument("Simpan PDF"), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(Pengeluaran: Rp450.000,25) Tj") && pdf.contains("(Pemasukan: Rp8.000.000) Tj"));
        // PDF string syntax escapes parentheses inside a string with a backslash. The savings rate
        // is (8,000,000 − 450,000.25) / 8,000,000 ≈ 94.4%.
        assertTrue(pdf.contains("(Gaji \\(Mei\\)) Tj") && pdf.contains("(Rasio tabungan: 94.4%) Tj"));
        String csv = new String(app.saveDocument("Ekspor CSV"), StandardCharsets.UTF_8);
        // The CSV row lists type, description, category, amount, account name and a yes flag in
        // that order, with every field quoted.
        assertTrue(csv.contains("\"Pengeluaran\",\"Listrik\",\"Tagihan\",\"450000.25\",\"BCA\",\"Ya\""));
        assertTrue(csv.contains("\"Pemasukan\",\"Gaji (Mei)\",\"Gaji\",\"8000000\",\"BCA\",\"Ya\""));
    }

    @Test
    public void j17CategoriesLite() throws Exception {
        AppDriver app = user("j17@test", false);
        app.menu("Profil");
        app.click("Kategori");
        app.click("Tambah kategori");
        app.fill("Nama kategori", "!!!").submit();
        // A name made only of punctuation is refused. A name with letters or digits is accepted.
        refused(app, "Gunakan nama kategori dengan huruf atau angka.");
        app.fill("Nama kategori", "Kopi Susu").submit();
        app.click("Ubah");
        app.fill("Nama kategori", "Kopi Kenangan").submit();
        // No dialog remains open after the rename, and the custom category is listed next to the
        // built-in ones.
        assertTrue(app.topDialog() == null && app.shows("Kopi Kenangan") && app.shows("Kategori bawaan"));
        app.click("Hapus");
        app.click("Lanjutkan");
        assertFalse(app.shows("Kopi Kenangan"));
    }
}
