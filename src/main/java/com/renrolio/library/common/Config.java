/*
 * Holds process-wide settings as static fields behind static accessors, shared by any caller
 * without an instance. The scan broadcast name, the scan broadcast key and the token are cached in
 * memory and lazily reloaded from preferences when the cache is null or empty. Their setters write
 * both places. The company code is persisted only while offline mode is on, so setOffLineWork
 * should be called before setCompanyCode for the value to survive a restart. MQTT, user and
 * company-name settings live only in memory and start from the literal defaults at each process
 * start.
 */
package com.renrolio.library.common;

import com.blankj.utilcode.util.SPUtils;
import com.renrolio.library.util.PreferenceUtil;

/**
 * 功能描述：全部变量
 */
public class Config {
    public static String BASE_URL = "http://wms.example";
    private static String companyCode;
    /**
     * getCompanyID returns this same field, which still holds its default during static
     * initialization, so the ID starts as 0 until setCompanyID is called.
     */
    private static int companyID = getCompanyID();
    private static String companyName;
    public static boolean isDebug;
    private static String mqttClientId = "";
    private static String mqttPassWord = "MQTT_PASSWORD";
    private static String mqttServer = "203.0.113.10";
    private static int mqttServerPort = 1883;
    private static boolean mqttSsl = false;
    private static String mqttUserName = "MQTT_USERNAME";
    private static boolean offLineWork;//是否为离线模式
    private static String scanBroadcaseKey = "";
    private static String scanBroadcastName = "";
    private static String uPassWord;
    private static String token = "";
    private static String uName = "";

    /**
     * A single shared, mutable instance; changes made through any reference are seen by every
     * reader of Config.
     */
    public static PrintTicketModel printTicketModel = new PrintTicketModel();

    /**
     * If the stored value is also empty, the cache stays empty and preferences are read again on
     * every call.
     */
    public static String getScanBroadcastName() {
        if (scanBroadcastName == null || scanBroadcastName.isEmpty()) {
            Config.scanBroadcastName = SPUtils.getInstance().getString("SCAN_BROADCAST_NAME");
        }
        return scanBroadcastName;
    }

    /**
     * Persists first and then updates the cache, so the next getScanBroadcastName returns this
     * value without reading preferences.
     */
    public static void setScanBroadcastName(String scanBroadcastName) {
        SPUtils.getInstance().put("SCAN_BROADCAST_NAME", scanBroadcastName);
        Config.scanBroadcastName = scanBroadcastName;
    }

    public static String getScanBroadcaseKey() {
        if (scanBroadcaseKey == null || scanBroadcaseKey.isEmpty()) {
            Config.scanBroadcaseKey = SPUtils.getInstance().getString("SCAN_BROADCAST_KEY");
        }
        return scanBroadcaseKey;
    }

    public static void setScanBroadcaseKey(String scanBroadcaseKey) {
        SPUtils.getInstance().put("SCAN_BROADCAST_KEY", scanBroadcaseKey);
        Config.scanBroadcaseKey = scanBroadcaseKey;
    }

    /**
     * Falls back to the TOKEN preference while the cached token is null or still the initial empty
     * string; the value read is then kept for later calls.
     */
    public static String getToken() {
        if (token == null || token == "") {
            token = PreferenceUtil.getString("TOKEN");
        }
        return token;
    }

    public static void setToken(String token) {
        Config.token = token;
        PreferenceUtil.saveString("TOKEN", token);
    }

    /**
     * In offline mode, a non-empty stored COMPANY_NAME overrides the in-memory value. Online, only
     * the value last set in this process is returned, and it is null if none was set.
     */
    public static String getCompanyCode() {
        if (isOffLineWork() && SPUtils.getInstance().getString("COMPANY_NAME").length() > 0) {
            companyCode = SPUtils.getInstance().getString("COMPANY_NAME");
        }
        return companyCode;
    }

    /**
     * The code is stored under the COMPANY_NAME key, the same key getCompanyCode reads back. It is
     * written only when offline mode is already on; the in-memory value is always updated.
     */
    public static void setCompanyCode(String companyCode) {
        if (isOffLineWork()) {//如果为离线模式
            SPUtils.getInstance().put("COMPANY_NAME", companyCode);
        }
        Config.companyCode = companyCode;
    }

    public static int getCompanyID() {
        return companyID;
    }

    public static String getCompanyName() {
        return companyName;
    }

    /**
     * These MQTT values are never persisted, so anything set through their setters is lost when
     * the process restarts.
     */
    public static String getMqttClientId() {
        return mqttClientId;
    }

    public static String getMqttPassWord() {
        return mqttPassWord;
    }

    public static String getMqttServer() {
        return mqttServer;
    }

    public static int getMqttServerPort() {
        return mqttServerPort;
    }

    public static String getMqttUserName() {
        return mqttUserName;
    }

    public static String getuName() {
        return uName;
    }

    public static String getuPassWord() {
        return uPassWord;
    }

    public static boolean isMqttSsl() {
        return mqttSsl;
    }

    public static boolean isOffLineWork() {
        return offLineWork;
    }

    public static void setCompanyID(int companyID) {
        Config.companyID = companyID;
    }

    public static void setCompanyName(String companyName) {
        Config.companyName = companyName;
    }

    public static void setMqttClientId(String mqttClientId) {
        Config.mqttClientId = mqttClientId;
    }

    public static void setMqttPassWord(String mqttPassWord) {
        Config.mqttPassWord = mqttPassWord;
    }

    public static void setMqttServer(String mqttServer) {
        Config.mqttServer = mqttServer;
    }

    public static void setMqttServerPort(int mqttServerPort) {
        Config.mqttServerPort = mqttServerPort;
    }

    public static void setMqttSsl(boolean mqttSsl) {
        Config.mqttSsl = mqttSsl;
    }

    public static void setMqttUserName(String mqttUserName) {
        Config.mqttUserName = mqttUserName;
    }

    /**
     * Changes how later getCompanyCode and setCompanyCode calls treat preferences; it does not
     * move an already-set code into storage.
     */
    public static void setOffLineWork(boolean offLineWork) {
        Config.offLineWork = offLineWork;
    }

    public static void setuName(String uName) {
        Config.uName = uName;
    }

    public static void setuPassWord(String uPassWord) {
        Config.uPassWord = uPassWord;
    }
}
