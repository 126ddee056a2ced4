/*
 * Part of the backend stand-in (see StubServer): manual QRIS orders, the stand-in payment gateway and referrals.
 * The gateway is not rebuilt: its orders stay pending and unpaid. Only an admin's approval (approve) grants access.
 */
package stub.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers HTTP handlers on StubServer that keep manual QRIS orders, gateway checkout orders and
 * referral codes in static in-memory lists and maps shared by all requests. Each handler first
 * resolves the caller through call.active(), and order lookups pass through current(), which turns
 * an awaiting_proof or pending order into expired once its expiresAt has passed. A manual order
 * moves from awaiting_proof to submitted when a proof image is uploaded, or to cancelled;
 * approve() then grants its plan through grant() and marks it approved. Redeeming a referral code
 * records the pair in REDEEMED and moves both users' trialEnds seven days past the later of now
 * and their current end.
 */
public final class PaymentRoutes {
    static final int PAGE_SIZE = 10;
    static final Duration ORDER_AGE = Duration.ofHours(24);
    static final int REFERRAL_DAYS = 7;
    static final ZoneId WIB = ZoneId.of("Asia/Jakarta");
    static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** Manual QRIS orders in the API shape plus the owner's userId, oldest first. */
    public static final List<JSONObject> ORDERS = new ArrayList<>();
    static final Map<String, Proof> PROOFS = new HashMap<>();
    /** Gateway orders by id, in the API shape plus userId. */
    static final Map<String, JSONObject> GATEWAY_ORDERS = new HashMap<>();
    /** Referral code by user id, and the inviter's user id by the redeemer's. */
    static final Map<String, String> CODES = new HashMap<>();
    static final Map<String, String> REDEEMED = new HashMap<>();
    private static byte[] placeholder;

    record Proof(String mime, byte[] image) {}

    private PaymentRoutes() {}

    static void register() {
        StubServer.route("POST", "/api/manual-payments", PaymentRoutes::createManual);
        StubServer.route("GET", "/api/manual-payments", PaymentRoutes::manualHistory);
        StubServer.route("PUT", "/api/manual-payments/([^/]+)/proof", PaymentRoutes::uploadProof);
        StubServer.route("GET", "/api/manual-payments/([^/]+)/proof", call -> {
            Store.User user = call.active();
            JSONObject order = order(call.param(1));
            Proof proof = order == null ? null : PROOFS.get(order.getString("id"));
            // The owner sees the proof, and so does an admin reviewing it.
            if (order == null || (!order.getString("userId").equals(user.id) && !user.isAdmin()) || proof == null)
                throw new Fail(404, "Bukti pembayaran tidak ditemukan.");
            call.contentType = proof.mime();
            return proof.image();
        });
        StubServer.route("POST", "/api/manual-payments/([^/]+)/cancel", call -> {
            JSONObject order = own(call.active(), call.param(1));
            if (!"awaiting_proof".equals(order.getString("status")))
                throw new Fail(409, "Pembayaran hanya dapat dibatalkan selama menunggu bukti.");
            return order.put("status", "cancelled");
        });
        // The QRIS image an admin may link to: fetched without cookies, like any https image.
        StubServer.route("GET", "/stand-in/qris.png", call -> {
            call.contentType = "image/png";
            return placeholder();
        });
        StubServer.route("GET", "/api/payments/methods", call -> {
            call.active();
            JSONArray data = new JSONArray();
            for (JSONObject gateway : Settings.gateways) if (gateway.optBoolean("enabled")) {
                String provider = gateway.optString("provider");
                data.put(new JSONObject().put("name", "QRIS · " + provider.substring(0, 1).toUpperCase() + provider.substring(1))
                        .put("provider", provider).put("method", "QRIS"));
            }
            return new JSONObject().put("data", data);
        });
        StubServer.route("POST", "/api/payments/checkout", PaymentRoutes::checkout);
        StubServer.route("GET", "/api/payments/([^/]+)", call -> {
            Store.User user = call.active();
            JSONObject order = GATEWAY_ORDERS.get(call.param(1));
            if (order == null || !order.getString("userId").equals(user.id))
                throw new Fail(404, "Pembayaran tidak ditemukan.");
            return current(order);
        });
        // The page redirectUrl opens in the browser: the stand-in gateway takes no payment.
        StubServer.route("GET", "/stand-in/pay/([^/]+)", call -> {
            JSONObject order = GATEWAY_ORDERS.get(call.param(1));
            if (order == null) throw new Fail(404, "Pembayaran tidak ditemukan.");
            call.contentType = "text/plain; charset=utf-8";
            return ("Gateway pengganti: pembayaran " + order.getString("id") + " berstatus " + current(order).getString("status")
                    + ". Tidak ada pembayaran nyata di sini.").getBytes(StandardCharsets.UTF_8);
        });
        StubServer.route("GET", "/api/referrals", call -> {
            Store.User user = call.active();
            String code = code(user);
            long invites = REDEEMED.values().stream().filter(user.id::equals).count();
            boolean claimed = REDEEMED.containsKey(user.id);
            return new JSONObject().put("enabled", true).put("code", code)
                    .put("referralUrl", "https://catatinai.com/?ref=" + code).put("successfulInvites", invites)
                    .put("earnedDays", REFERRAL_DAYS * (invites + (claimed ? 1 : 0)))
                    .put("eligible", eligible(user)).put("claimed", claimed);
        });
        StubServer.route("POST", "/api/referrals/redeem", PaymentRoutes::redeem);
    }

    private static Object createManual(Call call) throws Exception {
        // Not writer(): an expired account must still be able to pay.
        Store.User user = call.active();
        String plan = call.body().optString("plan");
        if (!plan.equals("monthly") && !plan.equals("lifetime")) throw new Fail(400, "Paket harus bulanan atau lifetime.");
        if (!Settings.manualQris.optBoolean("enabled")) throw new Fail(400, "Pembayaran QRIS manual belum tersedia.");
        if (plan.equals("lifetime") && lifetimeRemaining(user) <= 0) throw new Fail(409, "Tempat Lifetime sudah habis.");
        Instant now = Instant.now();
        JSONObject order = new JSONObject().put("id", "qris-" + Store.nextId()).put("userId", user.id).put("plan", plan)
                .put("amount", plan.equals("lifetime") ? 1_000_000 : 10_000).put("status", "awaiting_proof")
                .put("recipientName", Settings.manualQris.optString("recipientName"))
                .put("qrisImageUrl", Settings.manualQris.optString("imageUrl"))
                .put("expiresAt", now.plus(ORDER_AGE).toString()).put("reviewNote", JSONObject.NULL)
                .put("hasProof", false).put("createdAt", now.toString());
        ORDERS.add(order);
        return order;
    }

    private static Object manualHistory(Call call) throws Exception {
        Store.User user = call.active();
        int page;
        try {
            page = Math.max(1, Integer.parseInt(call.query("page") == null ? "1" : call.query("page")));
        } catch (NumberFormatException error) {
            throw new Fail(400, "Nomor halaman tidak valid.");
        }
        List<JSONObject> own = new ArrayList<>();
        for (int index = ORDERS.size() - 1; index >= 0; index--)
            if (ORDERS.get(index).getString("userId").equals(user.id)) own.add(current(ORDERS.get(index)));
        int from = Math.min((page - 1) * PAGE_SIZE, own.size());
        return new JSONObject().put("data", new JSONArray(own.subList(from, Math.min(from + PAGE_SIZE, own.size()))))
                .put("pagination", new JSONObject().put("page", page).put("pageSize", PAGE_SIZE).put("total", own.size()));
    }

    private static Object uploadProof(Call call) throws Exception {
        JSONObject order = own(call.active(), call.param(1));
        if (!"awaiting_proof".equals(order.getString("status")))
            throw new Fail(409, "Bukti hanya dapat diunggah selama pembayaran menunggu bukti.");
        String mime = call.body().optString("mime");
        String base64 = call.body().optString("base64");
        if (!mime.matches("image/(jpeg|png|webp)")) throw new Fail(400, "Bukti harus berupa foto JPEG, PNG atau WebP.");
        if (base64.length() > 1_024_000) throw new Fail(413, "Foto bukti terlalu besar.");
        byte[] image;
        try {
            image = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException error) {
            throw new Fail(400, "Foto bukti tidak dapat dibaca.");
        }
        if (image.length == 0) throw new Fail(400, "Foto bukti kosong.");
        PROOFS.put(order.getString("id"), new Proof(mime, image));
        return order.put("hasProof", true).put("status", "submitted");
    }

    private static Object checkout(Call call) throws Exception {
        Store.User user = call.active();
        String provider = call.body().optString("provider");
        boolean enabled = false;
        for (JSONObject gateway : Settings.gateways)
            enabled |= gateway.optBoolean("enabled") && gateway.optString("provider").equals(provider);
        if (!enabled) throw new Fail(400, "Penyedia pembayaran tidak tersedia.");
        String id = "pay-" + Store.nextId();
        JSONObject order = new JSONObject().put("id", id).put("userId", user.id).put("provider", provider)
                .put("method", call.body().optString("method", "QRIS")).put("status", "pending").put("payableAmount", 10_000)
                .put("redirectUrl", "https://catatinai.com/stand-in/pay/" + id)
                .put("expiresAt", Instant.now().plus(ORDER_AGE).toString());
        GATEWAY_ORDERS.put(id, order);
        return order;
    }

    private static Object redeem(Call call) throws Exception {
        Store.User user = call.active();
        String code = call.body().optString("code").trim();
        if (REDEEMED.containsKey(user.id)) throw new Fail(409, "Anda sudah pernah memakai kode undangan.");
        if (!eligible(user)) throw new Fail(403, "Kode undangan hanya untuk akun yang belum berlangganan.");
        Store.User inviter = null;
        for (Map.Entry<String, String> entry : CODES.entrySet())
            if (entry.getValue().equals(code)) inviter = Store.USERS.get(entry.getKey());
        if (inviter == null) throw new Fail(404, "Kode undangan tidak ditemukan.");
        if (inviter == user) throw new Fail(400, "Kode undangan Anda sendiri tidak dapat dipakai.");
        REDEEMED.put(user.id, inviter.id);
        for (Store.User item : new Store.User[] {user, inviter}) {
            Instant from = item.trialEnds.isAfter(Instant.now()) ? item.trialEnds : Instant.now();
            item.trialEnds = from.plus(Duration.ofDays(REFERRAL_DAYS));
        }
        return new JSONObject().put("redeemed", true);
    }

    /** The manual order with this id, its status brought up to date, or null. Call under Store.LOCK. */
    public static JSONObject order(String id) throws Exception {
        for (JSONObject order : ORDERS) if (order.optString("id").equals(id)) return current(order);
        return null;
    }

    /**
     * The admin's approval of a submitted manual order (the admin review calls this under Store.LOCK):
     * grants its plan to its owner and marks it approved. Refused with 409 unless submitted.
     */
    public static void approve(JSONObject order) throws Exception {
        if (!"submitted".equals(order.optString("status")))
            throw new Fail(409, "Hanya pembayaran yang menunggu persetujuan yang dapat disetujui.");
        grant(Store.USERS.get(order.getString("userId")), order.getString("plan"));
        order.put("status", "approved");
    }

    /** Monthly adds one month (WIB calendar) from the later of now and paidUntil; lifetime takes a place. */
    public static void grant(Store.User user, String plan) throws Exception {
        if (plan.equals("lifetime")) {
            if (!user.lifetime && lifetimeRemaining(user) <= 0) throw new Fail(409, "Tempat Lifetime sudah habis.");
            user.lifetime = true;
            return;
        }
        Instant now = Instant.now();
        Instant from = user.paidUntil != null && user.paidUntil.isAfter(now) ? user.paidUntil : now;
        user.paidUntil = from.atZone(WIB).plusMonths(1).toInstant();
    }

    private static int lifetimeRemaining(Store.User user) throws Exception {
        return Store.subscription(user).getJSONObject("lifetimeOffer").getInt("remaining");
    }

    private static JSONObject own(Store.User user, String id) throws Exception {
        JSONObject order = order(id);
        if (order == null || !order.getString("userId").equals(user.id)) throw new Fail(404, "Pembayaran tidak ditemukan.");
        return order;
    }

    /** An order still waiting past expiresAt reads as expired from then on. */
    private static JSONObject current(JSONObject order) throws Exception {
        String status = order.optString("status");
        if ((status.equals("awaiting_proof") || status.equals("pending"))
                && Instant.now().isAfter(Instant.parse(order.optString("expiresAt")))) order.put("status", "expired");
        return order;
    }

    /** Redeeming is for accounts that never paid. */
    private static boolean eligible(Store.User user) {
        return !user.lifetime && user.paidUntil == null;
    }

    private static String code(Store.User user) {
        return CODES.computeIfAbsent(user.id, id -> {
            while (true) {
                StringBuilder code = new StringBuilder();
                for (int index = 0; index < 12; index++) code.append(ALPHANUMERIC.charAt(Store.RANDOM.nextInt(ALPHANUMERIC.length())));
                if (!CODES.containsValue(code.toString())) return code.toString();
            }
        });
    }

    /** A plain placeholder: one black square on white, as a PNG. */
    private static byte[] placeholder() throws Exception {
        if (placeholder == null) {
            BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_BYTE_GRAY);
            for (int y = 0; y < 120; y++)
                for (int x = 0; x < 120; x++) image.setRGB(x, y, x >= 30 && x < 90 && y >= 30 && y < 90 ? 0xff000000 : 0xffffffff);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            ImageIO.write(image, "png", output);
            placeholder = output.toByteArray();
        }
        return placeholder;
    }
}
