/*
 * Reads every response as text after the rest of the chain returns it. When that text contains a
 * fixed token-validation-failure phrase, it posts a MessageEvent with code 21 on the default
 * EventBus. The response itself is returned unmodified. Subclasses supply the two hooks that
 * decide whether a response has expired and how to handle it.
 */
package com.renrolio.library.api;

import com.renrolio.library.util.MessageEvent;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseExpiredInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {

        Response response = chain.proceed(chain.request());

        //eventbus上发token验证失败的通知
        ResponseBody body = response.body();
        BufferedSource source = body.source();
        Long l = Long.MAX_VALUE;
        // Long.MAX_VALUE makes the source load the whole body into its buffer, so the check below
        // sees all of it and not just what has already arrived.
        source.request(l);
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = body.contentType();
        if (contentType != null) {
            // Uses the charset declared in the Content-Type, falling back to UTF-8 when none is
            // declared.
            charset = contentType.charset(UTF8);
        }

        // Reads from a clone so the buffered bytes stay in place for whoever consumes the body
        // later.
        String bodyStr = buffer.clone().readString(charset);
        String tokenError = "Token验证失败";
        if (bodyStr.contains(tokenError)) {
            EventBus.getDefault().post(new MessageEvent(21));
        }
        return response;
    }

    /**
     * 判断Response过期
     *
     * @param response     返回的Response
     * @param responseText 返回的responseText
     * @return true是过期的，否则不过期
     */
    public abstract boolean isResponseExpired(Response response,
                                              String responseText);

    /**
     * 处理过期的Response
     *
     * @param chain 拦截器的Chain
     * @return 最新的Response
     */
    public abstract Response responseExpired(Chain chain, String responseText);

    /**
     * 返回的是否是文本信息
     */
    private boolean isText(MediaType mediaType) {
        // For example, "text/html" counts as text through its type and "application/json" through
        // its subtype, while "image/png" and a null type do not.
        if (mediaType == null) {
            return false;
        }
        if (mediaType.type() != null
                && mediaType.type().equals("text")) {
            return true;
        }

        return mediaType.subtype() != null
                && mediaType.subtype().equals("json");
    }
}
