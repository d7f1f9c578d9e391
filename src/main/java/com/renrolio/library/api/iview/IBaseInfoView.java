/*
 * Declares the methods an implementing view receives: an error message, or device login and
 * authorization results.
 */
package com.renrolio.library.api.iview;

import com.google.gson.JsonObject;
import com.renrolio.library.api.LibraryApiResult;

public interface IBaseInfoView {
    void onError(String msg);

    void deviceLogin(LibraryApiResult<JsonObject> result);

    void deviceAuth(LibraryApiResult<JsonObject> result);
}
