/*
 * Static entry point for network calls. init builds an OkHttp client with a disk cache, connection
 * retry, a 20-second connect timeout and three interceptors. It then creates the Retrofit proxy
 * for LibraryApiCenter with Gson conversion and RxJava2 call adaption. init must run before any
 * request method, because sApiCenter is null until then. Each request method puts its arguments
 * into a map, getRequestBody turns that map into a JSON body, and the matching LibraryApiCenter
 * call returns an Observable. Logged copies show token and Authorization values as ***, while the
 * real values are sent.
 */
package com.renrolio.library.api;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.JsonObject;
import com.renrolio.library.common.Config;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 底层网络请求服务
 */

public class LibraryRequestService {
    private LibraryRequestService() {
        // Throwing here keeps the class from being instantiated, even through reflection.
        throw new AssertionError();
    }

    private static final Object TAG = "NetworkRequestService";
    private static LibraryApiCenter sApiCenter;

    /**
     * 请求拦截器，用来获取请求报文信息
     */
    private static final Interceptor sLoggingInterceptor = new Interceptor() {
        // Logs the headers, URL and body of each outgoing request, then forwards the same request
        // object.
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Buffer requestBuffer = new Buffer();

            if (request.body() != null) {
                // The body is written into a separate buffer used only for the log line below.
                request.body().writeTo(requestBuffer);
            } else {
                LogUtils.e(TAG, "request.body() == null");
            }

            // 日志中隐藏token
            Headers loggedHeaders = request.headers();
            if (request.header("Authorization") != null) {
                // Masks a copy of the headers; the request still carries the real token.
                loggedHeaders = loggedHeaders.newBuilder().set("Authorization", "***").build();
            }

            LogUtils.i("header--->" + loggedHeaders.toString()
                    + "\nurl--->" + request.url() + "\n" + "param--->"
                    + (request.body() != null ? parseParams(request.body(), requestBuffer) : ""));

            Response response = chain.proceed(request);

            return response;
        }
    };

    /**
     * 初始化网络请求相关配置
     */
    public static void init() {
        // 1024 * 1024 * 100 is 104,857,600 bytes, a 100 MiB cache in the HttpCache directory under
        // the app's cache dir.
        Cache cache = new Cache(new File(Utils.getApp().getCacheDir(), "HttpCache"),
                1024 * 1024 * 100);

        // Application interceptors see requests in the order added, so logging sees the request
        // first. Responses pass back in reverse, with EnhancedCacheInterceptor first and the
        // logging interceptor last.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .cache(cache)
                .retryOnConnectionFailure(true)
                .addInterceptor(sLoggingInterceptor)
                .addInterceptor(new TokenInterceptor())
                .addInterceptor(new EnhancedCacheInterceptor())
                .connectTimeout(20, TimeUnit.SECONDS)
                .build();

        sApiCenter = new Retrofit.Builder()
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(Config.BASE_URL)
                .build()
                .create(LibraryApiCenter.class);
    }

    /**
     * Each call returns a new map holding the real bearer token. Only the logged copy shows
     * "Bearer ***"; for example, token abc is returned as "Bearer abc".
     */
    public static Map<String, String> getHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", "Bearer " + Config.getToken());
        // 日志中隐藏token
        Map<String, String> loggedHeaders = new HashMap<>(headers);
        loggedHeaders.put("Authorization", "Bearer ***");
        LogUtils.i(loggedHeaders);
        return headers;
    }

    private static String parseParams(RequestBody body, Buffer requestBuffer)
            throws UnsupportedEncodingException {
        // A body with no content type, or a multipart one, is logged as the literal text "null".
        // Any other body is read as UTF-8, masked and URL-decoded, so a '+' shows as a space.
        if (body.contentType() != null && !body.contentType().toString().contains("multipart")) {
            return URLDecoder.decode(maskToken(requestBuffer.readUtf8()), "UTF-8");
        }
        return "null";
    }

    // 日志中隐藏token
    private static String maskToken(String text) {
        try {
            // For example, {"mobile":"1","token":"x"} becomes {"mobile":"1","token":"***"}. Text
            // that is not a JSON object, or has no top-level token key, comes back exactly as
            // given.
            JSONObject object = new JSONObject(text);
            if (object.has("token")) {
                object.put("token", "***");
                return object.toString();
            }
        } catch (Exception e) {
            // not a JSON object
        }
        return text;
    }

    /**
     * 把集合变成 string
     */
    public static String getRequestData(Map<String, String> map) {
        // For example, a=1 and b=2 give "a=1&b=2", in HashMap order. An empty map makes
        // deleteCharAt(-1) throw, which is caught, so the result is "".
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(entry.getValue())
                        .append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //去掉末尾的 '&'
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer.toString();
    }


    public static Map<String, Object> objectToMap(Object data) {
        if (data == null)
            return null;
        // Only fields declared on the runtime class itself are read, not inherited ones. Null
        // input gives null, and an exception ends the loop, returning the entries collected so
        // far.
        Map<String, Object> map = new HashMap<>();
        try {
            Field[] fields = data.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                map.put(field.getName(), field.get(data));
            }
        } catch (Exception e) {
        }
        return map;
    }


    public static RequestBody getRequestBody(Map<String, Object> apiBody) {
        // 日志中隐藏token
        Map<String, Object> loggedBody = new HashMap<>(apiBody);
        if (loggedBody.containsKey("token")) {
            loggedBody.put("token", "***");
        }
        LogUtils.i(loggedBody);
        String json = new JSONObject(apiBody).toString();
        return RequestBody.create(MediaType.parse("Content-Type, application/json"),

                json);
    }

    /**
     * 设备认证
     */
    public static Observable<LibraryApiResult<JsonObject>> deviceAuth(int companyCode, String sImei, String sSn, String sAndroidId, String sModel, String sSoft, String packname) {
        HashMap<String, Object> map = new HashMap();
        // companyCode is an int here, so companycode goes out as a JSON number, while deviceLogin
        // sends it as a string.
        map.put("companycode", companyCode);
        map.put("imei", sImei);
        map.put("sn", sSn);
        map.put("androidid", sAndroidId);
        map.put("model", sModel);
        map.put("pkgname", packname);
        return sApiCenter.deviceAuth(LibraryRequestService.getRequestBody(map));
    }

    /**
     * 设备登录
     */
    public static Observable<LibraryApiResult<JsonObject>> deviceLogin(String sImei, String model, String sSn, String sAndroidId, String companyCode) {
        HashMap<String, Object> map = new HashMap();
        map.put("companycode", companyCode);
        map.put("imei", sImei);
        map.put("sn", sSn);
        map.put("androidid", sAndroidId);
        map.put("model", model);
        return sApiCenter.deviceLogin(LibraryRequestService.getRequestBody(map));
    }

    /**
     * 获取验证码
     */
    public static Observable<LibraryApiResult<JsonObject>> getMsgAuthCode(String mobile, String sign) {
        HashMap<String, Object> map = new HashMap();
        map.put("mobile", mobile);
        map.put("sign", sign);
        return sApiCenter.getMsgAuthCode(LibraryRequestService.getRequestBody(map));
    }

    /**
     * 登录 注册
     */
    public static Observable<LibraryApiResult<JsonObject>> loginReg(String mobile, String code) {
        HashMap<String, Object> map = new HashMap();
        map.put("mobile", mobile);
        map.put("msgcode", code);
        return sApiCenter.loginReg(LibraryRequestService.getRequestBody(map));
    }


    /**
     * 获取token
     */
    public static Observable<LibraryApiResult<JsonObject>> getToken(String sn) {
        HashMap<String, Object> map = new HashMap();
        // The sn argument goes out under the key mobile, next to the stored token.
        map.put("mobile", sn);
        map.put("token", Config.getToken());
        return sApiCenter.getToken(LibraryRequestService.getRequestBody(map));
    }


}
