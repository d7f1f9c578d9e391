/*
 * Maps the four tag lock actions to the int codes 0 to 3 and back again, so callers must
 * null-check lookups of unknown codes.
 */
package com.calvevia.hcpda.uhf.enums;

/**
 * 标签锁操作枚举，共 4 种动作。
 */
public enum LockActionEnum {
    /**
     * 锁住。
     */
    LOCK(0),

    /**
     * 解开。
     */
    UNLOCK(1),

    /**
     * 永久锁。
     */
    PERMANENT_LOCK(2),

    /**
     * 永久解锁。
     */
    PERMANENT_UNLOCK(3);

    /**
     * 锁定状态
     */
    int action;

    LockActionEnum(int action) {
        this.action = action;
    }

    /**
     * The cases repeat the constructor codes, so a new constant needs a new case here; e.g.
     * getValue(2) gives PERMANENT_LOCK and getValue(4) gives null.
     */
    public static LockActionEnum getValue(int value) {
        switch (value) {
            case 0: return LockActionEnum.LOCK;
            case 1: return LockActionEnum.UNLOCK;
            case 2: return LockActionEnum.PERMANENT_LOCK;
            case 3: return LockActionEnum.PERMANENT_UNLOCK;
            default: return null;
        }
    }

    public int getValue() {
        return action;
    }
}
