/*
 * Pairs an integer event code with an optional payload object, for passing events between
 * components. The named constants supply the codes, and a receiver branches on getMsgCode and
 * casts getEventObj as that code requires. Every constant value here is distinct, so a switch on
 * the code never confuses two events.
 */
package com.renrolio.library.common;

public class MessageEventCode {
    public static final int ACTION_DEVICE_REG = 0x25;//终端设备上传扫描的设备信息
    public static final int ACTION_HOMEFRAGMENT_SHOW = 0x27;//首页显示
    public static final int ACTION_QUERY_WMS_TOTAL = 0x28;
    public static final int ACTION_RECEIVE_DEVICECONFIG = 0x24;//接收推送的终端设备配置
    public static final int ACTION_RECEIVE_PUSH_MESSAGE = 0x17;//接收推送消息
    public static final int ACTION_RECEIVE_WMSINFO = 0x26;//接收系统信息
    public static final int ACTION_STATE_CHANGED = 0x16;//状态改变
    public static final int BLUETOOTH_CONN_STATUS = 0x14;//蓝牙R-kp连接状态
    public static final int BLUETOOTH_DEVICE_FOUND = 0x13;//R-kp找到连接蓝牙
    public static final int CONNECT_MQTT = 0x21;//连接MQTT
    /**
     * The only codes below 0x10; every other constant is 0x10 or above, with the network codes at
     * 0x111 and 0x112.
     */
    public static final int LOADING_HIDE = 1;//隐藏ProgressBar
    public static final int LOADING_SHOW = 0;//显示ProgressBar
    public static final int LOGIN_IN = 0x23;//登陆成功
    public static final int LOGIN_OUT = 0x22;//登出成功
    public static final int MGS_UPDATE_CONFIG = 0x41;//更新配置
    public static final int MSG_UPDATE_TITLE = 0x40;//更新标题
    public static final int NETWORK_CONNECTED = 0x111; //网络已经打开
    public static final int NETWORK_DISCONNECTED = 0x112;//网络断开
    public static final int PUSH_STATUE = 0x18;//当前推送状态
    public static final int SCAN_RESULT = 0x11;//扫码结果
    public static final int SCAN_START = 0x10;//开始扫码
    public static final int SUBSCRIBE_TOPIC = 0x19;//订阅消息
    public static final int TOKEN_EXPIRED = 0x15;//token过期
    public static final int UNSUBSCRIBE_TOPIC = 0x20;//取消订阅
    private Object eventObj;
    private int msgCode;

    /**
     * With this constructor the payload stays null, so receivers of payload-free codes must not
     * dereference getEventObj.
     */
    public MessageEventCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public MessageEventCode(int msgCode, Object obj) {
        this.msgCode = msgCode;
        this.eventObj = obj;
    }

    public Object getEventObj() {
        return eventObj;
    }

    public int getMsgCode() {
        return msgCode;
    }

    /**
     * Both fields are mutable, so one instance can be reused for another event; a receiver that
     * keeps a reference will see the change.
     */
    public void setEventObj(Object obj) {
        eventObj = obj;
    }

    public void setMsgCode(int code) {
        msgCode = code;
    }
}
