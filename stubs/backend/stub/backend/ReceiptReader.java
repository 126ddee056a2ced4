/*
 * Stand-in for the AI that reads receipt text into a draft (it is not rebuilt): plain rules over the
 * recognized lines for the merchant, date, total, items, subtotal, tax and discount. See README, "Stand-ins".
 */
package stub.backend;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses receipt text line by line with regular expressions: the first nonblank line becomes the
 * merchant, the first valid date anywhere is kept, and each later line that ends in an amount is
 * filed as subtotal, discount, tax or total, or as an item if its label holds a letter. The amount
 * is the labelled total, or else the largest amount seen. Warnings flag a missing amount or date,
 * and an item sum that equals neither the amount nor the amount reached with tax added and
 * discount taken off. read() scores several texts this way and keeps the best reading.
 */
public final class ReceiptReader {
    /** An amount at the end of a line: 18.000, 25,000, 1.500.000,00, Rp 6.100, 12.50. */
    private static final Pattern AMOUNT = Pattern.compile(
            "(?<![\\w.,:/-])(?:Rp\\.?\\s*)?(\\d{1,3}(?:[.,]\\d{3})+|\\d+)(?:[.,](\\d{2}))?\\s*$", Pattern.CASE_INSENSITIVE);
    /** dd/mm/yyyy, dd-mm-yyyy or yyyy-mm-dd. */
    private static final Pattern DATE = Pattern.compile(
            "(?<!\\d)(?:(\\d{1,2})[/-](\\d{1,2})[/-](\\d{4})|(\\d{4})-(\\d{1,2})-(\\d{1,2}))(?!\\d)");
    /** An item's "2 x 18.000" before its amount. */
    private static final Pattern QUANTITY = Pattern.compile("^(.*?)\\s*(\\d{1,4})\\s*[xX@]\\s*(?:Rp\\.?\\s*)?(\\d{1,3}(?:[.,]\\d{3})+|\\d+)$");
    private static final Pattern SUBTOTAL = Pattern.compile("\\bsub\\s*-?\\s*total\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISCOUNT = Pattern.compile("\\b(discount|diskon|potongan)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAX = Pattern.compile("\\b(tax|pajak|ppn)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern TOTAL = Pattern.compile("\\btotal\\b", Pattern.CASE_INSENSITIVE);
    private static final BigDecimal MAX = new BigDecimal("9999999999.99");

    private ReceiptReader() {}

    /** Reads each text (the plain one, then its alternatives) and keeps the reading with the fewest warnings, then the most items. */
    public static JSONObject read(List<String> texts) throws Exception {
        JSONObject best = null;
        for (String text : texts) {
            JSONObject reading = readOne(text);
            int fewer = best == null ? -1 : Integer.compare(warnings(reading), warnings(best));
            if (fewer < 0 || fewer == 0 && reading.getJSONArray("items").length() > best.getJSONArray("items").length()) best = reading;
        }
        return best;
    }

    private static int warnings(JSONObject reading) throws Exception {
        return reading.getJSONArray("warnings").length();
    }

    static JSONObject readOne(String text) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\\R")) if (!line.trim().isEmpty()) lines.add(line.trim());
        String merchant = lines.isEmpty() ? null : lines.get(0);
        LocalDate date = null;
        BigDecimal total = null, largest = null, subtotal = null, tax = null, discount = null, sum = BigDecimal.ZERO;
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher dated = DATE.matcher(line);
            while (dated.find()) if (date == null) date = date(dated);
            line = DATE.matcher(line).replaceAll(" ").trim();
            Matcher end = AMOUNT.matcher(line);
            if (i == 0 || !end.find()) continue;
            BigDecimal amount = amount(end.group(1), end.group(2));
            if (amount.compareTo(MAX) > 0) continue;
            String name = line.substring(0, end.start()).replaceAll("[\\s:=-]+$", "").trim();
            if (largest == null || amount.compareTo(largest) > 0) largest = amount;
            if (SUBTOTAL.matcher(name).find()) { if (subtotal == null) subtotal = amount; }
            else if (DISCOUNT.matcher(name).find()) { if (discount == null) discount = amount; }
            else if (TAX.matcher(name).find()) { if (tax == null) tax = amount; }
            else if (TOTAL.matcher(name).find()) { if (total == null) total = amount; }
            else if (name.matches(".*\\p{L}.*")) {
                JSONObject item = new JSONObject();
                Matcher quantity = QUANTITY.matcher(name);
                BigDecimal unit = quantity.matches() && quantity.group(1).matches(".*\\p{L}.*") ? amount(quantity.group(3), null) : null;
                if (unit != null && unit.compareTo(MAX) <= 0) {
                    item.put("name", quantity.group(1)).put("quantity", Integer.parseInt(quantity.group(2))).put("unitPrice", number(unit));
                } else item.put("name", name);
                items.put(item.put("amount", number(amount)));
                sum = sum.add(amount);
            }
        }
        BigDecimal amount = total != null ? total : largest;
        JSONArray warnings = new JSONArray();
        if (amount != null && amount.signum() <= 0) amount = null;
        if (amount == null) warnings.put("AMOUNT_UNREADABLE");
        if (date == null) warnings.put("DATE_UNREADABLE");
        // The items add up to the total either as they are or with the tax added and the discount taken off.
        BigDecimal charged = sum.add(tax == null ? BigDecimal.ZERO : tax).subtract(discount == null ? BigDecimal.ZERO : discount);
        if (amount != null && items.length() > 0 && sum.compareTo(amount) != 0 && charged.compareTo(amount) != 0)
            warnings.put("TOTAL_MISMATCH");
        return new JSONObject().put("merchant", merchant == null ? JSONObject.NULL : merchant)
                .put("amount", number(amount)).put("date", date == null ? JSONObject.NULL : date.toString())
                .put("items", items).put("subtotal", number(subtotal)).put("tax", number(tax))
                .put("discount", number(discount)).put("warnings", warnings);
    }

    private static LocalDate date(Matcher found) {
        try {
            return found.group(1) != null
                    ? LocalDate.of(Integer.parseInt(found.group(3)), Integer.parseInt(found.group(2)), Integer.parseInt(found.group(1)))
                    : LocalDate.of(Integer.parseInt(found.group(4)), Integer.parseInt(found.group(5)), Integer.parseInt(found.group(6)));
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** Dots and commas between groups of three digits separate thousands; two digits after the last one are cents. */
    private static BigDecimal amount(String whole, String cents) {
        return new BigDecimal(whole.replaceAll("[.,]", "") + (cents == null ? "" : "." + cents));
    }

    private static Object number(BigDecimal value) {
        return value == null ? JSONObject.NULL : Finance.number(value);
    }
}
