package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.Finance;
import stub.backend.Store;
import stub.host.HttpPatchMethod;

/** One short run per finance job (J5–J8, J10, J11, J17), through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FinanceJobsTest {
    /** Signs a fresh user in; for Pro the test sets the stub's mode and restarts the app. */
    static AppDriver user(String email, boolean pro) throws Exception {
        HttpPatchMethod.install();
        AppDriver app = AppDriver.signIn(email);
        if (!pro) return app;
        synchronized (Store.LOCK) {
            Store.userByEmail(email).mode = "pro";
        }
        app = app.restart();
        app.waitFor("Dasbor");
        return app;
    }

    /** Records transactions through the stub's own rules (the test's own call on the stub). */
    static void seed(String email, int count, String body) throws Exception {
        synchronized (Store.LOCK) {
            for (int i = 1; i <= count; i++)
                Finance.addTransaction(Store.userByEmail(email), new JSONObject(body.replace("#", "" + i)));
        }
    }

    static String account(AppDriver app, String name, String type, int balance) throws Exception {
        return app.activity.api.request("POST", "/api/financial-accounts/", new JSONObject().put("name", name)
                .put("type", type).put("initialBalance", balance).put("currency", "IDR")).getString("id");
    }

    static void go(AppDriver app, String item) {
        app.click("Menu");
        app.click(item);
    }

    static void refused(AppDriver app, String message) {
        app.waitFor(message);
        app.click("Tutup");
    }

    /** J5 Lite: the dashboard sums what was entered; a preset moves the range; a reversed range is refused. */
    @Test
    public void j5DashboardLite() throws Exception {
        AppDriver app = user("j5lite@test", false);
        go(app, "Aktivitas");
        app.click("Tambah transaksi");
        app.fill("Keterangan", "Nasi goreng").fill("Nominal (Rp)", "25000").fill("Kategori", "Makanan & Minuman (Pengeluaran)").submit();
        app.waitFor("Nasi goreng");
        seed("j5lite@test", 1, "{description:'Ojek',amount:15000.5,type:'expense',categoryId:2}");
        go(app, "Dasbor");
        app.waitFor("Rp 40.000,5");
        assertTrue(app.screen().containsAll(java.util.List.of("Makanan & Minuman", "Rp 25.000", "62.5%", "Ojek")));
        assertFalse(app.screen().contains("Pemasukan"));
        app.click("Periode");
        app.fill("Periode", "7 hari terakhir").submit();
        LocalDate today = LocalDate.now(FinanceValues.JAKARTA);
        app.waitFor(today.minusDays(6) + " sampai " + today + " · WIB");
        app.click("Periode");
        app.fill("Dari tanggal", today.toString()).fill("Sampai tanggal", today.minusDays(1).toString()).submit();
        refused(app, "Pilih rentang tanggal berurutan, maksimal 366 hari.");
    }

    /** J5 Pro: income, expense, net, savings rate, total balance and card debt. */
    @Test
    public void j5DashboardPro() throws Exception {
        AppDriver app = user("j5pro@test", true);
        String bank = account(app, "BCA", "bank", 1_000_000);
        synchronized (Store.LOCK) {
            Store.userByEmail("j5pro@test").ledger.accounts.add(new JSONObject(
                    "{id:'k1',name:'Kartu Visa',type:'credit-card',currency:'IDR',balance:0,isDefault:false}"));
        }
        seed("j5pro@test", 1, "{description:'Gaji',amount:5000000,type:'income',categoryId:8,accountId:'" + bank + "'}");
        seed("j5pro@test", 1, "{description:'Sepatu',amount:750000,type:'expense',categoryId:3,accountId:'k1'}");
        app.click("Muat ulang");
        app.waitFor("Rp 4.250.000");
        assertTrue(app.screen().containsAll(java.util.List.of("Rp 5.000.000", "Rp 750.000", "Rasio tabungan 85%",
                "Total saldo", "Rp 6.000.000", "Utang kartu kredit")));
    }

    /** J6 Pro: each form check, add, edit, delete, paging past 50, filter and search. */
    @Test
    public void j6TransactionsPro() throws Exception {
        AppDriver app = user("j6pro@test", true);
        account(app, "BCA", "bank", 100_000);
        synchronized (Store.LOCK) {
            Store.userByEmail("j6pro@test").ledger.accounts.add(new JSONObject(
                    "{id:'k1',name:'Kartu Visa',type:'credit-card',currency:'IDR',balance:0,isDefault:false}"));
        }
        go(app, "Aktivitas");
        app.click("Tambah transaksi");
        app.fill("Keterangan", "Gaji").fill("Nominal (Rp)", "0").fill("Jenis transaksi", "Pengeluaran")
                .fill("Kategori", "Gaji (Pemasukan)").fill("Rekening", "BCA").submit();
        refused(app, "Masukkan nominal lebih dari Rp0, maksimal Rp9.999.999.999,99 dengan dua angka desimal.");
        app.fill("Nominal (Rp)", "5000000").submit();
        refused(app, "Jenis kategori tidak sesuai. Pilih kategori pengeluaran.");
        app.fill("Jenis transaksi", "Pemasukan").fill("Rekening", "Kartu Visa").submit();
        refused(app, "Pemasukan tidak dapat masuk ke kartu kredit.");
        app.fill("Rekening", "BCA").submit();
        app.waitFor("Gaji");
        app.click("Tambah transaksi");
        app.fill("Keterangan", "Sepatu").fill("Nominal (Rp)", "300000").fill("Kategori", "Belanja (Pengeluaran)")
                .fill("Rekening", "Kartu Visa").fill("Sudah termasuk saldo: catat tanpa mengubah saldo", "true").submit();
        refused(app, "Catatan tanpa saldo hanya untuk transaksi biasa pada rekening rupiah, bukan kartu kredit atau transfer.");
        app.fill("Sudah termasuk saldo: catat tanpa mengubah saldo", "false").submit();
        app.click("Edit transaksi");
        app.fill("Nominal (Rp)", "350000").submit();
        app.waitFor("Pengeluaran Rp350.000");
        app.click("Hapus");
        app.click("Lanjutkan");
        assertFalse(app.shows("Sepatu"));
        seed("j6pro@test", 51, "{description:'Kopi #',amount:20000,type:'expense',categoryId:1}");
        app.click("Muat ulang");
        app.waitFor("Halaman 1 · 52 transaksi");
        app.click("Berikutnya");
        app.waitFor("Halaman 2 · 52 transaksi");
        app.click("Cari & filter");
        app.fill("Cari keterangan pada halaman", "gaji").fill("Jenis", "Pemasukan").submit();
        app.waitFor("Halaman 1 · 1 transaksi · Pencarian pada 50 transaksi halaman ini");
        assertTrue(app.shows("Gaji") && !app.shows("Kopi 1"));
    }

    /** J7: add with opening balance, default, refused delete, edit, delete, "Lihat aktivitas". */
    @Test
    public void j7Accounts() throws Exception {
        AppDriver app = user("j7@test", true);
        go(app, "Rekening");
        app.click("Tambah rekening");
        app.fill("Nama rekening", "BCA").fill("Saldo awal (Rp)", "1000000").submit();
        app.waitFor("Bank · Rekening utama");
        app.click("Tambah rekening");
        app.fill("Nama rekening", "Bibit").fill("Jenis rekening", "Investasi").fill("Saldo awal (Rp)", "500000").submit();
        app.waitFor("Investasi");
        String bibit = Finance.defaultAccount(Store.userByEmail("j7@test")) == null ? null
                : Store.userByEmail("j7@test").ledger.accounts.get(1).getString("id");
        seed("j7@test", 1, "{description:'Biaya admin',amount:2500,type:'expense',categoryId:4,accountId:'" + bibit + "'}");
        app.click("Muat ulang");
        app.waitFor("Rp497.500");
        app.click("Hapus rekening");
        app.click("Lanjutkan");
        refused(app, "Rekening Bibit tidak dapat dihapus karena masih memiliki transaksi, jadwal investasi, atau riwayat pembayaran kartu.");
        app.click("Jadikan rekening utama");
        app.waitFor("Investasi · Rekening utama");
        app.click("Edit rekening");
        app.fill("Nama rekening", "BCA Tabungan").submit();
        app.waitFor("BCA Tabungan");
        app.click("Hapus rekening");
        app.click("Lanjutkan");
        assertFalse(app.shows("BCA Tabungan"));
        app.click("Lihat aktivitas");
        app.waitFor("Biaya admin");
        app.waitFor("Halaman 1 · 1 transaksi");
    }

    /** J8: a schedule that started two months ago adds its past returns as income. */
    @Test
    public void j8MonthlyReturns() throws Exception {
        AppDriver app = user("j8@test", true);
        account(app, "Bibit", "investment", 0);
        go(app, "Rekening");
        app.click("Imbal hasil bulanan");
        app.click("Buat jadwal");
        YearMonth start = YearMonth.now(FinanceValues.JAKARTA).minusMonths(2);
        app.fill("Imbal hasil setiap bulan (Rp)", "100000").fill("Setiap tanggal (1–31)", "32").fill("Mulai bulan (YYYY-MM)", start.toString()).submit();
        refused(app, "Tanggal harus 1–31.");
        app.fill("Setiap tanggal (1–31)", "31").submit();
        app.waitFor("Rp 100.000 / bulan");
        LocalDate today = LocalDate.now(FinanceValues.JAKARTA), next = Finance.runDate(start, 31);
        int runs = 0;
        for (; !next.isAfter(today); runs++) next = Finance.runDate(YearMonth.from(next).plusMonths(1), 31);
        app.waitFor("Mulai " + start + " · Berikutnya " + next);
        app.click("Jeda jadwal");
        app.waitFor("Jadwal dijeda");
        app.click("Kembali ke rekening");
        app.waitFor(FinanceValues.money(runs * 100000));
        assertTrue(runs >= 2);
    }

    /** J10 Lite: a report of 55 rows shows 50, then the rest after "Tampilkan 50 berikutnya". */
    @Test
    public void j10ReportPages() throws Exception {
        AppDriver app = user("j10@test", false);
        seed("j10@test", 55, "{description:'Parkir #',amount:2000,type:'expense',categoryId:2}");
        go(app, "Laporan");
        app.waitFor("55 transaksi");
        assertTrue(app.shows("Rp 110.000") && app.shows("Parkir 55") && !app.shows("Parkir 5"));
        app.click("Tampilkan 50 berikutnya");
        app.waitFor("Parkir 5");
        assertFalse(app.shows("Tampilkan 50 berikutnya"));
    }

    /** J11 Pro: the PDF and CSV written through the save dialog hold the report's numbers. */
    @Test
    public void j11ReportExport() throws Exception {
        AppDriver app = user("j11@test", true);
        String bank = account(app, "BCA", "bank", 0);
        seed("j11@test", 1, "{description:'Gaji (Mei)',amount:8000000,type:'income',categoryId:8,accountId:'" + bank + "'}");
        seed("j11@test", 1, "{description:'Listrik',amount:450000.25,type:'expense',categoryId:4,accountId:'" + bank + "'}");
        go(app, "Laporan");
        app.waitFor("2 transaksi");
        String pdf = new String(export(app, "Simpan PDF", "application/pdf"), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
        assertTrue(pdf.contains("(Pengeluaran: Rp450.000,25) Tj") && pdf.contains("(Pemasukan: Rp8.000.000) Tj"));
        assertTrue(pdf.contains("(Gaji \\(Mei\\)) Tj") && pdf.contains("(Rasio tabungan: 94.4%) Tj"));
        String csv = new String(export(app, "Ekspor CSV", "text/csv"), StandardCharsets.UTF_8);
        assertTrue(csv.contains("\"Pengeluaran\",\"Listrik\",\"Tagihan\",\"450000.25\",\"BCA\",\"Ya\""));
        assertTrue(csv.contains("\"Pemasukan\",\"Gaji (Mei)\",\"Gaji\",\"8000000\",\"BCA\",\"Ya\""));
    }

    /** Answers the host's save dialog with a document the content resolver accepts; returns what was written. */
    static byte[] export(AppDriver app, String button, String type) {
        app.click(button);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals(type, intent.getType());
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(intent.getStringExtra(Intent.EXTRA_TITLE)));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(document));
        app.settle();
        assertEquals("Berkas berhasil disimpan.", app.lastToast());
        return written.toByteArray();
    }

    /** J17 Lite: built-ins, add, a symbol-only label refused, edit, delete. */
    @Test
    public void j17Categories() throws Exception {
        AppDriver app = user("j17@test", false);
        go(app, "Profil");
        app.click("Kategori");
        app.waitFor("Kategori bawaan");
        app.click("Tambah kategori");
        app.fill("Nama kategori", "!!!").submit();
        refused(app, "Gunakan nama kategori dengan huruf atau angka.");
        app.fill("Nama kategori", "Kopi Susu").submit();
        app.click("Ubah");
        app.fill("Nama kategori", "Kopi Kenangan").submit();
        app.waitFor("Kopi Kenangan");
        app.click("Hapus");
        app.click("Lanjutkan");
        assertFalse(app.shows("Kopi Kenangan"));
    }
}
