/*
 * Collects int constants for app events: network and Bluetooth changes, token expiry, push data,
 * topic subscription, login and logout, configuration, receiving, queries and screen updates. Hex
 * and decimal literals are mixed. The class can also be instantiated to carry a code and a
 * payload, just like MessageEvent.
 */
package com.renrolio.printerlibrary.util;

public class MessageEventCode {

    //    <p>网络已建立通讯</p>
    public static final int NETWORK_CONNECTED  = 0x0111;
    //    <p>网络已断开通讯</p>
    public static final int NETWORK_DISCONNECTED = 0x0112;
    //    <p>蓝牙发现新设备</p>
    public static final int BLUETOOTH_DEVICE_FOUND = 0x0013;
    //    <p>蓝牙通讯状态</p>
    public static final int BLUETOOTH_CONN_STATUS = 0x0014;
    //    <p>Login 中的 accessToken 过期</p>
    public static final int TOKEN_EXPIRED = 0x0015;
    //    <p>App状态从OFFLINE变为ONLINE时触发</p>
    public static final int ACTION_STATE_CHANGED = 0x0016;
    //    <p>接收到推送的蓝牙指令</p>
    public static final int ACTION_RECEIVE_PUSH_MESSAGE = 0x0017;

    //    <p>推送服务获得数据</p>
    public static final int PUSH_STATUE = 24;
    //    <p>订阅主题</p>
    public static final int SUBSCRIBE_TOPIC = 25;
    //    <p>退出订阅主题</p>
    public static final int UNSUBSCRIBE_TOPIC = 32;
    //    <p>连接服务器处理</p>
    public static final int CONNECT_MQTT = 33;
    //    <p>登出处理</p>
    public static final int LOGIN_OUT = 34;
    //    <p>登入处理</p>
    public static final int LOGIN_IN = 35;

    //    <p>获取配置参数</p>
    public static final int ACTION_RECEIVE_DEVICECONFIG = 36;
    //    刷新界面
   public static final int ACTION_HOMEFRAGMENT_SHOW=39;
    //    收货
    public static final int ACTION_RECEIVE_WMSINFO = 38;

    //    查询单据列表
    public static final int ACTION_QUERY_WMS_TOTAL=40;
    /**
     * These two take 64 and 65. Given that the hex values above include 0x0013 to 0x0017, which
     * are 19 to 23, every code in the class is distinct, so a switch over them has no clashing
     * cases.
     */
    public static final int MSG_UPDATE_TITLE       = 64;
    public static final int MGS_UPDATE_CONFIG      = 65;

    /**
     * These instance fields mirror MessageEvent, letting an instance carry a code and payload. The
     * static constants do not depend on them.
     */
    private int    msgCode;
    private Object eventObj;

    public MessageEventCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public MessageEventCode(int msgCode, Object eventObj) {
        this.msgCode = msgCode;
        this.eventObj = eventObj;
    }

    /**
     * 获得事件参数
     *
     * @return Object
     */
    public Object getEventObj() {
        return eventObj;
    }


    /**
     * 事件编号
     *
     * @return 事件编号
     */
    public int getMsgCode() {
        return msgCode;
    }

    public void setEventObj(Object eventObj) {
        this.eventObj = eventObj;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }
}
