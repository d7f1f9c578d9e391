/*
 * Mutable holder filled by AppUpdateClient.parseFields; fields missing from the response become
 * "", 0 or false. hasUpdate is set afterwards by check. AppUpdateManager and AppUpdateDownloader
 * read it.
 */
package com.renrolio.inoutstock.update;

/** Update metadata returned by the check-update endpoint. */
public class AppUpdateInfo {
    public int id;
    public String name;
    public String packageName;
    public String appKey;
    public String versionName;
    /**
     * int here, compared in AppUpdateClient.check against the long versionCode of AppUpdateConfig.
     */
    public int versionCode;
    public String changeLog;
    public boolean mandatory;
    public String releaseDate;
    public long fileSize;
    public String fileMd5;
    public String fileSha256;
    public int minSupportedAndroid;
    public String channel;
    public String publishStatus;
    public String downloadUrl;
    public String storeUrl;
    public String installGuide;
    public String notice;
    public boolean hasUpdate;
}
