/*
 * Declares the methods an implementing view receives for label creation, icon category and icon
 * lookups, and label deletion. Each result arrives as a JsonObject-typed LibraryApiResult.
 */
package com.renrolio.library.api.iview;

import com.google.gson.JsonObject;
import com.renrolio.library.api.LibraryApiResult;

/**
 * 功能描述：标签
 */
public interface ILabelEditView {
    void createLabelInfo(LibraryApiResult<JsonObject> result);

    void getIconsCategory(LibraryApiResult<JsonObject> result);

    void getIcons(LibraryApiResult<JsonObject> result);

    void deleteLabelInfo(LibraryApiResult<JsonObject> result);
}
