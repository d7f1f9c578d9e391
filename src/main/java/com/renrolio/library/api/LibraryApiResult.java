package com.renrolio.library.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reply envelope of the licence server: {"success": true, "result": {...}}. The server may also
 * answer with capitalised keys ("Success", "Result"), which Gson reads into the same fields.
 */
public class LibraryApiResult<T> {
    @SerializedName(value = "success", alternate = {"Success"})
    private boolean success;

    @SerializedName(value = "result", alternate = {"Result"})
    private T result;

    public boolean getSuccess() {
        return success;
    }

    /**
     * Null when the reply carried no result.
     */
    public T getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "LibraryApiResult{success=" + success + ", result=" + result + "}";
    }
}
