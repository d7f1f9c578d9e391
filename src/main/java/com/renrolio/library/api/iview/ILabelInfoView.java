/*
 * Declares the methods an implementing view receives for listing, deleting and renaming labels.
 * Each arrives as a JsonObject-typed LibraryApiResult.
 */
package com.renrolio.library.api.iview;

import com.google.gson.JsonObject;
import com.renrolio.library.api.LibraryApiResult;

public interface ILabelInfoView {
    void getLabelInfoList(LibraryApiResult<JsonObject> result);
    void deleteLabelInfo(LibraryApiResult<JsonObject> result);
    void updateLabelName(LibraryApiResult<JsonObject> result);
}
