/*
 * Loads the crypto, ssl and idiytauth native libraries on first use of the class and exposes the
 * native license check.
 */
package com.renrolio.auth;

public class AuthUtil {


    static {
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("idiytauth");
    }
    public static native boolean checkAuth(String imei,String sn,String androidId,String packageName,String devicelicense);
}
