/*
 * Builds the subscription pages on NativeActivity: status, gateway checkout, manual payment orders
 * with proof upload, payment history and the referral card. Each screen calls activity.page to
 * start a fresh page and fills it from asynchronous activity.request callbacks, so cards arrive
 * after the buttons added up front. show is the hub, and the other screens link back to it; it
 * runs refreshAccess before fetching the subscription. The last gateway order id is kept per user
 * in the "native-payments" preferences so show can offer a recheck. Seeing a paid, refunded or
 * approved order triggers refreshAccess with an empty callback.
 */
package fun.brinolia.catatin;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionScreens {
    private final NativeActivity activity;
    private final NativeUi ui;

    SubscriptionScreens(NativeActivity activity) {
        this.activity = activity;
        ui = activity.ui;
    }

    void show() {
        LinearLayout layout = activity.page("Langganan", "Akses Catat.in dan undang teman");
        // Reload re-enters show, which starts a new page and rebuilds everything.
        ui.button(layout, "Muat ulang", this::show);
        activity.refreshAccess(() -> activity.request("GET", "/api/subscription", null, response -> {
            JSONObject data = NativeUi.data(response);
            LinearLayout card = ui.card(layout);
            // isLifetime wins over status; then "active", then "trial", and any other status,
            // including a missing one, gives the ended label. Example: isLifetime false, status
            // "trial" shows the trial heading.
            ui.heading(card, data.optBoolean("isLifetime") ? "Premium Lifetime" :
                    data.optString("status").equals("active") ? "Langganan aktif" :
                            data.optString("status").equals("trial") ? "Uji coba" : "Akses berakhir");
            // optInt gives 0 when daysRemaining is absent, so "0 hari tersisa" is shown.
            ui.muted(card, data.optBoolean("isLifetime") ? "Berlaku selamanya" :
                    data.optInt("daysRemaining") + " hari tersisa");
            // isNull is true for both a missing key and JSON null, so the date line appears only
            // for a real value.
            if (!data.isNull("paidUntil")) ui.muted(card, "Premium sampai " +
                    AccountScreens.date(data.optString("paidUntil")));
            if (!data.optBoolean("enabled")) ui.muted(card, "Langganan sedang disiapkan.");
            ui.text(card, "Rp 10.000 / bulan");
            JSONObject payment = data.optJSONObject("payment");
            // Lifetime accounts get no purchase buttons.
            if (!data.optBoolean("isLifetime")) {
                if (payment != null && payment.optBoolean("manualQris"))
                    ui.button(card, "Bayar QRIS manual", () -> createManual("monthly"));
                // The gateway card is added when its own request returns, not at this point in the
                // layout.
                if (payment != null && payment.optBoolean("configured")) loadMethods(layout);
                JSONObject lifetime = data.optJSONObject("lifetimeOffer");
                // A missing offer or absent remaining reads as 0, which hides the card; the manual
                // payment flag must also be set.
                if (lifetime != null && lifetime.optInt("remaining") > 0 && payment != null
                        && payment.optBoolean("manualQris")) {
                    LinearLayout offer = ui.card(layout);
                    ui.heading(offer, "Lifetime · Rp 1.000.000");
                    ui.muted(offer, "Berlaku selamanya. Tersisa " +
                            lifetime.optInt("remaining") + " dari 3 tempat pertama.");
                    ui.button(offer, "Pilih Lifetime", () -> createManual("lifetime"));
                }
            }
            ui.button(layout, "Riwayat pembayaran QRIS", () -> manualHistory(1));
            // Key is "<user id>.last-order", written by the checkout in loadMethods; the empty
            // default hides the recheck button.
            String orderId = activity.getSharedPreferences("native-payments", Context.MODE_PRIVATE)
                    .getString(activity.user.optString("id") + ".last-order", "");
            if (!orderId.isEmpty()) ui.button(layout, "Periksa pembayaran gateway terakhir",
                    () -> gatewayOrder(orderId));
            loadReferral(layout);
        }));
    }

    /**
     * Fetches gateway methods and adds one button per method; each button asks for confirmation,
     * then checks out.
     */
    private void loadMethods(LinearLayout layout) {
        activity.request("GET", "/api/payments/methods", null, response -> {
            JSONArray methods = response.optJSONArray("data");
            // A missing or empty list adds no card at all.
            if (methods == null || methods.length() == 0) return;
            LinearLayout card = ui.card(layout);
            ui.heading(card, "Payment gateway");
            for (int index = 0; index < methods.length(); index++) {
                JSONObject method = methods.getJSONObject(index);
                ui.button(card, method.optString("name"), () -> activity.confirm(
                        "Lanjut pembayaran?",
                        "Langganan Rp 10.000 per bulan. Biaya layanan mengikuti penyedia pembayaran.",
                        () -> {
                            JSONObject body = NativeUi.json("provider",
                                    method.optString("provider"));
                            // method is sent only when non-empty; put can throw a checked
                            // JSONException, which is reported and stops the checkout.
                            if (!method.optString("method").isEmpty()) {
                                try {
                                    body.put("method", method.optString("method"));
                                } catch (Exception error) {
                                    activity.error(error);
                                    return;
                                }
                            }
                            activity.request("POST", "/api/payments/checkout", body, checkoutResponse -> {
                                JSONObject order = NativeUi.data(checkoutResponse);
                                // getString throws when the id is absent, unlike the opt calls
                                // elsewhere.
                                String orderId = order.getString("id");
                                // Saved before the order screen opens, so a later show offers to
                                // recheck this order.
                                activity.getSharedPreferences("native-payments",
                                        Context.MODE_PRIVATE).edit().putString(
                                        activity.user.optString("id") + ".last-order", orderId).apply();
                                showGatewayOrder(order);
                            });
                        }));
            }
        });
    }

    /**
     * Fetches the order again from the server, so the screen shows its current status.
     */
    private void gatewayOrder(String orderId) {
        activity.request("GET", "/api/payments/" + orderId, null,
                response -> showGatewayOrder(NativeUi.data(response)));
    }

    private void showGatewayOrder(JSONObject order) {
        LinearLayout layout = activity.page("Pembayaran", "Status diperiksa langsung dari server");
        ui.button(layout, "Kembali ke Langganan", this::show);
        ui.heading(layout, status(order.optString("status")));
        ui.text(layout, ui.money(order.opt("payableAmount")));
        ui.muted(layout, "Berlaku sampai " +
                AccountScreens.date(order.optString("expiresAt")));
        // The pay-page button appears only with a non-null, non-empty URL and a status of
        // "pending" or "creating".
        if (!order.isNull("redirectUrl") && !order.optString("redirectUrl").isEmpty() &&
                ("pending".equals(order.optString("status")) ||
                        "creating".equals(order.optString("status")))) {
            ui.button(layout, "Buka halaman pembayaran", () ->
                    activity.openExternal(order.optString("redirectUrl")));
        }
        ui.button(layout, "Periksa status pembayaran", () ->
                gatewayOrder(order.optString("id")));
        if ("paid".equals(order.optString("status")) ||
                "refunded".equals(order.optString("status"))) {
            // Paid or refunded orders change access, so it is refreshed; the empty callback leaves
            // this page as it is.
            activity.refreshAccess(() -> {});
        }
    }

    /**
     * "lifetime" gets the lifetime dialog and any other plan the monthly one, but plan is sent
     * unchanged; the created order opens in manualOrder.
     */
    private void createManual(String plan) {
        activity.confirm(plan.equals("lifetime") ? "Pilih Lifetime?" : "Bayar QRIS manual?",
                plan.equals("lifetime") ? "Total Rp 1.000.000 untuk akses selamanya. Tempat dibatasi untuk 3 pengguna pertama."
                        : "Total Rp 10.000 untuk langganan satu bulan. Unggah bukti lalu tunggu persetujuan admin.",
                () -> activity.request("POST", "/api/manual-payments", NativeUi.json("plan", plan),
                        response -> manualOrder(NativeUi.data(response))));
    }

    /**
     * page is 1-based and goes straight into the query string.
     */
    private void manualHistory(int page) {
        LinearLayout layout = activity.page("Pembayaran QRIS", "Riwayat dan bukti pembayaran Anda");
        ui.button(layout, "Kembali ke Langganan", this::show);
        activity.request("GET", "/api/manual-payments?page=" + page, null, response -> {
            JSONArray data = response.optJSONArray("data");
            if (data == null || data.length() == 0) ui.muted(layout, "Belum ada pembayaran.");
            // The loop repeats the null check, so a missing array adds only the empty message.
            for (int index = 0; data != null && index < data.length(); index++) {
                JSONObject payment = data.getJSONObject(index);
                LinearLayout card = ui.card(layout);
                ui.heading(card, ui.money(payment.opt("amount")) + " · " +
                        ("lifetime".equals(payment.optString("plan")) ? "Lifetime" : "Bulanan"));
                ui.muted(card, status(payment.optString("status")) + " · " +
                        AccountScreens.date(payment.optString("createdAt")));
                // Opens the listed object as is, without fetching it again.
                ui.button(card, "Lihat pembayaran", () -> manualOrder(payment));
            }
            pagination(layout, response.optJSONObject("pagination"), page,
                    this::manualHistory);
            // Runs after each list load so an approval already shown here also updates access.
            activity.refreshAccess(() -> {});
        });
    }

    /**
     * Renders only the object passed in; fresh data comes through history or the responses below.
     */
    private void manualOrder(JSONObject order) {
        LinearLayout layout = activity.page("Pembayaran QRIS", status(order.optString("status")));
        ui.button(layout, "Kembali ke Riwayat", () -> manualHistory(1));
        ui.heading(layout, ui.money(order.opt("amount")));
        ui.text(layout, order.optString("recipientName"));
        ui.muted(layout, "Berlaku sampai " +
                AccountScreens.date(order.optString("expiresAt")));
        if (!order.isNull("reviewNote") && !order.optString("reviewNote").isEmpty()) {
            ui.text(layout, "Catatan admin: " + order.optString("reviewNote"));
        }
        String status = order.optString("status");
        // Only "awaiting_proof" orders show the QR image, upload and cancel.
        if (status.equals("awaiting_proof")) {
            PaymentImages.show(activity, layout, order.optString("qrisImageUrl"), false);
            ui.muted(layout, "Bayar nominal tepat melalui QRIS, lalu pilih foto bukti transfer.");
            ui.button(layout, "Unggah bukti transfer", () -> activity.readFile("image/*", 8 * 1024 * 1024,
                    (bytes, mimeType, name) -> activity.work(() ->
                            PaymentImages.proof(bytes), body -> activity.confirm(
                            "Kirim bukti pembayaran?",
                            "Bukti akan dikirim ke admin untuk diperiksa.",
                            () -> activity.request("PUT",
                                    "/api/manual-payments/" + order.optString("id") + "/proof",
                                    body, response -> manualOrder(NativeUi.data(response)))))));
            // Cancel posts an empty JSON object and re-renders the returned order.
            ui.button(layout, "Batalkan pembayaran", () -> activity.confirm(
                    "Batalkan pembayaran?",
                    "Batalkan hanya jika Anda belum melakukan pembayaran.",
                    () -> activity.request("POST",
                            "/api/manual-payments/" + order.optString("id") + "/cancel",
                            NativeUi.json(),
                            response -> manualOrder(NativeUi.data(response)))));
        }
        if (order.optBoolean("hasProof")) ui.button(layout, "Lihat bukti",
                () -> showProof(order.optString("id")));
        // Goes to history page 1, since this screen has no refetch of its own.
        ui.button(layout, "Periksa status terbaru", () -> manualHistory(1));
        if ("approved".equals(status)) activity.refreshAccess(() -> {});
    }

    private void showProof(String paymentId) {
        LinearLayout layout = activity.page("Bukti pembayaran", "Foto yang Anda unggah");
        ui.button(layout, "Kembali ke Riwayat", () -> manualHistory(1));
        // Passes an API path and true, whereas the awaiting-proof view passes qrisImageUrl and
        // false.
        PaymentImages.show(activity, layout,
                "/api/manual-payments/" + paymentId + "/proof", true);
    }

    private void loadReferral(LinearLayout layout) {
        activity.request("GET", "/api/referrals", null, response -> {
            JSONObject data = NativeUi.data(response);
            // A disabled referral program adds no card.
            if (!data.optBoolean("enabled")) return;
            LinearLayout card = ui.card(layout);
            ui.heading(card, "Undang teman");
            ui.muted(card, "Anda dan teman mendapat tambahan uji coba 7 hari setelah kode berhasil digunakan.");
            ui.text(card, data.optString("code"));
            ui.muted(card, data.optInt("successfulInvites") +
                    " undangan berhasil · " + data.optInt("earnedDays") + " hari diperoleh");
            ui.button(card, "Bagikan tautan", () -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, NativeStrings.t(activity,
                        "Coba Catat.in, catat keuangan lewat chat: " +
                                data.optString("referralUrl")));
                activity.startActivity(Intent.createChooser(intent,
                        NativeStrings.t(activity, "Bagikan undangan")));
            });
            ui.button(card, "Salin kode", () -> {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Kode referral",
                                data.optString("code")));
                activity.message("Kode disalin.");
            });
            // Redeem is offered only while eligible and not yet claimed.
            if (data.optBoolean("eligible") && !data.optBoolean("claimed")) {
                ui.button(card, "Gunakan kode undangan", () -> activity.edit(
                        "Kode undangan",
                        ui.form().text("code", "Kode 12 karakter", "", true),
                        (values, done) -> {
                            String code = values.getString("code").trim();
                            // After trimming, the code must be exactly 12 ASCII letters or digits;
                            // otherwise the exception is thrown and no request is sent.
                            if (!code.matches("[A-Za-z0-9]{12}"))
                                throw new IllegalArgumentException("Kode undangan harus 12 huruf atau angka.");
                            activity.request("POST", "/api/referrals/redeem",
                                    NativeUi.json("code", code), redeemed -> {
                                        // done runs only after a successful redeem; show is then
                                        // rebuilt once access is refreshed.
                                        done.run();
                                        activity.message("Tambahan 7 hari berhasil diberikan.");
                                        activity.refreshAccess(this::show);
                                    });
                        }));
            }
        });
    }

    /**
     * Lets pagination call back into any paged screen with a 1-based page number.
     */
    interface PageAction { void show(int page); }

    private void pagination(LinearLayout layout, JSONObject pagination, int page,
                            PageAction action) {
        if (pagination == null) return;
        // pageSize defaults to 20 and total to 0. Next shows while size * page < total: size 20,
        // total 45 gives next on page 2 (40 < 45) but not on page 3 (60). No pagination object
        // adds no row.
        int size = pagination.optInt("pageSize", 20);
        int total = pagination.optInt("total");
        LinearLayout row = ui.row(layout);
        if (page > 1) ui.button(row, "Sebelumnya", () -> action.show(page - 1));
        if (size * page < total) ui.button(row, "Berikutnya", () -> action.show(page + 1));
    }

    /**
     * Maps server status codes to labels; "approved" and "paid" share one label and unknown codes
     * pass through. Every caller passes optString, which is never null, so the switch never sees
     * null.
     */
    static String status(String value) {
        switch (value) {
            case "creating": return "Menyiapkan pembayaran";
            case "pending": return "Menunggu pembayaran";
            case "awaiting_proof": return "Menunggu bukti";
            case "submitted": return "Menunggu persetujuan admin";
            case "approved": return "Lunas";
            case "rejected": return "Ditolak";
            case "cancelled": return "Dibatalkan";
            case "paid": return "Lunas";
            case "expired": return "Kedaluwarsa";
            case "failed": return "Gagal";
            case "refunded": return "Dikembalikan";
            default: return value;
        }
    }
}
