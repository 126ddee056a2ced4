/*
 * Prepares payment images. proof() decodes at bounded resolution via decode(), applies the EXIF
 * orientation, flattens onto white and lowers JPEG quality until the base64 text fits a size cap.
 * show() gets bytes either through the authenticated API client or from a direct HTTPS fetch in
 * external(), and re-encodes them as base64 PNG inside activity.work's first callback. The result
 * callback decodes that PNG again and adds an ImageView to the given layout.
 */
package fun.brinolia.catatin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class PaymentImages {
    private PaymentImages() {}

    static JSONObject proof(byte[] original) throws Exception {
        // Rejects input above 8 MiB before any decoding.
        if (original.length > 8 * 1024 * 1024) throw new IllegalArgumentException("Foto maksimal 8 MB.");
        Bitmap bitmap = decode(original, 1600);
        try {
            // Orientation is read from the original bytes; if the metadata cannot be read
            // (IOException), the image is kept as decoded.
            int orientation = new ExifInterface(new ByteArrayInputStream(original))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) matrix.setScale(-1, 1);
            else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.setScale(1, -1);
            else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) { matrix.setScale(-1, 1); matrix.postRotate(270); }
            else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) { matrix.setScale(-1, 1); matrix.postRotate(90); }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may return the same instance, so the source is recycled only when a
                // new bitmap was made.
                if (rotated != bitmap) { bitmap.recycle(); bitmap = rotated; }
            }
        } catch (IOException ignored) {}
        // JPEG has no alpha, so a white fill is drawn first and transparent areas come out white
        // instead of black.
        Bitmap flat = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(flat).drawColor(Color.WHITE);
        new Canvas(flat).drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        try {
            // Tries qualities 90, 75, 60 and 45 and returns the first whose base64 length is at
            // most 1,024,000 characters. Base64 grows data by 4/3, so a 900,000-byte JPEG becomes
            // 1,200,000 characters and the next quality is tried.
            for (int quality : new int[] {90, 75, 60, 45}) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                flat.compress(Bitmap.CompressFormat.JPEG, quality, output);
                String encoded = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                if (encoded.length() <= 1_024_000) return NativeUi.json("mime", "image/jpeg", "base64", encoded);
            }
            // Reached only when all four qualities are too large; the finally still recycles the
            // bitmap.
            throw new IllegalArgumentException("Foto terlalu besar. Potong bagian bukti yang diperlukan.");
        } finally { flat.recycle(); }
    }

    /**
     * Two-pass decode: read the bounds only, decode with a power-of-two sample size, then scale
     * exactly so the longest side is at most maxDimension.
     */
    private static Bitmap decode(byte[] data, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Unreadable headers leave the bounds below 1. Images above 80 million pixels are refused,
        // and the product is computed in long to avoid int overflow.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || ((long) bounds.outWidth * bounds.outHeight) > 80_000_000L)
            throw new IllegalArgumentException("Ukuran foto tidak valid.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxDimension * 2) options.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) throw new IllegalArgumentException("Foto tidak dapat dibaca.");
        // Capped at 1, so images are never enlarged. Example: 3000×2000 gets a scale of 0.533 and
        // becomes 1600×1067.
        float scale = Math.min(1f, (float) maxDimension / Math.max(decoded.getWidth(), decoded.getHeight()));
        if (scale < 1f) {
            Bitmap resized = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * scale)),
                    Math.max(1, Math.round(decoded.getHeight() * scale)), true);
            if (resized != decoded) decoded.recycle();
            decoded = resized;
        }
        return decoded;
    }

    static void show(NativeActivity activity, LinearLayout content, String url, boolean authenticated) {
        activity.work(() -> {
            byte[] data = authenticated ? activity.api.download(url) : external(url);
            Bitmap bitmap = decode(data, 1600);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Recycles the bitmap even if compression throws.
            try { bitmap.compress(Bitmap.CompressFormat.PNG, 100, png); } finally { bitmap.recycle(); }
            return NativeUi.json("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }, result -> {
            // The worker's bitmap was recycled, so the PNG is decoded again here for the view.
            Bitmap bitmap = decode(Base64.decode(result.getString("image"), Base64.DEFAULT), 1600);
            ImageView view = new ImageView(activity);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setContentDescription(authenticated ? "Bukti pembayaran" : "Kode QRIS pembayaran");
            content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.ui.dp(320)));
        });
    }

    /**
     * Accepts only https URLs without user info on the default port. Redirects are not followed,
     * so any 3xx fails the status check below.
     */
    private static byte[] external(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getPort() != -1 && url.getPort() != 443)
            throw new IllegalArgumentException("Alamat foto QRIS harus HTTPS.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                throw new IllegalArgumentException("Foto QRIS belum dapat dimuat. Periksa tautannya di pengaturan admin.");
            // A declared length over 4 MiB is rejected early; an unknown length (-1) passes, and
            // the read loop enforces the cap.
            if (connection.getContentLengthLong() > 4 * 1024 * 1024) throw new IllegalArgumentException("Foto QRIS terlalu besar.");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] block = new byte[8192]; int read;
                while ((read = input.read(block)) != -1) {
                    // Checked before each write, so the buffer never exceeds 4 MiB.
                    if (output.size() + read > 4 * 1024 * 1024) throw new IllegalArgumentException("Foto QRIS terlalu besar.");
                    output.write(block, 0, read);
                }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
}
