/*
 * Pairs each RF link mode id with a second link-mode number and looks a mode up by either one;
 * both lookups scan values() in declaration order and return null when nothing matches.
 */
package com.calvevia.hcpda.uhf.enums;

/**
 * UHF 射频链路模式，每个模式带一个 id 和对应的链路模式数值。
 */
public enum UHFRfMode {

    /**
     * Constants are not sorted by id, and value is not always id plus 100: RFMODE_103 carries 203
     * and RFMODE_345 carries 45.
     */
    RFMODE_103(103, 203),

    RFMODE_11(11, 111),

    RFMODE_120(120, 220),

    RFMODE_1(1, 101),

    RFMODE_345(345, 45),

    RFMODE_15(15, 115),

    RFMODE_12(12, 112),

    RFMODE_3(3, 103),

    RFMODE_5(5, 105),

    RFMODE_7(7, 107),

    RFMODE_13(13, 113);




    private final int id;
    /**
     * 链路模式数值。
     */
    private final int value;

    UHFRfMode(int id, int value) {
        this.id = id;
        this.value = value;
    }


    /**
     * Matches on id only; e.g. fromId(3) gives RFMODE_3, while fromValue(3) gives null.
     */
    public static UHFRfMode fromId(int value) {
        for (UHFRfMode mode : values()) {
            if (mode.id == value) {
                return mode;
            }
        }
        return null; // 没有匹配到
    }

    /**
     * Matches on value, so fromValue(103) gives RFMODE_3, not RFMODE_103.
     */
    public static UHFRfMode fromValue(int value) {
        for (UHFRfMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null; // 没有匹配到
    }


    public int getValue() {
        return value;
    }

    public int getId() {
        return id;
    }
}
