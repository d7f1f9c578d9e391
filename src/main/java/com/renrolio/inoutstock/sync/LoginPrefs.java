package com.renrolio.inoutstock.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Optional "remember username/password" storage for the login screens.
 *
 * <p>Remembering is opt-in (default off). Username/password are persisted in a
 * private SharedPreferences file only when the user ticks the checkbox, and are
 * wiped again as soon as it is unticked. The saved password is not plain text:
 * it is encrypted through {@link SecurePreferenceCipher}.</p>
 */
public final class LoginPrefs {

    private static final String PREFS = "login_prefs";
    private static final String KEY_REMEMBER = "remember_password";
    private static final String KEY_USER = "user_name";
    /** Legacy plain-text location, kept only for one-way migration. */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_SECURE = "password_secure";

    private LoginPrefs() {
    }

    public static boolean isRememberPassword(Context context) {
        return prefs(context).getBoolean(KEY_REMEMBER, false);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER, "");
    }

    /**
     * Returns "" when nothing is stored or when the legacy password cannot be encrypted.
     */
    public static String getPassword(Context context) {
        SharedPreferences prefs = prefs(context);
        String secure = SecurePreferenceCipher.get(prefs, KEY_PASSWORD_SECURE);
        if (!secure.isEmpty()) {
            return secure;
        }

        // Migrate a legacy plain-text password; the plain copy is removed either way.
        String legacy = prefs.getString(KEY_PASSWORD, "");
        if (legacy == null || legacy.isEmpty()) {
            return "";
        }
        boolean migrated = SecurePreferenceCipher.put(prefs, KEY_PASSWORD_SECURE, legacy);
        // The plain-text copy is removed even when encryption failed. In that case the password is
        // gone and the user must type it again.
        prefs.edit().remove(KEY_PASSWORD).apply();
        return migrated ? legacy : "";
    }

    /**
     * Persist credentials only when the user chose to remember them.
     * Clearing the flag wipes both the username and the saved password.
     */
    public static void save(Context context, String userName, String password, boolean remember) {
        // The legacy plain-text key is removed on every save, whatever the flag.
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_REMEMBER, remember)
                .remove(KEY_PASSWORD);
        if (remember) {
            editor.putString(KEY_USER, userName);
        } else {
            editor.remove(KEY_USER).remove(KEY_PASSWORD_SECURE);
        }
        editor.apply();
        // Encryption runs after the flag and username are applied. The block below undoes them if
        // it fails, leaving nothing half-remembered.
        if (remember && !SecurePreferenceCipher.put(prefs, KEY_PASSWORD_SECURE, password)) {
            // Fall back to "not remembered" when the password cannot be stored encrypted.
            prefs.edit()
                    .putBoolean(KEY_REMEMBER, false)
                    .remove(KEY_USER)
                    .remove(KEY_PASSWORD_SECURE)
                    .apply();
        }
    }

    /** Drop any stored credentials and clear the remember flag. */
    public static void clearRememberedPassword(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_REMEMBER, false)
                .remove(KEY_USER)
                .remove(KEY_PASSWORD)
                .remove(KEY_PASSWORD_SECURE)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
