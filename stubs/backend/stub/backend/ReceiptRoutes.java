/*
 * Part of the backend stand-in (see StubServer): receipt drafts and their confirm, with the stand-in receipt reader.
 */
package stub.backend;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * preview reads the posted text and its alternatives into a draft that is kept in the user's
 * ledger for one hour, and a repeated requestId gets back the draft it made before. confirm
 * records the reviewed fields as a transaction through Finance.addTransaction once per requestId,
 * then marks the draft as used so that a second confirm is refused.
 */
public final class ReceiptRoutes {
    static final Duration DRAFT_AGE = Duration.ofHours(1);
    private static final String[] SHOWN = {"id", "merchant", "description", "amount", "date", "items", "subtotal", "tax",
            "discount", "categoryId", "accountId", "warnings", "expiresAt"};

    private ReceiptRoutes() {}

    static void register() {
        StubServer.route("POST", "/api/receipts/preview", ReceiptRoutes::preview);
        StubServer.route("POST", "/api/receipts/([^/]+)/confirm", ReceiptRoutes::confirm);
    }

    /** Reads the recognized text into a draft; nothing is recorded until the confirm. */
    private static Object preview(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject body = call.body();
        String requestId = call.requestId();
        for (JSONObject draft : user.ledger.receiptDrafts)
            if (requestId.equals(draft.optString("previewRequestId"))) return new JSONObject().put("data", shown(draft));
        List<String> texts = new ArrayList<>();
        texts.add(body.opt("text") instanceof String text ? text : "");
        JSONArray alternatives = body.optJSONArray("alternatives");
        for (int i = 0; alternatives != null && i < alternatives.length(); i++)
            if (alternatives.opt(i) instanceof String text) texts.add(text);
        for (String text : texts)
            if (text.trim().isEmpty() || text.length() > 20000) throw new Fail(400, "Teks struk harus berisi 1–20.000 karakter.");
        JSONObject draft = ReceiptReader.read(texts);
        JSONObject account = "pro".equals(user.mode) ? Finance.defaultAccount(user) : null;
        String merchant = draft.isNull("merchant") ? "" : draft.getString("merchant");
        draft.put("id", String.valueOf(Store.nextId()))
                .put("description", merchant.isEmpty() ? "Belanja dari struk" : merchant.substring(0, Math.min(120, merchant.length())))
                .put("categoryId", JSONObject.NULL).put("accountId", account == null ? JSONObject.NULL : account.opt("id"))
                .put("expiresAt", Instant.now().plus(DRAFT_AGE).truncatedTo(ChronoUnit.SECONDS).toString())
                .put("previewRequestId", requestId);
        user.ledger.receiptDrafts.add(draft);
        return new JSONObject().put("data", shown(draft));
    }

    /** Records the reviewed draft once per requestId and consumes the draft. */
    private static Object confirm(Call call) throws Exception {
        Store.User user = call.writer();
        JSONObject body = call.body();
        String requestId = call.requestId();
        for (JSONObject used : user.ledger.receiptDrafts)
            if (requestId.equals(used.optString("confirmRequestId"))) {
                if (!used.optString("id").equals(call.param(1))) throw new Fail(409, "requestId sudah dipakai untuk struk lain.");
                return new JSONObject().put("data", Ledger.find(user.ledger.transactions, used.optString("transactionId")));
            }
        JSONObject draft = Ledger.find(user.ledger.receiptDrafts, call.param(1), "Draf struk tidak ditemukan. Pindai ulang struknya.");
        if (draft.has("confirmRequestId")) throw new Fail(409, "Draf struk sudah dipakai. Pindai ulang struknya.");
        if (Instant.now().isAfter(Instant.parse(draft.getString("expiresAt"))))
            throw new Fail(410, "Draf struk sudah kedaluwarsa. Pindai ulang struknya.");
        if (Finance.day(Finance.stamp(body.optString("date"))).isAfter(LocalDate.now(Finance.JAKARTA)))
            throw new Fail(400, "Tanggal struk tidak boleh di masa depan.");
        JSONObject transaction = Finance.addTransaction(user, new JSONObject().put("description", body.opt("description"))
                .put("amount", body.opt("amount")).put("date", body.opt("date")).put("type", body.opt("type"))
                .put("categoryId", body.opt("categoryId")).put("accountId", body.opt("accountId")));
        draft.put("confirmRequestId", requestId).put("transactionId", transaction.optString("id"));
        return new JSONObject().put("data", transaction);
    }

    private static JSONObject shown(JSONObject draft) throws Exception {
        JSONObject shown = new JSONObject();
        for (String name : SHOWN) shown.put(name, draft.opt(name));
        return shown;
    }
}
