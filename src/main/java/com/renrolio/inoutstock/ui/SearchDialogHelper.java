package com.renrolio.inoutstock.ui;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renrolio.inoutstock.R;

import java.lang.ref.WeakReference;

/**
 * Keyword dialog behind the toolbar search items. Only one is open at a time: showing a new one
 * closes the previous one, and dismiss(context) closes the one opened for that screen.
 */
public final class SearchDialogHelper {

    public interface Callback {
        /** The trimmed keyword; "" clears the search. */
        void onSearch(String keyword);
    }

    private static WeakReference<AlertDialog> currentDialog;
    private static WeakReference<Context> currentOwner;

    private SearchDialogHelper() {
    }

    public static void show(Context context, String title, String hint, String initial, Callback callback) {
        if (context == null) {
            return;
        }
        dismissCurrent();

        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(hint);
        String text = initial == null ? "" : initial;
        input.setText(text);
        input.setSelection(text.length());

        FrameLayout container = new FrameLayout(context);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(container)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.search, (d, which) -> deliver(input, callback))
                .create();
        // The keyboard's search key and a hardware Enter key search as the button does.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN)) {
                dialog.dismiss();
                deliver(input, callback);
                return true;
            }
            return false;
        });
        dialog.setOnDismissListener(d -> {
            if (currentDialog != null && currentDialog.get() == dialog) {
                currentDialog = null;
                currentOwner = null;
            }
        });
        currentDialog = new WeakReference<>(dialog);
        currentOwner = new WeakReference<>(context);
        dialog.show();
    }

    /**
     * Closes the open dialog if it was shown for this context; a dialog of another screen stays.
     */
    public static void dismiss(Context context) {
        Context owner = currentOwner == null ? null : currentOwner.get();
        if (context == null || owner != context) {
            return;
        }
        dismissCurrent();
    }

    private static void dismissCurrent() {
        AlertDialog dialog = currentDialog == null ? null : currentDialog.get();
        currentDialog = null;
        currentOwner = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                // The window may already be gone with its activity.
            }
        }
    }

    private static void deliver(EditText input, Callback callback) {
        if (callback == null) {
            return;
        }
        callback.onSearch(input.getText() == null ? "" : input.getText().toString().trim());
    }
}
