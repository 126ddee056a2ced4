/*
 * Lets the user pick a receipt photo, decodes and orients it on the activity's executor, and reads
 * its text with on-device ML Kit recognition. The text, plus a row-aligned variant, is posted to
 * the receipt preview endpoint. The returned draft, the categories and, for pro users, the
 * accounts then fill an editable form whose submission confirms the draft. Each scan captures an
 * attempt token, the activity generation and the user id, and every UI-touching callback passes
 * them through valid, so results from a cancelled or superseded scan, a destroyed activity or a
 * switched user are dropped. The progress dialog field is shared by those callbacks and dismiss.
 */
package fun.brinolia.catatin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import androidx.exifinterface.media.ExifInterface;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeReceipt {
    private final NativeActivity activity;
    /**
     * Volatile because the executor threads read it to abandon stale work, while the UI thread
     * increments it on cancel or on a new scan.
     */
    private volatile int attempt;
    private AlertDialog progress;
    NativeReceipt(NativeActivity activity) { this.activity = activity; }
    /**
     * Bumping the counter makes the running scan's token stale, so its later callbacks do nothing.
     */
    void cancel() { attempt++; dismiss(); }

    void open() {
        // Without write access the picker is never opened; the user is sent to the subscription
        // screen instead.
        if (!activity.canWrite) { activity.message("Perpanjang langganan untuk memindai struk."); activity.navigate("subscription"); return; }
        // Only the bytes reach scan; the MIME type and file name given to the callback are
        // ignored.
        activity.readFile("image/*", 12582912, (payload, type, name) -> scan(payload));
    }

    private void scan(byte[] payload) {
        // Incrementing attempt here also invalidates any scan still in flight, so only the newest
        // pick can show a result.
        int token = ++attempt, generation = activity.generation; String user = activity.user.optString("id");
        // Both the Batal button and a back-press cancel bump the attempt and null the field, which
        // turns later dismiss calls into no-ops.
        progress = new AlertDialog.Builder(activity).setTitle(NativeStrings.t(activity, "Membaca struk")).setMessage(NativeStrings.t(activity, "Mengenali nama barang, harga dan tanggal dari foto…"))
            .setNegativeButton(NativeStrings.t(activity, "Batal"), (value, which) -> { attempt++; progress = null; }).create();
        progress.setOnCancelListener(value -> { attempt++; progress = null; });
        progress.show();
        // Decoding and recognizer setup run off the UI thread; every failure is posted back to the
        // handler before it is shown.
        activity.executor.execute(() -> {
            Bitmap image;
            try { image = prepare(payload); } catch (Exception e) { activity.handler.post(() -> { if (valid(token, generation, user)) { dismiss(); activity.error(e); } }); return; }
            // Early stale check that skips creating a recognizer for a scan already cancelled,
            // still freeing the bitmap.
            if (token != attempt) { image.recycle(); return; }
            TextRecognizer recognizer;
            try { recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); } catch (Exception e) { image.recycle(); activity.handler.post(() -> { if (valid(token, generation, user)) { dismiss(); activity.error(e); } }); return; }
            // Rotation 0 is passed because prepare has already applied the EXIF orientation to the
            // pixels.
            try { recognizer.process(InputImage.fromBitmap(image, 0)).addOnSuccessListener(result -> {
                if (!valid(token, generation, user)) return;
                String text = result.getText().trim();
                // An empty result and text over 20000 characters both stop here with a message;
                // nothing is sent to the server.
                if (text.isEmpty()) { dismiss(); activity.message("Tulisan belum terbaca. Pilih foto yang lebih terang dan dekat."); return; }
                if (text.length() > 20000) { dismiss(); activity.message("Foto berisi terlalu banyak teks. Potong ke bagian struk."); return; }
                String alignedText = alignedText(result);
                JSONObject request = NativeUi.json("requestId", UUID.randomUUID().toString(), "text", text);
                // The aligned layout is added as an alternative only when it is non-empty, differs
                // from the raw text and fits the same 20000-character limit.
                try { if (!alignedText.isEmpty() && !alignedText.equals(text) && alignedText.length() <= 20000) request.put("alternatives", new JSONArray().put(alignedText)); }
                catch (Exception e) { dismiss(); activity.error(e); return; }
                if (progress!=null) progress.setMessage(NativeStrings.t(activity, "Memeriksa total dan rincian struk…"));
                // ML Kit delivers this success listener on the main thread, so the network calls
                // are moved back onto the executor.
                activity.executor.execute(() -> {
                    try {
                        if (token != attempt) return;
                        JSONObject draft = NativeUi.data(activity.api.request("POST", "/api/receipts/preview", request));
                        // Free users get an empty accounts array, and no account request is made.
                        JSONArray categories = activity.api.request("GET", "/api/categories", null).optJSONArray("data"), accounts = activity.pro ? activity.api.request("GET", "/api/financial-accounts", null).optJSONArray("data") : new JSONArray();
                        JSONObject preview = NativeUi.json("draft", draft, "categories", categories, "accounts", accounts);
                        // Errors from building the form are reported after the dialog is
                        // dismissed, so a failed review does not leave the spinner showing.
                        activity.handler.post(() -> { if (valid(token, generation, user)) { dismiss(); try { review(preview); } catch (Exception ex) { activity.error(ex); } } });
                    } catch (Exception e) { activity.handler.post(() -> { if (valid(token, generation, user)) { dismiss(); activity.error(e); } }); }
                });
            }).addOnFailureListener(error -> {
                if (valid(token, generation, user)) { dismiss(); activity.error(new IllegalStateException("Foto belum dapat dibaca. Coba pilih foto struk yang lebih jelas.", error)); }
            }).addOnCompleteListener(done -> { recognizer.close(); image.recycle(); }); }
            catch (Exception e) { recognizer.close(); image.recycle(); activity.handler.post(() -> { if (valid(token, generation, user)) { dismiss(); activity.error(e); } }); }
        });
    }

    /**
     * All four must hold: same attempt, activity alive, same activity generation and the same
     * signed-in user id.
     */
    private boolean valid(int token, int generation, String user) { return token == attempt && !activity.isDestroyed() && activity.generation == generation && user.equals(activity.user.optString("id")); }
    /**
     * Removes the cancel listener and nulls the field, so calling dismiss twice does nothing.
     */
    private void dismiss() { if (progress != null) { progress.setOnCancelListener(null); progress.dismiss(); progress = null; } }

    /**
     * Builds the confirmation form from the preview object assembled by scan; throws JSONException
     * if the draft lacks an object or id.
     */
    private void review(JSONObject preview) throws Exception {
        JSONObject draft = preview.getJSONObject("draft");
        JSONArray categories = NativeReceiptInput.categories(preview.optJSONArray("categories"), activity.pro), accounts = preview.optJSONArray("accounts");
        // An empty string stands for no id, as the default-account check below relies on.
        String category = AccountScreens.nullableId(draft, "categoryId"), account = AccountScreens.nullableId(draft, "accountId");
        // For pro users with no account in the draft, the first account flagged isDefault is
        // preselected.
        if (account.isEmpty() && activity.pro) for (int i=0;accounts!=null&&i<accounts.length();i++) { JSONObject option=accounts.getJSONObject(i); if (option.optBoolean("isDefault")) { account=option.optString("id"); break; } }
        NativeUi.Form form = activity.ui.form();
        if (!draft.isNull("merchant")) activity.ui.heading(form.view, draft.optString("merchant"));
        // Warning codes become Indonesian hints through warning; unknown codes are shown raw.
        JSONArray warnings = draft.optJSONArray("warnings"); for (int i=0;warnings!=null&&i<warnings.length();i++) activity.ui.muted(form.view, warning(warnings.optString(i)));
        JSONArray items = draft.optJSONArray("items");
        if (items != null && items.length() > 0) {
            activity.ui.heading(form.view, "Rincian barang");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                activity.ui.text(form.view, item.optString("name") + " · " + activity.ui.money(item.opt("amount")));
                // The quantity × unit price line appears only when both values are present.
                if (!item.isNull("quantity") && !item.isNull("unitPrice")) activity.ui.muted(form.view, item.optString("quantity") + " × " + activity.ui.money(item.opt("unitPrice")));
            }
            // Subtotal, tax and discount are shown only inside the item list, so a draft with no
            // items hides them.
            if (!draft.isNull("subtotal")) activity.ui.muted(form.view, "Subtotal " + activity.ui.money(draft.opt("subtotal")));
            if (!draft.isNull("tax")) activity.ui.muted(form.view, "Pajak " + activity.ui.money(draft.opt("tax")));
            if (!draft.isNull("discount")) activity.ui.muted(form.view, "Diskon " + activity.ui.money(draft.opt("discount")));
        }
        form.text("description", "Keterangan", draft.optString("description"), true)
            .number("amount", "Total nominal (Rp)", draft.isNull("amount") ? "" : draft.optString("amount"), true)
            .date("date", "Tanggal transaksi", draft.isNull("date") ? "" : draft.optString("date"), true);
        // Free users get no type field; prepare later forces expense for them.
        if (activity.pro) form.select("type", "Jenis transaksi", new String[]{"expense", "income"}, new String[]{"Pengeluaran", "Pemasukan"}, "expense");
        form.select("categoryId", "Kategori", AccountScreens.optionIds(categories, "id"), NativeReceiptInput.categoryLabels(categories), category);
        if (activity.pro) form.select("accountId", "Rekening", AccountScreens.optionIds(accounts, "id"), AccountScreens.optionLabels(accounts, "name"), account);
        activity.ui.muted(form.view, "Periksa hasilnya. Transaksi baru dicatat setelah Anda menekan Simpan.");
        activity.ui.muted(form.view, "Draf berlaku sampai " + AccountScreens.date(draft.optString("expiresAt")));
        // Created once per review, so pressing Simpan again after a failed request resends the
        // same request id.
        String requestId = UUID.randomUUID().toString();
        activity.edit("Periksa struk", form, (body, done) -> {
            // Validates and rewrites body in place, comparing the date against today in the
            // Jakarta zone.
            NativeReceiptInput.prepare(body, activity.pro, categories, accounts, requestId, LocalDate.now(FinanceValues.JAKARTA));
            // done runs only on success, after which the user is taken to the transactions list.
            activity.request("POST", "/api/receipts/" + draft.getString("id") + "/confirm", body, result -> { done.run(); activity.message("Transaksi dari struk berhasil dicatat."); activity.navigate("transactions"); });
        });
    }
    /**
     * Maps the four known draft warning codes to user text; any other code falls through
     * unchanged.
     */
    private static String warning(String code) { switch (code) { case "AMOUNT_UNREADABLE": return "Total belum terbaca. Periksa angka pada struk."; case "DATE_UNREADABLE": return "Tanggal belum terbaca dengan pasti. Pilih tanggal yang benar."; case "FOREIGN_CURRENCY": return "Mata uang perlu diperiksa. Pastikan nominal rupiah."; case "TOTAL_MISMATCH": return "Total barang dan total struk berbeda. Periksa sebelum menyimpan."; default: return code; } }

    /**
     * Decodes in two passes: bounds first, to reject bad or huge images and pick a power-of-two
     * sample size, then pixels, then EXIF orientation and a final downscale.
     */
    private static Bitmap prepare(byte[] payload) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(payload, 0, payload.length, bounds);
        // The product is taken as long so that, say, 50000 × 50000 = 2.5 billion is caught instead
        // of overflowing int.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || (long) bounds.outWidth * bounds.outHeight > 80_000_000L) throw new IllegalArgumentException("Foto tidak valid atau terlalu besar.");
        // Doubles the sample size until the longest side is at most 4400; a 12000-pixel side gives
        // 12000, 6000, 3000, so inSampleSize ends at 4.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 4400) options.inSampleSize *= 2;
        Bitmap source = BitmapFactory.decodeByteArray(payload, 0, payload.length, options);
        if (source == null) throw new IllegalArgumentException("Format foto tidak dapat dibaca.");
        Bitmap oriented = source;
        // The current bitmap is released if orientation or scaling fails.
        try {
            // Unreadable EXIF data leaves the orientation at normal and skips the rotation.
            int orientation = ExifInterface.ORIENTATION_NORMAL; try { orientation = new ExifInterface(new ByteArrayInputStream(payload)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (IOException ignored) {}
            Matrix matrix = new Matrix();
            // Mirrored orientations set the flip first and then postRotate, so the flip is applied
            // before the rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.postRotate(180); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setScale(-1, 1); matrix.postRotate(270); break;
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.postRotate(90); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setScale(-1, 1); matrix.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.postRotate(270); break;
            }
            // The identity check avoids copying the bitmap for normal or unknown orientations.
            if (!matrix.isIdentity()) oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // Recycles the source only when a new bitmap was made, so the returned bitmap is never
            // one already freed.
            if (oriented != source) source.recycle();
            // Caps the longest side at 3000 pixels: 4000 × 3000 gives scale 0.75 and a 3000 × 2250
            // result, while smaller images keep scale 1.
            float scale = Math.min(1f, 3000f / Math.max(oriented.getWidth(), oriented.getHeight()));
            // Math.max keeps each side at least 1 pixel when a very thin image is scaled down.
            if (scale < 1f) { Bitmap scaled = Bitmap.createScaledBitmap(oriented, Math.max(1, Math.round(oriented.getWidth()*scale)), Math.max(1, Math.round(oriented.getHeight()*scale)), true); if (scaled != oriented) oriented.recycle(); oriented = scaled; }
            return oriented;
        } catch (Exception e) { oriented.recycle(); throw e; }
    }

    /**
     * Rebuilds the text row by row: lines from all blocks are sorted by vertical center and then
     * left edge, grouped into rows of similar height, and each row is joined left to right.
     */
    private static String alignedText(Text result) {
        List<Text.Line> lines = new ArrayList<>(); for (Text.TextBlock block : result.getTextBlocks()) lines.addAll(block.getLines());
        // Lines without a bounding box sort as 0 here, but the loop below skips them.
        lines.sort(Comparator.comparingInt((Text.Line line) -> line.getBoundingBox() == null ? 0 : line.getBoundingBox().centerY())
                .thenComparingInt(line -> line.getBoundingBox() == null ? 0 : line.getBoundingBox().left));
        StringBuilder text = new StringBuilder(); List<Text.Line> row = new ArrayList<>(); int top = -1, height = 0;
        for (Text.Line line : lines) {
            Rect bounds = line.getBoundingBox(); if (bounds == null) continue;
            // A line starts a new row when its center is further from the row's first line than
            // max(8, half the smaller height); for a 40-pixel row and a 30-pixel line, a 12-pixel
            // gap is under 15 and stays in the row.
            if (!row.isEmpty() && Math.abs(bounds.centerY() - top) > Math.max(8, Math.min(height, bounds.height()) / 2)) { appendRow(text, row); row.clear(); }
            // The row's reference center and height come only from its first line, so later lines
            // do not move the threshold.
            if (row.isEmpty()) { top = bounds.centerY(); height = bounds.height(); }
            row.add(line);
        }
        // Flushes the last row, which the loop never emits.
        appendRow(text, row);
        return text.toString().trim();
    }

    private static void appendRow(StringBuilder text, List<Text.Line> row) {
        row.sort(Comparator.comparingInt(line -> line.getBoundingBox() == null ? 0 : line.getBoundingBox().left));
        // Lines in one row are joined by two spaces; the first line of a row follows a newline and
        // gets no separator.
        for (Text.Line line : row) { if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') text.append("  "); text.append(line.getText()); }
        if (!row.isEmpty()) text.append('\n');
    }
}
