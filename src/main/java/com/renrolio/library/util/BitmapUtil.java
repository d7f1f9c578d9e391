package com.renrolio.library.util;

import android.graphics.Bitmap;

import com.renrolio.qs5501printersdk.BitmapDeleteNoUseSpaceUtil;

/**
 * 图片处理
 */
public class BitmapUtil {

    /**
     * Cuts the white margins around the content, so the printer does not feed blank paper. The
     * result is a grey copy of the content area. An image with no content at all is returned as
     * it is.
     */
    public static Bitmap removeBlankSpace(Bitmap bitmap) {
        try {
            return BitmapDeleteNoUseSpaceUtil.deleteNoUseWhiteSpace(bitmap);
        } catch (IllegalArgumentException e) {
            // All white: the trimmed size is zero, so there is nothing to cut.
            return bitmap;
        }
    }
}
