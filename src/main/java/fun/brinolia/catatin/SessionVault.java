/*
 * Keeps one string encrypted with AES-GCM in a private SharedPreferences file, under a key held in
 * the Android keystore. save encrypts with an IV chosen by the cipher and stores
 * "base64(iv):base64(ciphertext)" under "value"; load reverses this. key() creates the keystore
 * key on first use and returns the same key after that. Any failure in load wipes the file and
 * returns "{}", so load always returns a string.
 */
package fun.brinolia.catatin;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionVault {
    /**
     * Every SessionVault shares this keystore entry, whatever its file name; a new alias leaves
     * old ciphertext unreadable, and load then discards it.
     */
    private static final String ALIAS = "catatin.native.session.v1";
    private final SharedPreferences preferences;

    SessionVault(Context context) { this(context, "native_session"); }
    /**
     * Each preferences file holds at most one saved value.
     */
    SessionVault(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Static synchronized, so the check-then-generate runs once even across instances.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding" cipher in
        // load and save.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized String load() {
        try {
            String value = preferences.getString("value", null);
            // Nothing saved yet gives an empty JSON object without touching the keystore.
            if (value == null) return "{}";
            // Limit 2 splits at the first colon, and Base64 never contains one; a value with no
            // colon leaves parts[1] missing, which throws and is caught below.
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag as produced in save; doFinal checks it, so any changed byte throws.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception error) {
            // Unreadable or tampered session data is discarded.
            clear();
            return "{}";
        }
    }

    synchronized void save(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
                Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                        Base64.NO_WRAP);
        // commit writes synchronously and reports failure, turned here into an IOException so
        // callers know nothing was stored.
        if (!preferences.edit().putString("value", encoded).commit()) {
            throw new IOException("Sesi tidak dapat disimpan dengan aman.");
        }
    }

    /**
     * Clears every key in this file, and ignores the commit result.
     */
    synchronized void clear() { preferences.edit().clear().commit(); }
}
