/*
 * Declares the methods a label settings view receives for fetching and creating label info, as
 * JsonObject-typed results.
 */
package com.renrolio.library.api.iview;

import com.google.gson.JsonObject;
import com.renrolio.library.api.LibraryApiResult;

public interface ILabelSettingView {
    void getLabelInfo(LibraryApiResult<JsonObject> result);
    void createLabelInfo(LibraryApiResult<JsonObject> result);
}
