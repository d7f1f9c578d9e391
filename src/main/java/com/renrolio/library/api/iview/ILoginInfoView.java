/*
 * Declares the methods a login view receives for token retrieval, SMS auth code requests and
 * login-registration results.
 */
package com.renrolio.library.api.iview;

import com.google.gson.JsonObject;
import com.renrolio.library.api.LibraryApiResult;

public interface ILoginInfoView {
    void getToken(LibraryApiResult<JsonObject> result);

    void getMsgAuthCode(LibraryApiResult<JsonObject> result);

    void loginReg(LibraryApiResult<JsonObject> result);

}
