/*
 * Holds one event as an int code plus an optional payload object. The one-argument constructor
 * leaves the payload null, and both values can be replaced later through the setters.
 */
package com.renrolio.printerlibrary.util;

public class MessageEvent {

    private             int msgCode;
    private             Object eventObj;

    public MessageEvent(int msgCode) {
        this.msgCode = msgCode;
    }

    public MessageEvent(int msgCode, Object eventObj) {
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
