/*
 * Maps the four Gen2 inventory sessions S0 to S3 to the codes 0 to 3 and turns a code back into
 * its constant.
 */
package com.calvevia.hcpda.uhf.enums;

/**
 * RFID EPC Gen2 标准规定的4个独立的盘存标签进程的选项, 盘存时也称S0,S1,S2,S3
 * 每个会话(Session)有独立的标签状态并且可以使用相同的调谐方式并行操作，这使得RFID读卡器能够识别大量的标签。
 */
public enum UHFSession {
    S0(0),
    S1(1),
    S2(2),
    S3(3);


    int session;

    UHFSession(int session) {
        this.session = session;
    }

    /**
     * Cases must match the constructor codes; e.g. getValue(1) gives S1, while getValue(-1) gives
     * null.
     */
    public static UHFSession getValue(int value) {
        switch (value) {
            case 0: return UHFSession.S0;
            case 1: return UHFSession.S1;
            case 2: return UHFSession.S2;
            case 3: return UHFSession.S3;
            default: return null;
        }
    }

    public int getValue() {
        return session;
    }

}
