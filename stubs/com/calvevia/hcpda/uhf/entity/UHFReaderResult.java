// Stand-in for the UHF RFID reader SDK's com.calvevia.hcpda.uhf.entity.UHFReaderResult (vendor jar; the SDK's enums
// and VswrEntity are in src/main/java). Result of a reader call: code 0 = success, data where the call returns some.
package com.calvevia.hcpda.uhf.entity;

public class UHFReaderResult<T> {
    private final int resultCode;
    private final T data;

    public UHFReaderResult(int resultCode, T data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    /** 0 = 成功，其它值 = 失败。 */
    public int getResultCode() {
        return resultCode;
    }

    public T getData() {
        return data;
    }
}
