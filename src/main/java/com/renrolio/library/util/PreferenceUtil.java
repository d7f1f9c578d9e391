/*
 * Reads and writes values in the app's private SharedPreferences file named defaultSpfName. Whole
 * objects are stored as strings: object2String serializes with Java object streams and Base64
 * without line breaks, and string2Object reverses this. saveObject and retrieveObject therefore
 * round-trip only Serializable objects whose class can still be loaded. Every write uses apply(),
 * which commits asynchronously, so a stored value may not be on disk yet when a method returns.
 */
package com.renrolio.library.util;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 配置文件操作
 */

public class PreferenceUtil {
    private static final String defaultSharedPreferenceName = "defaultSpfName";
    private static final String TAG = "PreferenceUtil";

    /**
     * Returns null for a missing or empty entry and for any decoding failure. The cast to T is
     * unchecked, so a wrong expected type fails only where the caller uses the result.
     */
    public static <T> T retrieveObject(String objectKey) {
        SharedPreferences pref = getSharedPreference(defaultSharedPreferenceName);
        String objectStr = pref.getString(objectKey, null);
        if (TextUtils.isEmpty(objectStr)) {
            return null;
        } else {
            return (T) string2Object(objectStr);
        }
    }

    /**
     * Returns false without writing when the object is null or fails to serialize, which leaves
     * any earlier value under the key in place.
     */
    public static <T> boolean saveObject(String objectKey, T object) {
        SharedPreferences pref = getSharedPreference(defaultSharedPreferenceName);
        SharedPreferences.Editor editor = pref.edit();
        String objectString = object2String(object);
        if (TextUtils.isEmpty(objectString)) {
            return false;
        }
        editor.putString(objectKey, objectString);
        editor.apply();
        return true;
    }

    public static SharedPreferences getSharedPreference(String name) {
        return Utils.getApp().getSharedPreferences(name,
                android.content.Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefPrf() {
        return Utils.getApp().getSharedPreferences(defaultSharedPreferenceName,
                android.content.Context.MODE_PRIVATE);
    }

    public static void saveString(String keyStr, String extrasStr) {
        SharedPreferences prefs = getDefPrf();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyStr, extrasStr);
        editor.apply();
    }

    public static void saveInt(String keyStr, int intVal) {
        SharedPreferences prefs = getDefPrf();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyStr, intVal);
        editor.apply();
    }

    /**
     * Values come back boxed. A key stored with a different type makes SharedPreferences throw
     * ClassCastException.
     */
    public static Integer getInt(String keyStr, int defVal) {
        SharedPreferences prefs = getDefPrf();
        return prefs.getInt(keyStr, defVal);
    }

    public static Long getLong(String keyStr, long defVal) {
        SharedPreferences prefs = getDefPrf();
        return prefs.getLong(keyStr, defVal);
    }

    public static void saveLong(String keyStr, long value) {
        SharedPreferences prefs = getDefPrf();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(keyStr, value);
        editor.apply();
    }

    /**
     * A missing key yields an empty string, not null.
     */
    public static String getString(String keyStr) {
        SharedPreferences prefs = getDefPrf();
        return prefs.getString(keyStr, "");
    }

    public static boolean getBoolean(String keyStr, boolean def) {
        SharedPreferences prefs = getDefPrf();
        return prefs.getBoolean(keyStr, def);
    }


    /**
     * Serialization errors, such as a non-Serializable field, are logged and turn into null. The
     * stream is closed in finally either way.
     */
    public static <T> String object2String(T object) {
        ObjectOutputStream objectOutputStream = null;
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            objectOutputStream = new ObjectOutputStream(
                    byteArrayOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
            return new String(Base64.encode(
                    byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));

        } catch (Exception e) {
            LogUtils.e(TAG, "error occurred while read ObjectOutputStream " + e.toString());
            return null;
        } finally {
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "error occurred while close objectInputStream " + HelpUtil.getErrorInfo(e));
            }
        }
    }

    /**
     * Decodes with the same NO_WRAP flag that object2String uses. Malformed Base64 raises
     * IllegalArgumentException from Base64.decode; it, stream errors and unknown classes each log
     * and return null.
     */
    public static <T> T string2Object(String object) {
        if (TextUtils.isEmpty(object)) {
            return null;
        }
        ObjectInputStream objectInputStream = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    Base64.decode(object.getBytes(), Base64.NO_WRAP));
            objectInputStream = new ObjectInputStream(byteArrayInputStream);
            T returnValue = (T) (objectInputStream.readObject());
            return returnValue;
        } catch (IOException e) {
            LogUtils.e(TAG, "error occurred while read ObjectInputStream, " + e.toString());
            return null;
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, "class not found " + e.toString());
            return null;
        } catch (IllegalArgumentException e) {
            LogUtils.e(TAG, "illegal params " + e.toString());
            return null;
        } finally {
            try {
                if (objectInputStream != null){
                    objectInputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "error occurred while close objectInputStream, " + e.toString());
            }
        }
    }

    public static void removeValue(String key) {
        SharedPreferences prefs = getSharedPreference(defaultSharedPreferenceName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
        return;
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+'. The null return is reached only if UTF-8 were
     * unsupported, and Java always supports it.
     */
    public static String urlEncode(String content) {
        try {
            return URLEncoder.encode(content, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty or null key is ignored rather than stored.
     */
    public static void saveBool(String keyStr, boolean value) {
        if (TextUtils.isEmpty(keyStr)) {
            return;
        }
        SharedPreferences sp = getSharedPreference(defaultSharedPreferenceName);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(keyStr, value);
        editor.apply();
    }
}
