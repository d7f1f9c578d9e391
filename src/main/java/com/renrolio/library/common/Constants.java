/*
 * Collects integer status codes for loading, network quality and OSS upload, plus a mutable
 * network-status field. A nested class holds token-related error strings. Nothing here assigns
 * NETWORK_STATUS, so until other code sets it, it holds 0, which matches none of the codes.
 */
package com.renrolio.library.common;

/**
 * 功能描述：常量设置
 */
public class Constants {
    /**
     * Loading states use 0x51–0x54, but not in declaration order: failure is 0x52, success 0x53
     * and error 0x54.
     */
    public static final int LOADING = 0x51;//加载中
    public static final int LOAD_ERROR = 0x54;//加载出错
    public static final int LOAD_FAILURE = 0x52;//加载失败
    public static final int LOAD_SUCCESS = 0x53;//加载成功

    /**
     * Network quality codes run 0x61–0x64 from best to unavailable, and they do not overlap the
     * loading range.
     */
    public static final int NETWORK_AWESOME = 0x61;//网络优秀
    public static final int NETWORK_GENERAL = 0x62;//网络一般
    public static final int NETWORK_UNAVAILABLE = 0x64;//网络不可用
    public static final int NETWORK_WEAK = 0x63; //网络弱
    public static final int OSS_UPLOAD_SUCCESS = 0x70;//OSS上传图片成功
    /**
     * 网络状态。
     */
    public static int NETWORK_STATUS;

    /**
     * These strings are public and non-final, so any code can reassign them at runtime.
     */
    public static class Code {
        /**
         * ACCESS_TOKEN 已经过期。
         */
        public static String ACCESS_TOKEN_EXPIRED = "";
        /**
         * Token 过期。
         */
        public static String TOKEN_EXPIRED = "request_token_error";
        /**
         * Refresh Token 无效。
         */
        public static String TOKEN_INVALID_REFRESH_TOKEN = "invalid_token";
        /**
         * Token 错误。
         */
        public static String TOKEN_REQUEST_ERROR = "token_error";
        /**
         * Token 授权类型错误。
         */
        public static String TOKEN_UNAUTHORIZED = "unauthorized_client";
    }
}
