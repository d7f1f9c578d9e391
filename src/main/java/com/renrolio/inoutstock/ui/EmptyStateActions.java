/*
 * Wraps an empty-state placeholder in a vertical container with an add button, but only when the
 * caller says the action applies and the user holds master.manage; otherwise the placeholder is
 * returned untouched. The wrapper takes over the placeholder's position, layout params, id and
 * visibility, so code that later looks up that id toggles the wrapper and the button together.
 */
package com.renrolio.inoutstock.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.sync.SyncPrefs;

/** Adds a conditional master-data entry action to a shared empty-state view. */
public final class EmptyStateActions {
    private EmptyStateActions() { }

    public static View attach(View placeholder, boolean present, Runnable add) {
        if (!present || !SyncPrefs.hasAllPermissions(placeholder.getContext(), "master.manage")) {
            return placeholder;
        }
        // When the action applies, the placeholder must already sit in a parent ViewGroup.
        ViewGroup parent = (ViewGroup) placeholder.getParent();
        int index = parent.indexOfChild(placeholder);
        ViewGroup.LayoutParams params = placeholder.getLayoutParams();
        LinearLayout wrapper = new LinearLayout(placeholder.getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER);
        wrapper.setVisibility(placeholder.getVisibility());
        // The id moves to the wrapper so two views never share it. The placeholder is then made
        // visible because the wrapper now carries its visibility.
        wrapper.setId(placeholder.getId());
        placeholder.setId(View.NO_ID);
        parent.removeViewAt(index);
        placeholder.setVisibility(View.VISIBLE);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        wrapper.addView(placeholder, new LinearLayout.LayoutParams(-1, -2));
        MaterialButton button = new MaterialButton(placeholder.getContext());
        button.setText(R.string.add);
        button.setIconResource(R.drawable.ic_wms_add);
        button.setMinHeight(Math.round(48
                * placeholder.getResources().getDisplayMetrics().density));
        button.setOnClickListener(view -> {
            // Permission is checked again on click, so rights lost after attaching block the
            // action.
            if (SyncPrefs.hasAllPermissions(view.getContext(), "master.manage")) add.run();
        });
        wrapper.addView(button, new LinearLayout.LayoutParams(-2, -2));
        parent.addView(wrapper, index, params);
        return wrapper;
    }
}
