/*
 * Drives master-data screens under Robolectric the way a user would and reads back what they show.
 * The dialog helpers take the latest shown dialog after AppHost idles pending work, so each helper
 * sees the effect of the previous tap. The list helpers lay a RecyclerView out at a fixed 480 by
 * 4000 size before walking its child rows. The text helpers flatten a view tree into
 * newline-separated strings that callers search with contains. answerPicker chains these: it reads
 * the activity the host asked for, starts it, taps a row and hands the result back to the host.
 */
package com.renrolio.inoutstock.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** What the master-data tests do on the screens as a user would: dialogs, list rows, pickers, toasts. */
final class MasterScreens {

    private MasterScreens() {
    }

    /** The dialog in front (the app's dialogs are androidx AlertDialogs). */
    static AlertDialog dialog() throws InterruptedException {
        // Pending work runs first so a dialog opened by the last click is already showing; the
        // cast throws ClassCastException if the latest dialog is not an androidx AlertDialog.
        AppHost.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        assertTrue("dialog not showing", dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Waits (running the app's worker threads) for a chooser dialog and returns it. */
    static AlertDialog awaitChooser(long timeoutMs) throws InterruptedException {
        // A chooser is told apart from other dialogs by having a list view; the last toast goes
        // into the failure message because a refused action reports itself by toast instead of
        // opening a chooser.
        assertTrue("no chooser shown; last toast: " + lastToast(), AppHost.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null;
        }, timeoutMs));
        // The dialog is read again here; the wait has just shown that it is an AlertDialog with a
        // list.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Only sets the text; nothing runs until a button is clicked, so several fields can be filled
     * before one click.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * which is one of the AlertDialog BUTTON_ constants; idling afterwards lets the click's
     * handlers, toasts and follow-up dialogs run before the caller asserts.
     */
    static void click(Dialog dialog, int which) throws InterruptedException {
        ((AlertDialog) dialog).getButton(which).performClick();
        AppHost.idle(0);
    }

    /** Taps the entry of a list dialog (a chooser) that shows the text. */
    static void choose(AlertDialog dialog, String text) throws InterruptedException {
        ListView list = dialog.getListView();
        assertNotNull("not a chooser", list);
        // Items are compared in their String.valueOf form, which is what the chooser shows, e.g.
        // "华东供应商 (GYS01)" in the partner picker.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A fresh row view is built for the click, and both the position and the id are
                // passed as the index.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.idle(0);
                return;
            }
        }
        // The failure lists every offered entry, one per line, so a wrong label shows what was
        // there instead.
        throw new AssertionError("no entry " + text + " in " + entries(dialog));
    }

    /** Taps the entry of the popup menu in front (e.g. a row's "more" menu) that shows the text. */
    static void choosePopup(String text) throws InterruptedException {
        AppHost.idle(0);
        // Robolectric records popups shown in the application, so the latest one is the menu that
        // the last tap opened.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertNotNull("no popup shown", popup);
        // The popup's list can sit inside wrapper layouts, so the content view is searched for it.
        ListView list = findList(popup.getContentView());
        assertNotNull("popup without a list", list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.idle(0);
                return;
            }
        }
        throw new AssertionError("no popup entry " + text);
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The entries a chooser dialog offers, one per line. */
    static String entries(AlertDialog dialog) {
        ListView list = dialog.getListView();
        StringBuilder out = new StringBuilder();
        // A dialog without a list view yields an empty string rather than failing, because the
        // null check sits in the loop condition.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            out.append(list.getAdapter().getItem(i)).append('\n');
        }
        return out.toString();
    }

    /** Answers DeleteAuthGuard's password dialog with the local delete password (the current time as HHmm). */
    static void enterDeletePassword() throws InterruptedException {
        AlertDialog guard = dialog();
        // The password field is found by type, not by id, as the first EditText in the dialog's
        // view tree.
        EditText password = findEditText(guard.getWindow().getDecorView());
        // Formats the current local time as hours and minutes, e.g. 14:05 gives "1405".
        password.setText(new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Date()));
        click(guard, AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The same depth-first search as findList, but for the first EditText; returns null when there
     * is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The screen has opened a picker for a result: starts it as Android would, taps the row showing the text and
     * hands the picker's result back to the screen.
     */
    static void answerPicker(Activity host, Class<? extends Activity> pickerClass, String rowText) throws Exception {
        AppHost.idle(0);
        // Takes the next activity the host started for a result, which must name the expected
        // picker class.
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("no picker was opened", asked);
        assertEquals(pickerClass.getName(), asked.intent.getComponent().getClassName());
        // The picker gets the host's own intent, so the extras the screen set reach it as they
        // would on a device.
        Activity picker = AppHost.start(pickerClass, asked.intent);
        RecyclerView list = picker.findViewById(R.id.recycler);
        assertTrue("row not shown: " + rowText + "\n" + AppHost.screenText(picker),
                AppHost.waitUntil(() -> row(list, rowText) != null, 8000));
        row(list, rowText).performClick();
        AppHost.idle(0);
        // A row tap must finish the picker; its result code and data are then delivered to the
        // host through receiveResult.
        assertTrue(picker.isFinishing());
        shadowOf(host).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle(0);
    }

    /** The row of a list whose texts include the text, or null. */
    static View row(RecyclerView list, String text) {
        // Forces a layout so the adapter binds rows into child views; the loop below sees only
        // rows that exist as children.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches against the newline-joined texts of the whole row, so part of one label, or
            // text that spans labels, is enough.
            if (texts(row).contains(text)) return row;
        }
        return null;
    }

    /** All texts the rows of a list show. */
    static String rows(RecyclerView list) {
        layout(list);
        StringBuilder out = new StringBuilder();
        // Each row's texts end with a "--" line, which gives a readable dump for assertion
        // messages.
        for (int i = 0; i < list.getChildCount(); i++) out.append(texts(list.getChildAt(i))).append("--\n");
        return out.toString();
    }

    private static void layout(RecyclerView list) {
        // The 4000-pixel height lets many rows be bound at once; rows beyond it are not children
        // and cannot be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are not visible, and everything under them, are skipped, so only what a user
        // would see is collected.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Throws if the id is missing or does not belong to a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
