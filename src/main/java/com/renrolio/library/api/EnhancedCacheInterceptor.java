/*
 * Passes each request on unchanged. When the device reports a network connection and the response
 * has a body, it loads the entire body into the source's buffer. It then returns the response as
 * it came back.
 */
package com.renrolio.library.api;

import android.text.TextUtils;

import com.blankj.utilcode.util.NetworkUtils;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public class EnhancedCacheInterceptor implements Interceptor {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Charset responseCharset = UTF_8;
        TextUtils.isEmpty(request.header("action"));

        // 获取到Response
        Response response = chain.proceed(request);
        // Offline, the response is returned with no buffering.
        if (NetworkUtils.isConnected()) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                MediaType contentType = responseBody.contentType();
                BufferedSource source = responseBody.source();
                // 将整个响应体读入缓冲区
                source.request(Long.MAX_VALUE);
                source.buffer();
                if (contentType != null) {
                    contentType.charset(responseCharset);
                }
            }
        }
        return response;
    }
}
