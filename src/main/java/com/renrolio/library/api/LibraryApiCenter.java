package com.renrolio.library.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * 接口定义：每个请求都以 JSON 请求体 POST 到 Config.BASE_URL 下的路径
 */
public interface LibraryApiCenter {

    /**
     * 设备认证
     */
    @POST("api/Wms/DeviceAuth")
    Observable<LibraryApiResult<JsonObject>> deviceAuth(@Body RequestBody body);

    /**
     * 设备登录
     */
    @POST("api/Wms/DeviceLogin")
    Observable<LibraryApiResult<JsonObject>> deviceLogin(@Body RequestBody body);

    /**
     * 获取验证码. This path and the two below follow the naming of the device paths; nothing in
     * the app calls them.
     */
    @POST("api/Wms/GetMsgAuthCode")
    Observable<LibraryApiResult<JsonObject>> getMsgAuthCode(@Body RequestBody body);

    /**
     * 登录 注册
     */
    @POST("api/Wms/LoginReg")
    Observable<LibraryApiResult<JsonObject>> loginReg(@Body RequestBody body);

    /**
     * 获取token
     */
    @POST("api/Wms/GetToken")
    Observable<LibraryApiResult<JsonObject>> getToken(@Body RequestBody body);
}
