package com.renrolio.printerlibrary.util;

/**
 * 配置文件操作: the printer settings live in the same preference file as the rest of the app,
 * through com.renrolio.library.util.PreferenceUtil.
 */
public class PreferenceUtil {

    /**
     * Null when nothing is stored under the key or it cannot be read back.
     */
    public static <T> T retrieveObject(String objectKey) {
        return com.renrolio.library.util.PreferenceUtil.retrieveObject(objectKey);
    }

    /**
     * The object must be Serializable; false when it is null or cannot be written.
     */
    public static <T> boolean saveObject(String objectKey, T object) {
        return com.renrolio.library.util.PreferenceUtil.saveObject(objectKey, object);
    }
}
