package com.calvevia.hcpda.uhf.entity;

/**
 * 单点 VSWR / 回波损耗测量结果。
 *
 * <p>回波损耗以"dB × 10"的 int 保存（如 50 = 5.0 dB， 99 = 9.9 dB）。</p>
 */
public class VswrEntity {
    private final int frequencyKhz;
    /** 回波损耗 dB × 10。 */
    private final int returnLossTenthDb;

    public VswrEntity(int frequencyKhz, int returnLossTenthDb) {
        this.frequencyKhz = frequencyKhz;
        this.returnLossTenthDb = returnLossTenthDb;
    }

    /** 本频点的 VSWR：1.0 = 完美阻抗匹配，回波损耗不大于 0 时返回 ∞。 */
    public double getVswr() {
        // A return loss of 0 dB or less gives a reflection coefficient of at least 1, which would
        // make the denominator zero or negative, so infinity is returned.
        if (returnLossTenthDb <= 0) return Double.POSITIVE_INFINITY;
        // Example: 50 gives 5.0 dB, so refl = 10^(-0.25) ≈ 0.562 and VSWR ≈ 1.562 / 0.438 ≈ 3.57.
        final double refl = (Math.pow(10, -getReturnLossDb() / 20.0));
        return (1.0 + refl) / (1.0 - refl);
    }

    /** 返回的人类可读字符串 {@code freqKhz / rlDb / vswr}，用于 Log 调试。 */
    @Override
    public String toString() {
        // The vswr field prints Infinity when the return loss is 0 or below.
        return "VswrEntity{"
                + "freqKhz=" + frequencyKhz
                + ", rl=" + getReturnLossDb() + "dB"
                + ", vswr=" + getVswr()
                + '}';
    }

    /** 频率（kHz）。 */
    public int getFrequencyKhz() {
        return frequencyKhz;
    }

    /** 频率换算成 MHz（便于日志）。 */
    public double getFrequencyMhz() {
        return frequencyKhz / 1000.0;
    }

    /**
     * 回波损耗（dB，值越大反射越小）。
     */
    public double getReturnLossDb() {
        return returnLossTenthDb / 10.0;
    }

    /** 原始值（dB × 10）。 */
    public int getReturnLossTenthDb() {
        return returnLossTenthDb;
    }
}
