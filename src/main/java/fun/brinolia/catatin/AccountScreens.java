/*
 * Builds the profile area and its sub-pages: account summary, finance-mode switching, backups with
 * restore, categories and personal rules. Each page is drawn through activity.page and NativeUi
 * widgets, then filled from JSON returned by activity.request. List pages call their own render
 * method again after a successful change, so the list is reloaded. Mode switching and restore both
 * work in two steps: a first request fetches an intent id or the current revision, and the
 * confirming request sends that value back. Both steps refuse to start while activity.chat reports
 * busy.
 */
package fun.brinolia.catatin;

import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountScreens {
  private final NativeActivity activity;
  /**
   * Widget builder taken from activity.ui once, in the constructor; every page below draws through
   * it.
   */
  private final NativeUi ui;

  AccountScreens(NativeActivity activity) {
    this.activity = activity;
    this.ui = activity.ui;
  }

  /**
   * A fresh SubscriptionScreens is built on each call, so no state is carried between visits.
   */
  void  subscription() {
    new SubscriptionScreens(activity).show();
  }

  void admin() {
    new AdminScreens(activity).show();
  }

  /**
   * Draws the profile page from activity.user and activity.pro. Every navigation button re-renders
   * a page through the same activity.page call, and each sub-page offers a way back here.
   */
  void profile() {
    LinearLayout page = activity.page("Profil", "Pengaturan akun dan pencatatan");
    LinearLayout account = ui.card(page);
    ui.heading(account, activity.user.optString("name", "Pengguna"));
    ui.muted(account, activity.user.optString("email"));
    ui.button(account, "Keluar", activity::logout);

    LinearLayout mode = ui.card(page);
    ui.heading(mode, "Mode " + (activity.pro ? "Pro" : "Lite"));
    ui.muted(mode, activity.pro ? "Pemasukan, pengeluaran, rekening dan investasi." : "Pengeluaran tanpa rekening.");
    ui.button(mode, "Ganti ke mode " + (activity.pro ? "Lite" : "Pro"), this::changeFinanceMode);
    ui.button(page, "Backup keuangan", this::backups);
    ui.button(page, "Kategori", this::categories);
    ui.button(page, "Aturan pribadi", this::rules);

    LinearLayout appearance = ui.card(page);
    ui.heading(appearance, "Tampilan");
    // The stored theme is read from the "native_preferences" SharedPreferences when the button is
    // tapped, not when the page is drawn, so the form preselects the latest saved value,
    // defaulting to "system".
    ui.button(appearance, "Tema", () -> activity.edit(
      "Pilih tema",
      ui.form().select("theme", "Tema", new String[] {"dark", "light", "system"},
        new String[] {"Gelap", "Terang", "Ikuti perangkat"},
        activity.getSharedPreferences("native_preferences", android.content.Context.MODE_PRIVATE)
          .getString("theme", "system")),
      (values, close) -> {
        close.run();
        activity.setTheme(values.getString("theme"));
      }));
    // Language works like the theme chooser: it reads the stored value when tapped, defaults to
    // "id" and hands the chosen code to activity.setLanguage after closing the dialog.
    ui.button(appearance, "Bahasa", () -> activity.edit(
      "Pilih bahasa",
      ui.form().select("language", "Bahasa", new String[] {"id", "en"},
        new String[] {"Bahasa Indonesia", "English"},
        activity.getSharedPreferences("native_preferences", android.content.Context.MODE_PRIVATE)
          .getString("language", "id")),
      (values, close) -> {
        close.run();
        activity.setLanguage(values.getString("language"));
      }));
    ui.button(page, "Kebijakan privasi", () -> activity.openExternal("https://app.example/privacy"));
    ui.button(page, "Ketentuan layanan", () -> activity.openExternal("https://app.example/terms"));
  }

  /**
   * Switches to the opposite of the current mode. The prepare call returns an intent whose counts
   * fill the warning text. Only after the user confirms is the intent id posted with confirmed
   * true.
   */
  void changeFinanceMode() {
    // A chat message still being processed blocks the switch, because a successful switch clears
    // the chat.
    if (activity.chat.isBusy()) {
      activity.message("Tunggu hingga pesan selesai diproses sebelum mengganti mode.");
      return;
    }
    String target = activity.pro ? "lite" : "pro";
    activity.request("POST", "/api/finance-mode/prepare",
      NativeUi.json("targetMode", target), prepareResponse -> {
        JSONObject intent = NativeUi.data(prepareResponse);
        // counts may be absent; count() then reports 0 for every entry instead of failing.
        JSONObject counts = intent.optJSONObject("counts");
        activity.confirm(
          "Ganti ke mode " + (target.equals("pro") ? "Pro" : "Lite") + "?",
          "Data keuangan aktif akan direset: " + count(counts, "transactions") + " transaksi, "
            + count(counts, "accounts") + " rekening, " + count(counts, "creditCards") + " kartu kredit, "
            + count(counts, "categories") + " kategori, " + count(counts, "investmentSchedules")
            + " jadwal investasi, " + count(counts, "personalRules") + " aturan pribadi, dan draf struk. "
            + "Backup otomatis dibuat terlebih dahulu. Akun login dan langganan tetap aktif.",
          () -> activity.request("POST", "/api/finance-mode/confirm",
            NativeUi.json("id", intent.optString("id"), "confirmed", true),
            result -> {
              activity.chat.clear();
              activity.message("Mode berhasil diganti. Backup tersimpan di Profil.");
              // Navigation to the dashboard happens only inside refreshAccess's callback, after
              // the chat has been cleared.
              activity.refreshAccess(() -> activity.navigate("dashboard"));
            }));
      });
  }

  /**
   * A null object or a missing key gives 0 through optInt's default. For example,
   * {"transactions":5} yields 5 for transactions and 0 for accounts.
   */
  private static int count(JSONObject counts, String name) {
    return counts == null ? 0 : counts.optInt(name);
  }

  /**
   * Renders the backup list. The action buttons are placed first, and the cards are appended below
   * them when the GET response arrives.
   */
  private void backups() {
    LinearLayout page = activity.page("Backup keuangan", "Salinan data tersimpan di akun Anda");
    ui.button(page, "Kembali ke Profil", this::profile);
    ui.muted(page, "Backup otomatis dibuat sebelum pergantian mode dan pemulihan. Unduh JSON untuk menyimpan salinan sendiri.");
    // One request id per rendered page so repeated taps do not create duplicate backups.
    String requestId = UUID.randomUUID().toString();
    ui.button(page, "Buat backup", () -> activity.confirm(
      "Buat backup?",
      "Simpan salinan data keuangan saat ini di server.",
      () -> activity.request("POST", "/api/finance-mode/backups",
        NativeUi.json("requestId", requestId), result -> {
          activity.message("Backup tersimpan.");
          // Re-rendering the page creates a new requestId, so a later tap makes a separate backup,
          // while repeated confirms on the same page reuse the old id.
          backups();
        })));
    activity.request("GET", "/api/finance-mode/backups", null, response -> {
      JSONArray items = response.optJSONArray("data");
      // Both a missing and an empty data array show the empty message; the loop condition also
      // guards against null.
      if (items == null || items.length() == 0) {
        ui.muted(page, "Belum ada backup.");
      }
      for (int index = 0; items != null && index < items.length(); index++) {
        JSONObject backup = items.getJSONObject(index);
        LinearLayout card = ui.card(page);
        // For example, mode "pro" becomes "PRO · " followed by the createdAt value formatted by
        // date().
        ui.heading(card, backup.optString("mode").toUpperCase() + " · "
          + date(backup.optString("createdAt")));
        JSONObject counts = backup.optJSONObject("counts");
        ui.muted(card, count(counts, "transactions") + " transaksi · "
          + count(counts, "accounts") + " rekening");
        // The work step downloads the raw bytes and wraps them as a UTF-8 string under "content".
        // The result step re-encodes that string to UTF-8 bytes and saves it under a file name
        // built from the backup id.
        ui.button(card, "Unduh JSON", () -> activity.work(
          () -> NativeUi.json("content", new String(activity.api.download(
            "/api/finance-mode/backups/" + backup.optString("id") + "/download"), StandardCharsets.UTF_8)),
          value -> activity.saveFile(
            "Catat.in-backup-" + backup.optString("id") + ".json",
            "application/json",
            value.getString("content").getBytes(StandardCharsets.UTF_8))));
        ui.button(card, "Pulihkan", () -> restore(backup));
      }
    });
  }

  /**
   * Restore needs the current finance-mode revision, so it is fetched each time before the
   * confirmation dialog opens. A new requestId is also made for each attempt.
   */
  private void restore(JSONObject backup) {
    if (activity.chat.isBusy()) {
      activity.message("Tunggu hingga pesan selesai diproses sebelum memulihkan backup.");
      return;
    }
    activity.request("GET", "/api/finance-mode", null, modeResponse -> {
      // getInt requires the revision field. The value read here is sent unchanged with the restore
      // request.
      int revision = NativeUi.data(modeResponse).getInt("revision");
      String requestId = UUID.randomUUID().toString();
      activity.confirm(
        "Pulihkan backup?",
        "Data aktif akan diganti dengan backup " + date(backup.optString("createdAt"))
          + ". Mode kembali ke " + backup.optString("mode")
          + ". Data saat ini dibackup otomatis terlebih dahulu.",
        () -> activity.request("POST", "/api/finance-mode/backups/"
          + backup.optString("id") + "/restore", NativeUi.json(
          "requestId", requestId, "revision", revision, "confirmed", true), result -> {
          activity.chat.clear();
          activity.message("Backup berhasil dipulihkan.");
          activity.refreshAccess(() -> activity.navigate("dashboard"));
        }));
    });
  }

  /**
   * Lists categories. Add, edit and delete buttons are disabled when activity.canWrite is false,
   * but the list still renders.
   */
  private void categories() {
    LinearLayout page = activity.page("Kategori", "Tentukan konteks agar asisten memahami transaksi");
    ui.button(page, "Kembali ke Profil", this::profile);
    ui.button(page, "Tambah kategori", () -> categoryForm(null)).setEnabled(activity.canWrite);
    activity.request("GET", "/api/categories", null, response -> {
      JSONArray items = response.optJSONArray("data");
      if (items == null || items.length() == 0) {
        ui.muted(page, "Belum ada kategori.");
      }
      for (int index = 0; items != null && index < items.length(); index++) {
        JSONObject item = items.getJSONObject(index);
        LinearLayout card = ui.card(page);
        ui.text(card, item.optString("label"));
        String kind = item.optString("transactionType", "");
        ui.muted(card, "income".equals(kind) ? "Pemasukan" : "expense".equals(kind) ? "Pengeluaran" : "Jenis belum ditentukan");
        // isNull is true both for an explicit null and for a missing userId, and either case is
        // shown as built-in with no edit or delete actions.
        if (item.isNull("userId")) {
          ui.muted(card, "Kategori bawaan");
        } else {
          LinearLayout actions = ui.row(card);
          ui.button(actions, "Ubah", () -> categoryForm(item)).setEnabled(activity.canWrite);
          ui.button(actions, "Hapus", () -> activity.confirm("Hapus kategori?", item.optString("label"),
            () -> activity.request("DELETE", "/api/categories/" + item.optInt("id"), null,
              deleteResponse -> categories()))).setEnabled(activity.canWrite);
        }
      }
    });
  }

  /**
   * A null current means creating a category (POST); otherwise the category is edited (PATCH to
   * its id).
   */
  private void categoryForm(JSONObject current) {
    NativeUi.Form form = ui.form().text("label", "Nama kategori", current == null ? "" : current.optString("label"), true);
    // Only Pro mode offers a type choice; in Lite mode the submit handler forces "expense".
    if (activity.pro) {
      form.select("transactionType", "Jenis transaksi", new String[] {"expense", "income"},
        new String[] {"Pengeluaran", "Pemasukan"},
        current == null ? "expense" : current.optString("transactionType", "expense"));
    }
    activity.edit(current == null ? "Tambah kategori" : "Ubah kategori", form,
      (values, close) -> {
        String label = values.getString("label");
        // Slug from the label, without a trailing "(income)"-style type suffix.
        String name = label.replaceAll("(?i)\\s*\\(\\s*(pemasukan|pengeluaran|income|expense)\\s*\\)\\s*$", "");
        // Worked example: "Gaji Bulanan (Pemasukan)" loses its suffix to "Gaji Bulanan", which
        // becomes "gaji-bulanan". "Kopi & Teh!" becomes "kopi-teh-", and the trimming step turns
        // it into "kopi-teh". Non-ASCII letters are dropped, so "Café" becomes "caf".
        name = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        // A label made only of symbols, such as "!!!", produces an empty slug and is rejected
        // before any request is sent.
        if (name.isEmpty()) throw new IllegalArgumentException("Gunakan nama kategori dengan huruf atau angka.");
        values.put("name", name);
        if (!activity.pro) values.put("transactionType", "expense");
        activity.request(current == null ? "POST" : "PATCH",
          "/api/categories" + (current == null ? "" : "/" + current.optInt("id")),
          values, response -> {
            close.run();
            categories();
          });
      });
  }

  /**
   * Lists the user's rules, then suggestions. The suggestions request is started only inside the
   * rules callback, so its heading and cards always follow the rule cards.
   */
  private void rules() {
    LinearLayout page = activity.page("Aturan pribadi", "Pilihan kategori dan rekening dari kata yang sering digunakan");
    ui.button(page, "Kembali ke Profil", this::profile);
    ui.button(page, "Tambah aturan", () -> ruleForm(null, false)).setEnabled(activity.canWrite);
    activity.request("GET", "/api/personal-rules", null, response -> {
      JSONArray items = response.optJSONArray("data");
      if (items == null || items.length() == 0) ui.muted(page, "Belum ada aturan pribadi.");
      for (int index = 0; items != null && index < items.length(); index++) {
        JSONObject rule = items.getJSONObject(index);
        LinearLayout card = ui.card(page);
        ui.heading(card, rule.optString("phrase"));
        // The account part is added only in Pro mode; missing or null values show the "not
        // selected" text from nullable().
        ui.muted(card, nullable(rule, "categoryLabel") + (activity.pro ? " · " + nullable(rule, "accountName") : ""));
        // Three states: a disabled rule is reported as inactive whatever its validity; an enabled
        // rule is active only when isValid is true.
        ui.muted(card, rule.optBoolean("isEnabled")
          ? (rule.optBoolean("isValid") ? "Aktif" : "Perlu diperbarui") : "Nonaktif");
        ui.button(card, "Ubah aturan", () -> ruleForm(rule, false)).setEnabled(activity.canWrite);
        ui.button(card, "Hapus aturan", () -> activity.confirm("Hapus aturan?",
          rule.optString("phrase"), () -> activity.request("DELETE", "/api/personal-rules/" + rule.optString("id"),
            NativeUi.json("expectedUpdatedAt", rule.optString("updatedAt")), deleteResponse -> rules())))
          .setEnabled(activity.canWrite);
      }
      ui.heading(page, "Saran dari kebiasaan");
      activity.request("GET", "/api/personal-rules/suggestions", null, suggestionResponse -> {
        JSONArray suggestions = suggestionResponse.optJSONArray("data");
        if (suggestions == null || suggestions.length() == 0) {
          ui.muted(page, "Belum ada saran. Saran muncul setelah pola transaksi berulang.");
        }
        for (int index = 0; suggestions != null && index < suggestions.length(); index++) {
          JSONObject suggestion = suggestions.getJSONObject(index);
          LinearLayout card = ui.card(page);
          ui.text(card, suggestion.optString("phrase"));
          ui.muted(card, suggestion.optInt("evidenceCount") + " transaksi cocok · "
            + nullable(suggestion, "categoryLabel"));
          // Suggestions open the form with fromSuggestion true, so they are saved as new rules
          // (POST), never as edits.
          ui.button(card, "Periksa dan gunakan", () -> ruleForm(suggestion, true)).setEnabled(activity.canWrite);
        }
      });
    });
  }

  /**
   * Loads the option lists in activity.work before building the form. The accounts request is made
   * only in Pro mode; Lite mode gets an empty array, so its account lookup below finds nothing.
   */
  private void ruleForm(JSONObject current, boolean fromSuggestion) {
    activity.work(() -> {
      JSONObject loaded = NativeUi.json("categories", activity.api.request("GET", "/api/categories", null)
        .optJSONArray("data"));
      loaded.put("accounts", activity.pro
        ? activity.api.request("GET", "/api/financial-accounts", null).optJSONArray("data")
        : new JSONArray());
      return loaded;
    }, loaded -> {
      // Categories pass through NativeReceiptInput.categories with the Pro flag before being
      // turned into options. The same filtered array is used later to look up the chosen category.
      JSONArray categories = NativeReceiptInput.categories(loaded.optJSONArray("categories"), activity.pro);
      JSONArray accounts = loaded.optJSONArray("accounts");
      String[] categoryValues = optionIds(categories, "id");
      String[] categoryLabels = optionLabels(categories, "label");
      NativeUi.Form form = ui.form()
        .text("phrase", "Kata atau frasa", current == null ? "" : current.optString("phrase"), true)
        .select("categoryId", "Kategori", categoryValues, categoryLabels,
          current == null ? "" : nullableId(current, "categoryId"))
        .check("isEnabled", "Aktif", current == null || fromSuggestion || current.optBoolean("isEnabled"));
      if (activity.pro) {
        form.select("accountId", "Rekening", optionIds(accounts, "id"), optionLabels(accounts, "name"),
          current == null ? "" : nullableId(current, "accountId"));
      }
      // The id is fixed once per opened form. For a new rule it is a client-generated UUID, so a
      // resubmit after a failed validation reuses it; for an edit it is the existing id used in
      // the PATCH path.
      final String draftId = current == null || fromSuggestion ? UUID.randomUUID().toString() : current.optString("id");
      activity.edit(current == null || fromSuggestion ? "Tambah aturan" : "Ubah aturan", form, (values, close) -> {
        String categoryId = values.optString("categoryId", "");
        // categoryId is sent as an integer while accountId stays a string. The empty leading
        // option becomes JSON null for both.
        values.put("categoryId", categoryId.isEmpty() ? JSONObject.NULL : Integer.parseInt(categoryId));
        String accountId = values.optString("accountId", "");
        values.put("accountId", accountId.isEmpty() ? JSONObject.NULL : accountId);
        // A rule needs a category, an account, or both.
        if (categoryId.isEmpty() && accountId.isEmpty()) {
          throw new IllegalArgumentException("Pilih kategori atau rekening untuk aturan.");
        }
        // The length is counted on the untrimmed phrase, so "ab" is rejected and "ab " passes with
        // 3 characters.
        if (values.getString("phrase").length() < 3 || values.getString("phrase").length() > 100) {
          throw new IllegalArgumentException("Frasa aturan harus berisi 3–100 karakter kata.");
        }
        JSONObject category = NativeReceiptInput.find(categories, categoryId);
        JSONObject account = NativeReceiptInput.find(accounts, accountId);
        // Only a selected account is checked; any account whose currency is not "IDR" blocks
        // saving.
        if (account != null && !"IDR".equals(account.optString("currency"))) {
          throw new IllegalArgumentException("Pilih rekening rupiah untuk aturan.");
        }
        // An income category combined with a credit-card account is refused; other combinations
        // pass.
        if (category != null && account != null
          && "income".equals(category.optString("transactionType"))
          && "credit-card".equals(account.optString("type"))) {
          throw new IllegalArgumentException("Kategori pemasukan tidak dapat digunakan untuk pembayaran kartu kredit.");
        }
        // A create sends the draft id in the body; an edit instead sends expectedUpdatedAt from
        // the loaded rule.
        if (current == null || fromSuggestion) {
          values.put("id", draftId);
        } else {
          values.put("expectedUpdatedAt", current.optString("updatedAt"));
        }
        activity.request(current == null || fromSuggestion ? "POST" : "PATCH",
          "/api/personal-rules" + (current == null || fromSuggestion ? "" : "/" + draftId),
          values, response -> {
            close.run();
            rules();
          });
      });
    });
  }

  /**
   * isNull covers both a missing key and an explicit null, so either case shows "Tidak dipilih".
   */
  static String nullable(JSONObject object, String name) {
    return object.isNull(name) ? "Tidak dipilih" : object.optString(name, "Tidak dipilih");
  }

  /**
   * Returns "" for a missing or null value, which matches the leading empty option from optionIds
   * and leaves the select on "not selected".
   */
  static String nullableId(JSONObject object, String name) {
    return object.isNull(name) ? "" : object.optString(name, "");
  }

  /**
   * Prepends an empty value so that index 0 means no choice. For example, items with ids 4 and 7
   * give ["", "4", "7"], and null items give [""]. The result stays index-aligned with
   * optionLabels.
   */
  static String[] optionIds(JSONArray items, String field) {
    int count = items == null ? 0 : items.length();
    String[] values = new String[count + 1];
    values[0] = "";
    for (int index = 0; index < count; index++) values[index + 1] = items.optJSONObject(index).optString(field);
    return values;
  }

  /**
   * Parallel to optionIds: index 0 is the "Tidak dipilih" label, and entry index+1 labels the item
   * at index.
   */
  static String[] optionLabels(JSONArray items, String field) {
    int count = items == null ? 0 : items.length();
    String[] values = new String[count + 1];
    values[0] = "Tidak dipilih";
    for (int index = 0; index < count; index++) values[index + 1] = items.optJSONObject(index).optString(field);
    return values;
  }

  /**
   * Parses an ISO-8601 instant and shows it in Asia/Jakarta time (UTC+7) with Indonesian month
   * names, so 00:30 UTC reads as 07:30. Any parse failure, including an empty string, returns the
   * input unchanged.
   */
  static String date(String value) {
    try {
      return Instant.parse(value).atZone(ZoneId.of("Asia/Jakarta"))
        .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", new Locale("id", "ID")));
    } catch (Exception error) {
      return value;
    }
  }
}
