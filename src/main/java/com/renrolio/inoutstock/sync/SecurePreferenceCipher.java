package com.renrolio.inoutstock.sync;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps secret preference values (tokens, remembered password, local admin salt and hash)
 * encrypted with AES-GCM.
 *
 * <p>Each preferences file gets its own random 256-bit key, created on first use and kept in the
 * same private file under {@link #KEY_CIPHER}. A stored value is Base64 of the 12-byte IV
 * followed by the ciphertext and tag.</p>
 */
final class SecurePreferenceCipher {

    private static final String KEY_CIPHER = "secure_preference_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BYTES = 32;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurePreferenceCipher() {
    }

    /**
     * Returns the decrypted value, or "" when nothing is stored or the value cannot be decrypted
     * (for example after the key was lost).
     */
    static String get(SharedPreferences prefs, String key) {
        if (prefs == null || key == null) return "";
        String stored = prefs.getString(key, "");
        if (stored == null || stored.isEmpty()) return "";
        try {
            SecretKey secret = existingKey(prefs);
            if (secret == null) return "";
            byte[] packed = Base64.decode(stored, Base64.NO_WRAP);
            if (packed.length <= IV_BYTES) return "";
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(TAG_BITS, packed, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(packed, IV_BYTES, packed.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Encrypts and commits the value; an empty or null value removes the entry. Returns false when
     * encryption or the write fails, leaving the previous entry untouched.
     */
    static boolean put(SharedPreferences prefs, String key, String value) {
        if (prefs == null || key == null || KEY_CIPHER.equals(key)) return false;
        if (value == null || value.isEmpty()) {
            return prefs.edit().remove(key).commit();
        }
        try {
            SecretKey secret = keyFor(prefs);
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] packed = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return prefs.edit().putString(key, Base64.encodeToString(packed, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            return false;
        }
    }

    private static SecretKey existingKey(SharedPreferences prefs) {
        String encoded = prefs.getString(KEY_CIPHER, "");
        if (encoded == null || encoded.isEmpty()) return null;
        byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
        return raw.length == KEY_BYTES ? new SecretKeySpec(raw, "AES") : null;
    }

    /** Synchronized so two first writers cannot store different keys. */
    private static synchronized SecretKey keyFor(SharedPreferences prefs) {
        SecretKey existing = existingKey(prefs);
        if (existing != null) return existing;
        byte[] raw = new byte[KEY_BYTES];
        RANDOM.nextBytes(raw);
        if (!prefs.edit().putString(KEY_CIPHER, Base64.encodeToString(raw, Base64.NO_WRAP)).commit()) {
            throw new IllegalStateException("Secure preference key could not be stored");
        }
        return new SecretKeySpec(raw, "AES");
    }
}
