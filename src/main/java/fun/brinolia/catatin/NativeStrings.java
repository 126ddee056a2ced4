/*
 * t returns the Indonesian id unchanged unless the saved language preference is "en", which
 * defaults to "id" when unset. For English it loads the asset catalog once, with double-checked
 * locking on a volatile field, and translates through it. Catalog tries an exact key, then the
 * first matching template, then splits on a newline or " · " and translates each part, with
 * recursion cut off after depth 5. A failed load returns the original text without caching
 * anything, so the next call tries again.
 */
package fun.brinolia.catatin;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Translates Indonesian UI text to English when the app language is set to English. */
public final class NativeStrings {
    /**
     * Volatile so that the lock-free null check in t sees a fully built catalog.
     */
    private static volatile Catalog english;
    private NativeStrings() {}

    public static String t(Context context, String id) {
        if (id == null) return "";
        String language = context.getSharedPreferences("native_preferences", Context.MODE_PRIVATE).getString("language", "id");
        if (!"en".equals(language)) return id;
        Catalog catalog = english;
        // Checked again under the lock so that concurrent first calls parse the asset only once.
        if (catalog == null) synchronized (NativeStrings.class) {
            if (english == null) {
                // Any read or parse failure returns the Indonesian text and leaves english null.
                try (InputStream input = context.getAssets().open("native-en.json"); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    english = new Catalog(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
                } catch (Exception error) { return id; }
            }
            catalog = english;
        }
        return catalog.translate(id);
    }

    static final class Catalog {
        private final JSONObject exact; private final List<Template> templates = new ArrayList<>();
        /**
         * A missing "exact" object becomes empty, and template entries that are not objects are
         * skipped.
         */
        Catalog(JSONObject root) { exact = root.optJSONObject("exact") == null ? new JSONObject() : root.optJSONObject("exact"); JSONArray items = root.optJSONArray("templates"); for (int i=0;items!=null&&i<items.length();i++) { JSONObject item = items.optJSONObject(i); if (item != null) templates.add(new Template(item.optString("id"), item.optString("en"))); } }
        String translate(String id) { return translate(id, 0); }
        private String translate(String id, int depth) {
            // The depth cap bounds nested translation of template arguments and split parts.
            if (id == null) return ""; if (depth > 5) return id;
            // Exact keys take priority over templates; optString falls back to the id itself.
            if (exact.has(id)) return exact.optString(id, id);
            for (Template template: templates) {
                java.util.regex.Matcher matcher=template.pattern.matcher(id);
                if (!matcher.matches()) continue;
                StringBuilder result=new StringBuilder(); int last=0; java.util.regex.Matcher placeholders=Template.ARGUMENT.matcher(template.translation);
                // Each {n} in the translation is found by its name in the Indonesian template's
                // argument list, and the matching capture is translated recursively; a name with
                // no capture is copied literally.
                while (placeholders.find()) { result.append(template.translation, last, placeholders.start()); int group=template.arguments.indexOf(placeholders.group(1)); result.append(group<0?placeholders.group():translate(matcher.group(group+1), depth+1)); last=placeholders.end(); }
                return result.append(template.translation.substring(last)).toString();
            }
            // A newline takes precedence over " · " as the separator; the -1 limit keeps empty
            // parts, so the separators survive the rejoin.
            String separator=id.contains("\n")?"\n":id.contains(" · ")?" · ":null;
            if (separator!=null) { String[] parts=id.split(java.util.regex.Pattern.quote(separator), -1); for (int i=0;i<parts.length;i++) parts[i]=translate(parts[i], depth+1); return String.join(separator, parts); }
            return id;
        }
    }

    private static final class Template {
        private static final java.util.regex.Pattern ARGUMENT=java.util.regex.Pattern.compile("\\{(\\d+)\\}");
        final java.util.regex.Pattern pattern; final String translation; final List<String> arguments=new ArrayList<>();
        /**
         * Literal text is quoted and each {n} becomes a capture group. Only a placeholder at the
         * very start gets a narrower pattern: a date shape for " sampai ", a rupiah amount for " /
         * bulan", and digits with dots and commas for counts of transaksi, hari, undangan or data.
         * All others use a lazy (.+?), and DOTALL lets arguments span lines.
         */
        Template(String indonesian, String translatedValue) { translation=translatedValue; StringBuilder regex=new StringBuilder("^"); java.util.regex.Matcher matcher=ARGUMENT.matcher(indonesian); int last=0; while (matcher.find()) { regex.append(java.util.regex.Pattern.quote(indonesian.substring(last, matcher.start()))).append(matcher.start()==0 ? indonesian.contains(" sampai ") ? "(\\d{4}-\\d{2}-\\d{2})" : indonesian.contains(" / bulan") ? "(Rp[\\s\\d.,]+)" : indonesian.contains(" transaksi")||indonesian.contains(" hari")||indonesian.contains(" undangan")||indonesian.contains(" data") ? "([\\d.,]+)" : "(.+?)" : "(.+?)"); arguments.add(matcher.group(1)); last=matcher.end(); } pattern=java.util.regex.Pattern.compile(regex.append(java.util.regex.Pattern.quote(indonesian.substring(last))).append('$').toString(), java.util.regex.Pattern.DOTALL); }
    }
}
