/*
 * Gives BaseExpiredInterceptor its hooks. A response counts as expired only when its HTTP status
 * is 401. Handling an expired one logs "Token expired" and returns null.
 */
package com.renrolio.library.api;

import com.blankj.utilcode.util.LogUtils;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 登录token过期处理
 */

public class TokenInterceptor extends BaseExpiredInterceptor {

    private JSONObject refreshTokenResult;
    private JSONObject getTokenResult;

    @Override
    public boolean isResponseExpired(Response response, String responseText) {
        return response.code() == 401;
    }

    @Override
    public Response responseExpired(Interceptor.Chain chain, String responseText) {
        LogUtils.e("Token expired");
        return null;
    }


}
