/*
 * Builds the admin area of the Android client: a menu page, a searchable user list with role,
 * suspension and premium controls, manual payment review, an audit list, and editors for billing,
 * QRIS, Google login, payment gateways and Ollama AI keys. Each screen asks the activity for a
 * fresh page, fills it with NativeUi widgets and loads data through activity.request. Save
 * callbacks close the edit dialog and then redraw a whole screen instead of patching views in
 * place. The Ollama editor keeps unsaved changes in one JSONObject that key add, edit, reorder and
 * delete actions mutate before calling ollamaEditor again. None of it reaches the server until the
 * single PATCH from "Simpan semua pengaturan".
 */
package fun.brinolia.catatin;

import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminScreens {
    private final NativeActivity activity;
    /**
     * Taken from activity.ui once in the constructor, so every screen here draws with the
     * activity's own NativeUi.
     */
    private final NativeUi ui;

    AdminScreens(NativeActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    void show() {
        LinearLayout content = activity.page("Admin", "Pengguna, pembayaran, dan konfigurasi aplikasi");
        // Non-admins get only a notice, and the return comes before any settings request is sent.
        if (!activity.admin) {
            ui.muted(content, "Akses admin diperlukan.");
            return;
        }
        ui.button(content, "Pengguna", () -> users(1, ""));
        ui.button(content, "Persetujuan pembayaran", () -> payments(1, "submitted"));
        ui.button(content, "Riwayat admin", this::audit);
        // The response arrives after the three menu buttons are drawn, so everything below is
        // appended to the same page once it loads.
        activity.request("GET", "/api/admin/settings", null, response -> {
            JSONObject data = NativeUi.data(response);
            boolean encryption = data.optBoolean("encryptionReady");
            ui.muted(content, encryption
                    ? "Kredensial disimpan terenkripsi di server."
                    : "Enkripsi server belum siap. Pengaturan kredensial belum dapat disimpan.");
            // Credential editors are offered only when the server reports encryptionReady,
            // matching the notice shown just above.
            if (encryption) {
                // The editor gets a copy, so unsaved key edits never touch this response object,
                // and pressing the button again starts from the loaded server values.
                ui.button(content, "AI Ollama dan API key", () -> ollamaEditor(copy(data.optJSONObject("ollama"))));
                ui.button(content, "QRIS manual", () -> qris(data.optJSONObject("manualQris")));
                JSONArray gateways = data.optJSONArray("gateways");
                // The null check in the loop condition makes a missing gateways array produce zero
                // buttons instead of an exception.
                for (int index = 0; gateways != null && index < gateways.length(); index++) {
                    JSONObject gateway = gateways.getJSONObject(index);
                    ui.button(content, "Payment gateway " + gateway.optString("provider"), () -> gateway(gateway));
                }
                ui.button(content, "Login Google", () -> google(data.optJSONObject("google")));
            }
            JSONObject billing = data.optJSONObject("billing");
            LinearLayout card = ui.card(content);
            ui.heading(card, "Langganan");
            // The trial length falls back to 3 when billing is absent or lacks trialDays, so
            // billing {} reads "Trial 3 hari".
            ui.muted(card, "Rp 10.000 / bulan · Trial "
                    + (billing == null ? 3 : billing.optInt("trialDays", 3)) + " hari");
            // Only the enabled checkbox is sent; after the PATCH succeeds, refreshAccess runs and
            // the menu is rebuilt through show as its continuation.
            ui.button(card, "Atur penagihan", () -> activity.edit("Penagihan", ui.form()
                    .check("enabled", "Aktifkan langganan berbayar", billing != null && billing.optBoolean("enabled")),
                    (body, close) -> activity.request("PATCH", "/api/admin/settings/billing", body, saved -> {
                        close.run();
                        activity.refreshAccess(this::show);
                    })));
        });
    }

    private void qris(JSONObject current) {
        // A null section becomes an empty object, so the opt calls below yield false and "" as
        // form defaults.
        if (current == null) {
            current = NativeUi.json();
        }
        NativeUi.Form form = ui.form()
                .check("enabled", "Aktifkan QRIS manual", current.optBoolean("enabled"))
                .text("imageUrl", "Link HTTPS foto QRIS", current.optString("imageUrl"), false)
                .text("recipientName", "Nama penerima", current.optString("recipientName"), false);
        activity.edit("QRIS manual", form, (body, close) -> {
            // The body may lack these fields, as the has checks allow, so an empty string is
            // filled in and the PATCH always carries both.
            if (!body.has("imageUrl")) body.put("imageUrl", "");
            if (!body.has("recipientName")) body.put("recipientName", "");
            activity.request("PATCH", "/api/admin/settings/manual-qris", body, saved -> {
                close.run(); show();
            });
        });
    }

    private void google(JSONObject current) {
        if (current == null) current = NativeUi.json();
        NativeUi.Form form = ui.form()
                .check("enabled", "Aktifkan login Google", current.optBoolean("enabled"))
                .text("clientId", "Client ID", current.optString("clientId"), false)
                .secret("clientSecret", current.optBoolean("hasClientSecret")
                        ? "Client Secret (kosongkan untuk mempertahankan)" : "Client Secret", "");
        ui.muted(form.view, "Callback Google: https://app.example/auth/api/callback/google");
        activity.edit("Login Google", form, (body, close) -> {
            // Only clientId gets a default, so a blank secret may be left out of the PATCH while
            // the client ID is always present.
            if (!body.has("clientId")) body.put("clientId", "");
            activity.request("PATCH", "/api/admin/settings/google", body, saved -> {
                close.run(); show();
            });
        });
    }

    private void gateway(JSONObject current) {
        String provider = current.optString("provider");
        NativeUi.Form form = ui.form()
                .check("enabled", "Aktifkan " + provider, current.optBoolean("enabled"))
                .check("production", "Mode produksi", current.optBoolean("production"))
                .text("merchantCode", "Merchant code", current.optString("merchantCode"), false)
                .secret("apiKey", current.optBoolean("hasApiKey")
                        ? "API key (kosongkan untuk mempertahankan)" : "API key", "");
        // Only the provider named "tripay" gets the extra private key field; every other provider
        // edits just the API key.
        if (provider.equals("tripay")) {
            form.secret("privateKey", current.optBoolean("hasPrivateKey")
                    ? "Private key (kosongkan untuk mempertahankan)" : "Private key", "");
        }
        ui.muted(form.view, "Callback: https://app.example/api/payments/notifications/" + provider);
        activity.edit(provider.toUpperCase(Locale.ROOT), form, (body, close) -> {
            if (!body.has("merchantCode")) body.put("merchantCode", "");
            // The provider string picks both the callback URL shown above and this endpoint, so
            // one method serves every gateway in the list.
            activity.request("PATCH", "/api/admin/settings/gateways/" + provider, body, saved -> {
                close.run(); show();
            });
        });
    }

    /**
     * Rebuilds the whole page from current on each call; current is the working copy that add,
     * edit, reorder and delete mutate before calling back in here.
     */
    private void ollamaEditor(JSONObject current) {
        // Ensures a keys array exists, because the save, add and listing code below read it with
        // getJSONArray or call length on it directly.
        if (!current.has("keys")) {
            try { current.put("keys", new JSONArray()); } catch (Exception error) {
                activity.error(error);
                return;
            }
        }
        LinearLayout content = activity.page("AI Ollama", "Urutan API key digunakan saat kunci sebelumnya sedang dibatasi");
        // Leaving goes to show, which reloads settings from the server and drops every change held
        // in current.
        ui.button(content, "Kembali tanpa menyimpan", () -> activity.confirm("Tinggalkan pengaturan?",
                "Perubahan yang belum disimpan akan dibuang.", this::show));
        NativeUi.Form global = ui.form()
                .check("enabled", "Gunakan Ollama", current.optBoolean("enabled"))
                .text("model", "Nama model", current.optString("model"), false);
        content.addView(global.view);
        ui.button(content, "Daftar model tersedia", () -> activity.request("GET", "/api/admin/settings/ollama/models", null, response -> {
            JSONArray models = response.optJSONArray("data");
            if (models == null || models.length() == 0) {
                activity.message("Daftar model belum tersedia.");
                return;
            }
            String[] values = new String[models.length()];
            // Model names serve as both the stored values and the visible labels of the picker.
            for (int index = 0; index < models.length(); index++) values[index] = models.getJSONObject(index).optString("name");
            activity.edit("Pilih model", ui.form().select("model", "Model", values, values,
                    current.optString("model")), (body, close) -> {
                // The enabled toggle is read from the live global form before the rebuild, so
                // choosing a model does not lose an unsaved toggle change.
                boolean enabled = global.values().optBoolean("enabled");
                current.put("enabled", enabled);
                current.put("model", body.getString("model"));
                close.run();
                ollamaEditor(current);
            });
        }));
        ui.button(content, "Simpan semua pengaturan", () -> {
            try {
                // The global form supplies enabled and model, and keys is rebuilt in list order,
                // which is the order the page subtitle says keys are tried in.
                JSONObject body = global.values();
                if (!body.has("model")) body.put("model", "");
                JSONArray keys = new JSONArray();
                JSONArray previous = current.getJSONArray("keys");
                for (int index = 0; index < previous.length(); index++) {
                    JSONObject old = previous.getJSONObject(index);
                    // Only id, label and enabled are carried over, so display fields such as
                    // status or cooldownUntil are not sent back.
                    JSONObject key = NativeUi.json("id", old.optString("id"), "label", old.optString("label"),
                            "enabled", old.optBoolean("enabled"));
                    // The raw key is sent only when the entry holds one, as entries given a key in
                    // keyForm do; other entries are sent by id alone.
                    if (old.has("apiKey")) key.put("apiKey", old.getString("apiKey"));
                    keys.put(key);
                }
                body.put("keys", keys);
                activity.request("PATCH", "/api/admin/settings/ollama", body, saved -> {
                    activity.message("Pengaturan AI tersimpan.");
                    show();
                });
            } catch (Exception error) { activity.error(error); }
        });
        // Non-null here because the check at the top of this method put an empty array in place if
        // it was missing.
        JSONArray keys = current.optJSONArray("keys");
        ui.button(content, "Tambah API key", () -> captureGlobal(global, current, () -> {
            // The limit of 20 is checked only when adding, before the key form opens.
            if (current.optJSONArray("keys").length() >= 20) activity.message("Maksimal 20 API key.");
            else keyForm(current, null, -1);
        }));
        if (keys.length() == 0) ui.muted(content, "Belum ada API key.");
        for (int index = 0; index < keys.length(); index++) {
            JSONObject key = keys.optJSONObject(index);
            LinearLayout card = ui.card(content);
            ui.heading(card, (index + 1) + ". " + key.optString("label"));
            ui.muted(card, key.optBoolean("enabled") ? key.optString("status", "Aktif") : "Nonaktif");
            // The cooldown line appears only when cooldownUntil is present, not JSON null and not
            // an empty string.
            if (!key.isNull("cooldownUntil") && !key.optString("cooldownUntil").isEmpty()) {
                ui.muted(card, "Dibatasi sampai " + AccountScreens.date(key.optString("cooldownUntil")));
            }
            // Index copied into a final local so the lambdas below can capture this card's
            // position.
            final int position = index;
            // captureGlobal runs first so that the rebuild after keyForm saves keeps any unsaved
            // enabled or model edits.
            ui.button(card, "Ubah", () -> captureGlobal(global, current, () -> keyForm(current, key, position)));
            ui.button(card, "Uji koneksi", () -> {
                try {
                    // The model comes from the live form, not from current, so an unsaved model
                    // name is what gets tested.
                    String model = global.values().optString("model");
                    if (model.isEmpty()) throw new IllegalArgumentException("Pilih model terlebih dahulu.");
                    JSONObject body = NativeUi.json("model", model);
                    // An entry holding a raw key sends it for testing; any other entry sends only
                    // its id.
                    if (key.has("apiKey")) body.put("apiKey", key.getString("apiKey")); else body.put("keyId", key.getString("id"));
                    activity.request("POST", "/api/admin/settings/ollama/test", body, response ->
                            activity.message(response.optString("message", "Koneksi berhasil.")));
                } catch (Exception error) { activity.error(error); }
            });
            // The first card has no move-up button; for position 2, entries 1 and 2 swap places
            // and the page is redrawn in the new order.
            if (index > 0) ui.button(card, "Naikkan urutan", () -> captureGlobal(global, current, () -> {
                try {
                    JSONArray array = current.getJSONArray("keys");
                    JSONObject above = array.getJSONObject(position - 1);
                    array.put(position - 1, key); array.put(position, above);
                    ollamaEditor(current);
                } catch (Exception error) { activity.error(error); }
            }));
            // Deletion changes only the working copy; the key disappears from the server only
            // after the full save.
            ui.button(card, "Hapus key", () -> activity.confirm("Hapus API key?",
                    "Kunci dihapus dari konfigurasi setelah Anda menyimpan semua pengaturan.",
                    () -> captureGlobal(global, current, () -> {
                        // remove shifts later entries down one place, and the rebuild recomputes
                        // every card's position so the lambdas stay consistent.
                        current.optJSONArray("keys").remove(position); ollamaEditor(current);
                    })));
        }
    }

    // Keeps the unsaved global form values before the editor is rebuilt.
    private void captureGlobal(NativeUi.Form global, JSONObject current, Runnable next) {
        // If reading the form or writing to current fails, the error is shown and next is not run.
        try {
            JSONObject body = global.values();
            current.put("enabled", body.optBoolean("enabled"));
            current.put("model", body.optString("model"));
            next.run();
        } catch (Exception error) { activity.error(error); }
    }

    /**
     * settings is the Ollama settings object; the form writes into its keys array.
     */
    private void keyForm(JSONObject settings, JSONObject current, int position) {
        // A null current means a new key: the label is required, enabled starts checked and the
        // secret field is mandatory.
        NativeUi.Form form = ui.form()
                .text("label", "Nama key", current == null ? "" : current.optString("label"), true)
                .check("enabled", "Aktif", current == null || current.optBoolean("enabled"))
                .secret("apiKey", current == null ? "API key" : "API key (kosongkan untuk mempertahankan)", "");
        activity.edit(current == null ? "Tambah API key" : "Ubah API key", form, (body, close) -> {
            // Editing may leave the secret blank to keep the stored key, but a new key without one
            // is rejected.
            if (current == null && !body.has("apiKey")) {
                throw new IllegalArgumentException("API key wajib diisi.");
            }
            // A new key gets a random UUID as its id; an edit works on a copy, so the listed
            // object changes only when it is put back.
            JSONObject key = current == null ? NativeUi.json("id", UUID.randomUUID().toString()) : copy(current);
            key.put("label", body.getString("label")); key.put("enabled", body.getBoolean("enabled"));
            if (body.has("apiKey")) key.put("apiKey", body.getString("apiKey"));
            // A negative position appends the new key at the end; otherwise the entry at that
            // index is replaced in place.
            if (position < 0) settings.getJSONArray("keys").put(key);
            else settings.getJSONArray("keys").put(position, key);
            close.run();
            ollamaEditor(settings);
        });
    }

    private void users(int page, String query) {
        LinearLayout content = activity.page("Pengguna", "Kelola peran, status akun dan durasi premium");
        ui.button(content, "Kembali ke Admin", this::show);
        ui.button(content, "Cari pengguna", () -> activity.edit("Cari pengguna",
                ui.form().text("search", "Nama atau email", query, false), (body, close) -> {
                    close.run(); users(1, body.optString("search"));
                }));
        // The query is URL-encoded, and an empty query still sends "&search=" with no value.
        activity.request("GET", "/api/admin/users?page=" + page + "&search=" + encode(query), null, response -> {
            JSONArray users = response.optJSONArray("data");
            if (users == null || users.length() == 0) ui.muted(content, "Pengguna tidak ditemukan.");
            for (int index = 0; users != null && index < users.length(); index++) {
                JSONObject user = users.getJSONObject(index);
                LinearLayout card = ui.card(content);
                ui.heading(card, user.optString("name")); ui.text(card, user.optString("email"));
                ui.muted(card, (user.optString("role").equals("admin") ? "Admin" : "Pengguna")
                        + " · " + (user.optBoolean("isSuspended") ? "Ditangguhkan" : "Aktif"));
                // Lifetime users show no end date; otherwise a JSON null premiumUntil falls back
                // to the raw premiumStatus text.
                ui.muted(card, user.optBoolean("isLifetime") ? "Premium Lifetime"
                        : (user.isNull("premiumUntil") ? "Status: " + user.optString("premiumStatus")
                        : "Premium sampai " + AccountScreens.date(user.optString("premiumUntil"))));
                ui.button(card, "Kelola pengguna", () -> userForm(user));
                if (!user.optBoolean("isLifetime")) ui.button(card, "Perpanjang premium", () -> premium(user));
            }
            // The page callback keeps the current query, so paging stays within the same search
            // results.
            pagination(content, response.optJSONObject("pagination"), page, nextPage -> users(nextPage, query));
        });
    }

    private void userForm(JSONObject user) {
        NativeUi.Form form = ui.form()
                .select("role", "Peran", new String[]{"user", "admin"}, new String[]{"Pengguna", "Admin"}, user.optString("role"))
                .check("isSuspended", "Tangguhkan akun", user.optBoolean("isSuspended"));
        activity.edit(user.optString("name"), form, (body, close) -> activity.request("PATCH",
                "/api/admin/users/" + user.optString("id"), body, saved -> {
                    close.run();
                    // If the refreshed account is no longer an admin, for example after demoting
                    // itself, it goes to the profile instead of the admin list.
                    activity.refreshAccess(() -> { if (activity.admin) users(1, ""); else activity.navigate("profile"); });
                }));
    }

    private void premium(JSONObject user) {
        // The id is made once per dialog, so every submit from this dialog, including a retry,
        // sends the same requestId.
        String requestId = UUID.randomUUID().toString();
        NativeUi.Form form = ui.form().number("days", "Tambahan durasi (hari)", "30", true);
        ui.muted(form.view, "Ditambahkan dari akhir premium aktif, atau hari ini jika akses telah berakhir.");
        activity.edit("Perpanjang " + user.optString("name"), form, (body, close) -> {
            // BigDecimal accepts "30.0" as exactly 30, while "1.5" fails intValueExact and
            // produces the whole-days message.
            BigDecimal decimalDays = new BigDecimal(body.getString("days"));
            final int days;
            try {
                days = decimalDays.intValueExact();
            } catch (ArithmeticException error) {
                throw new IllegalArgumentException("Durasi harus berupa jumlah hari bulat.");
            }
            // Range check after conversion: 0 and 3651 are rejected, while 1 and 3650 pass.
            if (days < 1 || days > 3650) throw new IllegalArgumentException("Durasi antara 1 dan 3650 hari.");
            activity.request("POST", "/api/admin/users/" + user.optString("id") + "/premium-extensions",
                    NativeUi.json("requestId", requestId, "days", days), saved -> {
                        close.run();
                        activity.message("Premium berhasil diperpanjang.");
                        activity.refreshAccess(() -> users(1, ""));
                    });
        });
    }

    private void payments(int page, String status) {
        LinearLayout content = activity.page("Pembayaran manual", "Periksa bukti sebelum menyetujui pembayaran");
        ui.button(content, "Kembali ke Admin", this::show);
        ui.button(content, "Filter pembayaran", () -> activity.edit("Status pembayaran", ui.form()
                .select("status", "Status", new String[]{"", "submitted", "awaiting_proof", "approved", "rejected", "cancelled", "expired"},
                        new String[]{"Semua", "Menunggu persetujuan", "Menunggu bukti", "Disetujui", "Ditolak", "Dibatalkan", "Kedaluwarsa"},
                        status), (body, close) -> { close.run(); payments(1, body.optString("status")); }));
        // Status values come only from the fixed select list or the callers' literals, so they are
        // appended without encoding.
        activity.request("GET", "/api/admin/manual-payments?page=" + page + (status.isEmpty() ? "" : "&status=" + status), null, response -> {
            JSONArray payments = response.optJSONArray("data");
            if (payments == null || payments.length() == 0) ui.muted(content, "Tidak ada pembayaran pada filter ini.");
            for (int index = 0; payments != null && index < payments.length(); index++) {
                JSONObject payment = payments.getJSONObject(index);
                JSONObject user = payment.optJSONObject("user");
                LinearLayout card = ui.card(content);
                ui.heading(card, user == null ? "Pengguna" : user.optString("name"));
                if (user != null) ui.text(card, user.optString("email"));
                ui.text(card, ui.money(payment.opt("amount")) + " · " + payment.optString("plan"));
                ui.muted(card, SubscriptionScreens.status(payment.optString("status"))
                        + " · " + AccountScreens.date(payment.optString("createdAt")));
                ui.button(card, "Periksa pembayaran", () -> payment(payment));
            }
            pagination(content, response.optJSONObject("pagination"), page, nextPage -> payments(nextPage, status));
        });
    }

    private void payment(JSONObject payment) {
        LinearLayout content = activity.page("Periksa pembayaran", SubscriptionScreens.status(payment.optString("status")));
        ui.button(content, "Kembali ke pembayaran", () -> payments(1, "submitted"));
        JSONObject user = payment.optJSONObject("user");
        if (user != null) { ui.heading(content, user.optString("name")); ui.text(content, user.optString("email")); }
        ui.heading(content, ui.money(payment.opt("amount")) + " · " + payment.optString("plan"));
        if (!payment.isNull("reviewNote")) ui.text(content, payment.optString("reviewNote"));
        // The proof image is requested only when hasProof is set; otherwise a notice is shown
        // instead.
        if (payment.optBoolean("hasProof")) PaymentImages.show(activity, content, "/api/manual-payments/" + payment.optString("id") + "/proof", true);
        else ui.muted(content, "Bukti belum diunggah.");
        // Approve and reject buttons appear only for payments still in the submitted state.
        if (payment.optString("status").equals("submitted")) {
            ui.button(content, "Setujui pembayaran", () -> review(payment, "approved"));
            ui.button(content, "Tolak pembayaran", () -> review(payment, "rejected"));
        }
    }

    private void review(JSONObject payment, String decision) {
        // The note is required only when rejecting, and optional when approving.
        NativeUi.Form form = ui.form().text("note", decision.equals("rejected") ? "Alasan penolakan" : "Catatan admin (opsional)", "",
                decision.equals("rejected"));
        ui.muted(form.view, (decision.equals("approved") ? "Menyetujui" : "Menolak")
                + " pembayaran " + ui.money(payment.opt("amount")) + ". Pastikan bukti dan dana masuk sudah diperiksa.");
        activity.edit(decision.equals("approved") ? "Setujui pembayaran?" : "Tolak pembayaran?", form, (body, close) -> {
            // The decision is added to the form body, so the server receives the note and the
            // decision in one POST.
            body.put("decision", decision);
            activity.request("POST", "/api/admin/manual-payments/" + payment.optString("id") + "/review", body, saved -> {
                close.run(); payments(1, "submitted");
            });
        });
    }

    private void audit() {
        LinearLayout content = activity.page("Riwayat admin", "Tindakan terbaru yang tercatat di server");
        ui.button(content, "Kembali ke Admin", this::show);
        activity.request("GET", "/api/admin/audit", null, response -> {
            JSONArray entries = response.optJSONArray("data");
            if (entries == null || entries.length() == 0) ui.muted(content, "Belum ada tindakan admin.");
            for (int index = 0; entries != null && index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                LinearLayout card = ui.card(content);
                ui.text(card, entry.optString("action"));
                ui.muted(card, AccountScreens.date(entry.optString("createdAt")));
                ui.muted(card, "Pelaku: " + entry.optString("actorId"));
                ui.muted(card, "Target: " + entry.optString("targetId"));
            }
        });
    }

    /**
     * Callback that reloads a list at the given page number, keeping whatever filter the caller
     * captured.
     */
    private interface PageAction { void show(int page); }

    private void pagination(LinearLayout content, JSONObject meta, int current, PageAction action) {
        // Without pagination metadata, no page line and no navigation buttons are drawn.
        if (meta == null) return;
        int size = meta.optInt("pageSize", 20); int total = meta.optInt("total");
        ui.muted(content, "Halaman " + current + " · " + total + " data");
        LinearLayout row = ui.row(content);
        if (current > 1) ui.button(row, "Sebelumnya", () -> action.show(current - 1));
        // Next shows while earlier pages hold fewer rows than total: size 20, page 2, total 45
        // gives 40 < 45, so it shows; with total 40 it does not.
        if (size * current < total) ui.button(row, "Berikutnya", () -> action.show(current + 1));
    }

    private static JSONObject copy(JSONObject object) {
        // Deep copy by serialising to text and parsing it back; a null input or a parse failure
        // yields an empty object.
        try { return object == null ? NativeUi.json() : new JSONObject(object.toString()); }
        catch (Exception ignored) { return NativeUi.json(); }
    }

    private static String encode(String value) {
        // UTF-8 is always supported, so the checked exception is only rethrown unchecked.
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }
}
