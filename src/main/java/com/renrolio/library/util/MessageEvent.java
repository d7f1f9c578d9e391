/*
 * Carries an integer code and an optional payload as a bus event; LicenseUtils posts one with code
 * 36 after device login.
 */
package com.renrolio.library.util;

/**
 * 消息事件
 */

public class MessageEvent {

    private int msgCode;

    private Object eventObj;


    public MessageEvent(int msgCode) {
        this.msgCode = msgCode;
    }

    public MessageEvent(int msgCode, Object eventObj) {
        this.msgCode = msgCode;
        this.eventObj = eventObj;
    }

    public Object getEventObj() {
        return eventObj;
    }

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
