/*
 * Turns a finance report JSON object into export bytes, either a CSV table or a multi-page A4 PDF.
 * Both exports walk the same "transactions" array, and when premiumFinance is false they skip
 * income rows and leave out account and balance details. pdf draws its sections top to bottom
 * through the private Writer, which holds the current page, its canvas and a vertical cursor y,
 * and opens a new page whenever the next element would pass the bottom limit. The last page must
 * be closed with Writer.finish before writeTo, and the PdfDocument is closed in the finally block.
 */
package fun.brinolia.catatin;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** PDF ditulis langsung memakai PdfDocument API Android,
 * sekaligus CSV dengan BOM UTF-8. */
final class FinanceReportExport {
    private FinanceReportExport() {
    }

    /**
     * Non-premium exports still write all seven columns so every row matches the header, with an
     * empty Rekening cell and "Tidak" in the balance column.
     */
    static byte[] csv(JSONObject report, boolean premiumFinance) {
        // U+FEFF becomes the UTF-8 byte order mark EF BB BF when encoded at the end, which
        // spreadsheet applications commonly use to detect UTF-8.
        StringBuilder builder = new StringBuilder("\ufeff");
        appendRow(builder, "Tanggal", "Jenis", "Keterangan", "Kategori", "Nominal (IDR)",
                "Rekening", "Memengaruhi saldo");
        for (JSONObject transaction : FinanceScreens.objects(report.optJSONArray("transactions"))) {
            if (!premiumFinance && "income".equals(transaction.optString("type"))) continue;
            // The amount is copied as its optString text, not formatted with FinanceValues.money
            // as the PDF does, and a missing affectsBalance counts as true.
            appendRow(builder, FinanceValues.transactionDate(transaction.optString("date")),
                    "income".equals(transaction.optString("type")) ? "Pemasukan" : "Pengeluaran",
                    transaction.optString("description"), transaction.optString("category"),
                    transaction.optString("amount"),
                    premiumFinance ? transaction.optString("accountName") : "",
                    premiumFinance && transaction.optBoolean("affectsBalance", true) ? "Ya" : "Tidak");
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each value goes through FinanceValues.csvCell, cells are joined by commas and the row ends
     * with CRLF, so three values give three cells, two commas and one line break.
     */
    private static void appendRow(StringBuilder builder, Object... values) {
        for (int index = 0; index < values.length; index++) {
            if (index > 0) builder.append(',');
            builder.append(FinanceValues.csvCell(values[index]));
        }
        builder.append("\r\n");
    }

    /**
     * Premium mode adds income totals, savings figures, income categories, the per-account section
     * and account names on each transaction.
     */
    static byte[] pdf(JSONObject report, boolean premiumFinance) throws Exception {
        PdfDocument document = new PdfDocument();
        // The stream only receives bytes at writeTo, so if drawing throws, nothing is returned and
        // the finally block still closes the document.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Writer writer = new Writer(document);
            writer.line("Catat.in · Laporan keuangan", true, 20f);
            JSONObject period = report.optJSONObject("period");
            if (period != null) {
                writer.line(period.optString("from") + " sampai " + period.optString("to") + " · WIB", false, 11f);
            }
            // isNull is true both for a missing key and for JSON null, so the account line appears
            // only when a value is present.
            if (premiumFinance && !report.isNull("accountName")) {
                writer.line("Rekening: " + report.optString("accountName"), false, 11f);
            }
            writer.space(12f);

            JSONObject summary = report.optJSONObject("summary");
            if (summary != null) {
                writer.line("Pengeluaran: " + FinanceValues.money(summary.opt("totalExpense")), true, 13f);
                if (premiumFinance) {
                    writer.line("Pemasukan: " + FinanceValues.money(summary.opt("totalIncome")), true, 13f);
                    writer.line("Selisih: " + FinanceValues.money(summary.opt("netSavings")), false, 12f);
                    // The rate is printed as its string form with a "0" fallback, so 12.5 becomes
                    // "Rasio tabungan: 12.5%".
                    writer.line("Rasio tabungan: " + summary.optString("savingsRate", "0") + "%", false, 11f);
                }
                writer.line("Jumlah transaksi: " + summary.optInt("transactionCount"), false, 11f);
            }

            writer.space(16f);
            writer.line("Tren harian", true, 14f);
            writer.chart(report.optJSONArray("daily"), premiumFinance);
            writer.line(premiumFinance ? "Hijau: pemasukan · Merah: pengeluaran" : "Merah: pengeluaran", false, 10f);

            JSONObject categories = report.optJSONObject("categories");
            if (categories != null) {
                writer.space(12f);
                writer.line("Kategori pengeluaran", true, 14f);
                categoryLines(writer, categories.optJSONArray("expense"));
                if (premiumFinance) {
                    writer.space(10f);
                    writer.line("Kategori pemasukan", true, 14f);
                    categoryLines(writer, categories.optJSONArray("income"));
                }
            }

            if (premiumFinance) {
                writer.space(12f);
                writer.line("Per rekening", true, 14f);
                for (JSONObject account : FinanceScreens.objects(report.optJSONArray("accounts"))) {
                    writer.line(account.optString("name"), true, 11f);
                    writer.line("Masuk " + FinanceValues.money(account.opt("income"))
                            + " · Keluar " + FinanceValues.money(account.opt("expense"))
                            + " · Selisih " + FinanceValues.money(account.opt("net")), false, 10f);
                }
            }

            JSONArray insights = report.optJSONArray("insights");
            if (insights != null && insights.length() > 0) {
                writer.space(12f);
                writer.line("Catatan laporan", true, 14f);
                // An empty insight string still produces a blank gap, because line turns an empty
                // part into vertical space.
                for (int i = 0; i < insights.length(); i++) writer.line(insights.optString(i), false, 11f);
            }

            writer.space(16f);
            writer.line("Rincian transaksi", true, 14f);
            for (JSONObject transaction : FinanceScreens.objects(report.optJSONArray("transactions"))) {
                if (!premiumFinance && "income".equals(transaction.optString("type"))) continue;
                writer.space(8f);
                writer.line(FinanceValues.transactionDate(transaction.optString("date")) + " · "
                        + ("income".equals(transaction.optString("type")) ? "Pemasukan " : "Pengeluaran ")
                        + FinanceValues.money(transaction.opt("amount")), true, 11f);
                writer.line(transaction.optString("description"), false, 11f);
                writer.line(transaction.optString("category")
                        + (premiumFinance ? " · " + transaction.optString("accountName") : ""), false, 10f);
                if (premiumFinance && !transaction.optBoolean("affectsBalance", true)) {
                    writer.line("Catatan tanpa perubahan saldo", false, 10f);
                }
            }
            // Closes the final page with its footer; writeTo follows because PdfDocument does not
            // allow writing while a page is still open.
            writer.finish();
            document.writeTo(output);
            return output.toByteArray();
        } finally {
            document.close();
        }
    }

    /**
     * A null or empty array gives a single placeholder line instead of an empty section.
     */
    private static void categoryLines(Writer writer, JSONArray categories) {
        if (categories == null || categories.length() == 0) {
            writer.line("Belum ada data kategori.", false, 11f);
            return;
        }
        for (JSONObject category : FinanceScreens.objects(categories)) {
            writer.line(category.optString("label") + " · " + FinanceValues.money(category.opt("amount"))
                    + " · " + category.optString("percentage", "0") + "%", false, 11f);
        }
    }

    /**
     * Pages are 595 by 842 points (A4). Text starts at x 42 with a usable width of 511, which is
     * 595 minus two 42-point margins. Content stops at y 790, and the footer sits at y 815.
     */
    private static final class Writer {
        private final PdfDocument document;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private PdfDocument.Page page;
        private Canvas canvas;
        private int pageNumber;
        private float y;

        Writer(PdfDocument document) {
            this.document = document;
            // Opening page 1 here means canvas is set before any line, space or chart call.
            nextPage();
        }

        void nextPage() {
            // PdfDocument allows only one open page at a time, so the previous page is finished
            // first.
            if (page != null) finishPage();
            pageNumber++;
            page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
            canvas = page.getCanvas();
            canvas.drawColor(Color.WHITE);
            y = 42f;
        }

        void finishPage() {
            // The footer changes the shared paint, so line and chart must not rely on the style
            // left behind.
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(9f);
            paint.setTypeface(Typeface.DEFAULT);
            canvas.drawText("Catat.in · " + pageNumber, 42f, 815f, paint);
            document.finishPage(page);
            page = null;
        }

        void ensure(float height) {
            // For example, y 780 plus a 15.95 line gives 795.95, which is over 790, so a new page
            // starts. An element taller than a whole page is still drawn after the page break and
            // can run past the limit.
            if (y + height > 790f) nextPage();
        }

        void space(float height) {
            ensure(height);
            // When ensure has just started a new page, the gap is still added, so that page begins
            // at 42 plus height.
            y += height;
        }

        void line(String value, boolean bold, float size) {
            paint.setColor(Color.rgb(25, 35, 30));
            paint.setTextSize(size);
            paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Replacing \r makes CRLF behave like LF. split with -1 keeps trailing empty parts, so
            // blank and trailing newlines become gaps.
            String remaining = value.replace('\r', ' ');
            for (String part : remaining.split("\n", -1)) {
                if (part.isEmpty()) { space(size * 1.45f); continue; }
                while (!part.isEmpty()) {
                    // breakText counts how many characters fit in 511 points. The floor of 1 keeps
                    // the loop moving even when a single character is wider than the line.
                    int count = Math.max(1, paint.breakText(part, true, 511f, null));
                    if (count < part.length()) {
                        // Breaks at the last space only if it lies past half the fitted count.
                        // With count 60, a space at 45 breaks there, while a space at 20 leaves a
                        // hard split at 60.
                        int breakAt = part.lastIndexOf(' ', count);
                        if (breakAt > count / 2) count = breakAt;
                    }
                    float height = size * 1.45f;
                    ensure(height);
                    // The style is set again because ensure may have called nextPage, and
                    // finishPage leaves the paint in the gray footer style.
                    paint.setColor(Color.rgb(25, 35, 30));
                    paint.setTextSize(size);
                    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                    // The baseline sits size points below y, and each line advances 1.45 times the
                    // size, for example 15.95 points at size 11.
                    canvas.drawText(part.substring(0, count), 42f, y + size, paint);
                    y += height;
                    // trim drops the space at the break point, and an empty remainder ends the
                    // loop.
                    part = part.substring(count).trim();
                }
            }
        }

        /**
         * Reserves 220 points, 210 for the drawing plus a 10-point gap. The translation lets
         * NativeChart draw from a local origin at (42, y), and restore removes it afterwards. A
         * null array is replaced with an empty one.
         */
        void chart(JSONArray daily, boolean premiumFinance) {
            ensure(220f);
            canvas.save();
            canvas.translate(42f, y);
            NativeChart.drawDaily(canvas, daily == null ? new JSONArray() : daily,
                    premiumFinance, 511f, 210f, true);
            canvas.restore();
            y += 220f;
        }

        void finish() {
            // The null check makes a second finish call do nothing.
            if (page != null) finishPage();
        }
    }
}
