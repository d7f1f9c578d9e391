package com.renrolio.inoutstock.sync.net;

/**
 * 统一返回结构。
 */
public class ApiResult<T> {
    /**
     * Payload type is chosen by the caller through T.
     */
    public int code;   // 状态码
    public String msg; // 信息
    public T data;     // 业务数据
}
