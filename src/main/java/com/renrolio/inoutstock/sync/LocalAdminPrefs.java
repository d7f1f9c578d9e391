/*
 * Keeps one local username and a salted PBKDF2 hash of its password, so a login can be checked on
 * the device without the password itself. create derives the hash from a fresh random salt, stores
 * salt and hash through SecurePreferenceCipher, and only then writes the username. verify
 * re-derives the hash with the stored salt and compares the two. clear removes all three entries,
 * and every method uses one private preferences file reached through the application context.
 */
package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Local username/password lock.
 *
 * <p>The password is never stored in plain text. It is hashed with PBKDF2 so
 * the device does not need to preserve the original secret after setup.</p>
 */
public final class LocalAdminPrefs {

    private static final String PREFS = "local_admin";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SALT_SECURE = "salt_secure";
    private static final String KEY_HASH_SECURE = "hash_secure";
    /**
     * PBKDF2 with HMAC-SHA256, 120,000 iterations and a 256-bit output, so each stored hash is 32
     * bytes.
     */
    private static final int ITERATIONS = 120_000;
    private static final int KEY_LENGTH = 256;

    private LocalAdminPrefs() {
    }

    public static boolean isConfigured(Context context) {
        SharedPreferences prefs = prefs(context);
        // Configured only when a non-blank username and both encrypted values are present, so a
        // half-written record counts as absent.
        return !prefs.getString(KEY_USERNAME, "").trim().isEmpty()
                && !SecurePreferenceCipher.get(prefs, KEY_SALT_SECURE).isEmpty()
                && !SecurePreferenceCipher.get(prefs, KEY_HASH_SECURE).isEmpty();
    }

    public static String getUsername(Context context) {
        return prefs(context).getString(KEY_USERNAME, "").trim();
    }

    /**
     * The username is trimmed before storage, and an empty username or empty password is rejected.
     * Any exception during hashing or storage returns false.
     */
    public static boolean create(Context context, String username, String password) {
        String user = username.trim();
        if (user.isEmpty() || password.isEmpty()) {
            return false;
        }

        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] hash = hash(password.toCharArray(), salt);
            SharedPreferences prefs = prefs(context);
            boolean saltSaved = SecurePreferenceCipher.put(prefs, KEY_SALT_SECURE,
                    Base64.encodeToString(salt, Base64.NO_WRAP));
            boolean hashSaved = SecurePreferenceCipher.put(prefs, KEY_HASH_SECURE,
                    Base64.encodeToString(hash, Base64.NO_WRAP));
            if (!saltSaved || !hashSaved) {
                // Never leave a partially initialized login record behind.
                clear(context);
                return false;
            }
            // The trimmed name is written only after both secrets were stored, and verify compares
            // against this value.
            prefs.edit().putString(KEY_USERNAME, user).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean verify(Context context, String username, String password) {
        // The stored name is compared exactly against the trimmed input, so the match is
        // case-sensitive.
        if (!isConfigured(context) || !getUsername(context).equals(username.trim())) {
            return false;
        }
        try {
            SharedPreferences prefs = prefs(context);
            byte[] salt = Base64.decode(SecurePreferenceCipher.get(prefs, KEY_SALT_SECURE), Base64.NO_WRAP);
            byte[] expected = Base64.decode(SecurePreferenceCipher.get(prefs, KEY_HASH_SECURE), Base64.NO_WRAP);
            byte[] actual = hash(password.toCharArray(), salt);
            // A corrupt Base64 value or a hashing failure lands in the catch and counts as a
            // mismatch.
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }

    public static void clear(Context context) {
        prefs(context).edit()
                .remove(KEY_USERNAME)
                .remove(KEY_SALT_SECURE)
                .remove(KEY_HASH_SECURE)
                .apply();
    }

    private static byte[] hash(char[] password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_LENGTH);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            // Wipes the password copy held inside the key spec even when key derivation throws.
            spec.clearPassword();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
