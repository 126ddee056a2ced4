/*
 * Checks and formats money and dates for the finance screens, reading dates in Asia/Jakarta.
 * Parsers throw IllegalArgumentException with a message for the user, while money formatting falls
 * back to a dash. Calendar dates travel as yyyy-MM-dd strings and become Jakarta start-of-day
 * timestamps for requests, and server timestamps are mapped back to Jakarta dates for display;
 * csvCell quotes values for CSV.
 */
package fun.brinolia.catatin;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Currency;
import java.util.Locale;

final class FinanceValues {
    static final ZoneId JAKARTA = ZoneId.of("Asia/Jakarta");
    static final BigDecimal MAX_MONEY = new BigDecimal("9999999999.99");

    private FinanceValues() {
    }

    static String today() {
        return LocalDate.now(JAKARTA).toString();
    }

    /**
     * Returns the parsed value unchanged. "1.50" passes because trailing zeros are stripped before
     * the scale check, while "1.005" or "-1" fails; unparseable input, including null read as
     * "null", gets the same message.
     */
    static BigDecimal amount(Object value, boolean zeroAllowed) {
        try {
            BigDecimal amount = new BigDecimal(String.valueOf(value));
            if (amount.signum() < 0 || (!zeroAllowed && amount.signum() == 0) || amount.compareTo(MAX_MONEY) > 0 || amount.stripTrailingZeros().scale() > 2)
                throw new IllegalArgumentException();
            return amount;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Masukkan nominal " + (zeroAllowed ? "minimal Rp0" : "lebih dari Rp0") + ", maksimal Rp9.999.999.999,99 dengan dua angka desimal.");
        }
    }

    static LocalDate date(String value) {
        try {
            // A wrong shape and a parse failure such as February 30 both end in the same message.
            if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) throw new IllegalArgumentException();
            return LocalDate.parse(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Pilih tanggal yang valid.");
        }
    }

    static String timestamp(String date) {
        return date(date).atStartOfDay(JAKARTA).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    static String transactionDate(String value) {
        try {
            if (value.matches("\\d{4}-\\d{2}-\\d{2}")) return date(value).toString();
            // Timestamps are moved to Jakarta before taking the date, so 20:00 UTC lands on the
            // next calendar day.
            return OffsetDateTime.parse(value).atZoneSameInstant(JAKARTA).toLocalDate().toString();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Tanggal transaksi dari server tidak valid.");
        }
    }

    static void range(String from, String to) {
        long days = ChronoUnit.DAYS.between(date(from), date(to));
        // days counts the gap, so the limit of 365 allows 366 calendar days counted inclusively; a
        // reversed range fails.
        if (days < 0 || days > 365) throw new IllegalArgumentException("Pilih rentang tanggal berurutan, maksimal 366 hari.");
    }

    static String money(Object amount) {
        return money(amount, "IDR");
    }

    static String money(Object amount, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("id-ID"));
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(new BigDecimal(String.valueOf(amount)));
        } catch (RuntimeException e) {
            // An unknown currency code or a non-numeric amount yields a dash instead of throwing.
            return "—";
        }
    }

    static String csvCell(Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // Leading whitespace is skipped only for the check; the output keeps the original text.
        String trimmed = text.replaceFirst("^\\s+", "");
        // Prefix cells that a spreadsheet could read as a formula.
        if (!trimmed.isEmpty() && "=+-@\t\r\n".indexOf(trimmed.charAt(0)) >= 0) text = "'" + text;
        // Quotes are doubled and the cell wrapped in quotes, so a"b becomes "a""b".
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }
}
