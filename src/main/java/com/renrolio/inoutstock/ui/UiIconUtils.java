package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Icons for the coloured toolbars: the drawable is tinted white on a mutated copy, so other users
 * of the same resource keep their own colour.
 */
public final class UiIconUtils {

    private UiIconUtils() {
    }

    /**
     * Returns null when the resource cannot be loaded; MenuItem.setIcon accepts null.
     */
    @Nullable
    public static Drawable whiteIcon(Context context, @DrawableRes int resId) {
        Drawable source = AppCompatResources.getDrawable(context, resId);
        if (source == null) {
            return null;
        }
        Drawable icon = DrawableCompat.wrap(source.mutate());
        DrawableCompat.setTint(icon, Color.WHITE);
        return icon;
    }
}
