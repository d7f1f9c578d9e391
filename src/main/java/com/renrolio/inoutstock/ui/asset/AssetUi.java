/*
 * Builds the asset screens from code and runs their background work. Tasks runs work on one worker
 * thread and posts each result to the main thread only while the AssetData session is still
 * current and the Tasks is open. A process-wide scan gate stops scans from overlapping. scan looks
 * up a code, then opens the single match or shows a picker, and it releases the gate on every
 * outcome branch. error turns a failure into a toast; when the app is not online, it picks a
 * localized message by matching the failure text. recover loads a pending operation and offers
 * retry, document, discard or withdraw, and it reopens itself after any of those fails.
 */
package com.renrolio.inoutstock.ui.asset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.sync.LocalUsageMode;
import com.renrolio.inoutstock.ui.cloudasset.CloudAssetActivity;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class AssetUi {
    /**
     * One gate is shared by every caller of beginScan and endScan in the process. It is given the
     * elapsed-realtime clock, which keeps counting through device sleep and does not move when the
     * wall clock is changed.
     */
    private static final AssetScanGate scans = new AssetScanGate(SystemClock::elapsedRealtime);

/**
 * Like a Callable, this work may throw checked exceptions; Tasks.run catches any Exception it
 * throws and routes it to the failure callback.
 */
interface Work<T> {
    T run() throws Exception;
}

/**
 * Each instance owns one worker thread and a main-thread handler. close() must be called when the
 * owner goes away, otherwise the single-thread executor keeps its thread alive and queued results
 * can still be posted.
 */
static final class Tasks implements AutoCloseable {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The session is captured once, at construction. Every result is checked against it, so once
     * this session stops being current, every later run ends in invalid rather than success or
     * failure.
     */
    private final AssetData.Session session;
    /**
     * The flag is volatile so the value set by close() is seen by any thread that calls run or
     * current.
     */
    private volatile boolean closed;

    Tasks(Context context) {
        session = AssetData.session(context);
    }

    /**
     * This is true only until close() and only while the captured session stays current.
     */
    boolean current() {
        return !closed && session.isCurrent();
    }

    /** Runs work off the main thread; results are delivered only while the session is still current. */
    <T> void run(Work<T> work, Consumer<T> success, Consumer<Exception> failure, Runnable invalid) {
        // After close() the executor is shut down and execute would throw
        // RejectedExecutionException, so the work and all its callbacks are dropped silently
        // instead.
        if (closed) return;
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                // The checks before and after the work turn a session change into an error. On the
                // main thread, the current() test then routes that case to invalid instead of
                // failure.
                session.requireCurrent();
                value = work.run();
                session.requireCurrent();
            } catch (Exception e) {
                error = e;
            }
            // These effectively final copies are needed because the posted lambda cannot capture
            // the reassigned locals.
            T finished = value;
            Exception finishedError = error;
            // All callbacks run on the main thread. close() removes queued posts, and the closed
            // check covers a post that was queued just before close ran.
            main.post(() -> {
                if (closed) return;
                // Losing the session takes priority over both outcomes, so neither success nor
                // failure is called after it.
                if (!current()) {
                    invalid.run();
                    return;
                }
                if (finishedError != null) failure.accept(finishedError);
                else {
                    // An exception thrown by the success callback is passed to failure, so a UI
                    // error after successful work is reported the same way as a work error. An
                    // exception thrown by failure itself is not caught here.
                    try { success.accept(finished); } catch (RuntimeException e) {
                        failure.accept(e);
                    }
                }
            });
        });
    }

    @Override
    public void close() {
        closed = true;
        // shutdownNow interrupts any work that is running. Removing callbacks with a null token
        // drops every result already queued on this handler.
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
    private AssetUi() {
    }

    /** Returns false and shows a notice while another scan is still running. */
    static boolean beginScan(Context context) {
        // Each true result must be matched by one endScan; scan does this on each of its outcome
        // branches. A false result leaves the gate as it is.
        if (scans.enter(context)) return true;
        Toast.makeText(context, R.string.ac_loading, Toast.LENGTH_SHORT).show();
        return false;
    }

    static void endScan(Context context) {
        scans.leave(context);
    }

    /**
     * Converts dp to pixels with rounding. For example, 16 dp at density 2.625 gives 42 px, and 1
     * dp at density 1.5 rounds 1.5 up to 2 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Makes a vertical column with 16 dp padding on the sides and bottom and 8 dp at the top.
     */
    static LinearLayout column(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int edge = dp(context, 16);
        int top = dp(context, 8);
        root.setPadding(edge, top, edge, edge);
        return root;
    }

    /**
     * Builds an outer vertical layout holding the toolbar and a scroll view, sets it as the
     * content view, and returns the inner column for the caller to fill. footer depends on this
     * exact nesting of content inside the scroll view inside the outer layout.
     */
    static LinearLayout screen(AppCompatActivity activity, int title) {
        LinearLayout outer = new LinearLayout(activity);
        outer.setOrientation(LinearLayout.VERTICAL);
        // The outer layout takes focus first so that no text field receives focus when the screen
        // opens.
        outer.setFocusableInTouchMode(true);
        outer.requestFocus();
        // The keyboard stays hidden on entry. Adjust-resize shrinks the layout when the keyboard
        // opens, so a footer added below the scroll view stays visible.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        outer.setBackgroundResource(R.drawable.wms_bg_app);
        MaterialToolbar toolbar = new MaterialToolbar(activity);
        toolbar.setTitle(title);
        toolbar.setBackgroundResource(R.drawable.wms_bg_toolbar);
        toolbar.setTitleTextColor(0xffffffff);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationIconTint(0xffffffff);
        // The value -1 is MATCH_PARENT, and the toolbar gets the standard height of 56 dp.
        outer.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(activity, 56)));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout content = column(activity);
        scroll.addView(content);
        // A height of 0 with weight 1 lets the scroll view take all remaining space, so a footer
        // added later sits fixed below it.
        outer.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.setContentView(outer);
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationContentDescription(R.string.asset_back);
        // The back arrow forwards to the back-press dispatcher, so it behaves like system back,
        // including any registered callbacks.
        toolbar.setNavigationOnClickListener(view -> activity.getOnBackPressedDispatcher().onBackPressed());
        return content;
    }

    /**
     * Appends a full-width, wrap-content text: bold text is 16 sp, plain text is 14 sp, with 8 dp
     * of vertical padding.
     */
    static TextView text(LinearLayout parent, String value, boolean bold) {
        TextView view = new TextView(parent.getContext());
        view.setText(value);
        view.setTextSize(bold ? 16 : 14);
        view.setTextColor(0xff263238);
        view.setPadding(0, dp(view.getContext(), 8), 0, dp(view.getContext(), 8));
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Appends a full-width button with at least 48 dp of height, 8 dp above it, and a
     * case-preserving label. The click runs action on the main thread.
     */
    static MaterialButton button(LinearLayout parent, int label, Runnable action) {
        MaterialButton button = new MaterialButton(parent.getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(parent.getContext(), 48));
        button.setCornerRadius(dp(parent.getContext(), 8));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(parent.getContext(), 8);
        parent.addView(button, layout);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * This only works for a column returned by screen: the column's parent is the ScrollView,
     * whose parent is the outer layout. The footer is added after the scroll view, so it stays
     * pinned beneath the scrolling area; for any other view the casts or parent lookups fail.
     */
    static MaterialButton footer(LinearLayout content, int label, Runnable action) {
        ViewGroup parent = (ViewGroup) content.getParent().getParent();
        LinearLayout footer = column(content.getContext());
        footer.setBackgroundColor(0xffffffff);
        // The column's default 8 dp top padding is replaced with 0, so the button's own 8 dp top
        // margin sets the gap.
        footer.setPadding(dp(content.getContext(), 16), 0,
                dp(content.getContext(), 16), dp(content.getContext(), 8));
        parent.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        return button(footer, label, action);
    }

    /**
     * Appends a clickable navigation row with a trailing chevron, followed by a 1 dp divider, and
     * returns the row's text view.
     */
    static TextView row(LinearLayout parent, int label, Runnable action) {
        TextView view = text(parent, parent.getContext().getString(label), false);
        view.setMinHeight(dp(parent.getContext(), 52));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(parent.getContext(), 12), dp(parent.getContext(), 8),
                dp(parent.getContext(), 12), dp(parent.getContext(), 8));
        Drawable arrow = ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_chevron_right);
        if (arrow != null) {
            // mutate gives this row its own drawable state, so the tint does not change other
            // users of the same resource.
            arrow = arrow.mutate();
            arrow.setTint(0xff78828c);
            arrow.setBounds(0, 0, dp(parent.getContext(), 22), dp(parent.getContext(), 22));
            view.setCompoundDrawablesRelative(null, null, arrow, null);
        }
        view.setBackgroundColor(0xffffffff);
        TypedValue ripple = new TypedValue();
        // Resolving with resolveRefs true yields the theme's ripple drawable id. Setting it as the
        // foreground keeps the white background while still showing touch feedback.
        parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        view.setForeground(ContextCompat.getDrawable(parent.getContext(), ripple.resourceId));
        view.setOnClickListener(clicked -> action.run());
        View divider = new View(parent.getContext());
        divider.setBackgroundColor(0xffe7ebef);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(parent.getContext(), 1)));
        return view;
    }

    /**
     * Appends an outlined input and returns the edit text rather than the layout. The hint is set
     * on the TextInputLayout so it can float above the entered text.
     */
    static TextInputEditText field(LinearLayout parent, int hint, String initial) {
        TextInputLayout layout = new TextInputLayout(parent.getContext());
        layout.setHint(hint);
        layout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        layout.setBoxBackgroundColor(0xffffffff);
        layout.setBoxStrokeColor(0xff1976d2);
        layout.setBoxStrokeWidth(dp(parent.getContext(), 1));
        layout.setBoxStrokeWidthFocused(dp(parent.getContext(), 2));
        TextInputEditText edit = new TextInputEditText(parent.getContext());
        // The edit's own background is removed so that only the layout's outline box is drawn.
        edit.setBackground(null);
        edit.setTextSize(14);
        edit.setPadding(dp(parent.getContext(), 12), dp(parent.getContext(), 14),
                dp(parent.getContext(), 12), dp(parent.getContext(), 14));
        edit.setText(initial);
        edit.setSingleLine(true);
        edit.setMinHeight(dp(parent.getContext(), 48));
        layout.setBoxCornerRadii(
                dp(parent.getContext(), 4),
                dp(parent.getContext(), 4),
                dp(parent.getContext(), 4),
                dp(parent.getContext(), 4));
        layout.addView(edit, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(parent.getContext(), 12);
        parent.addView(layout, params);
        return edit;
    }

    /**
     * Adds a bold heading whose 20 dp top padding replaces the 8 dp that text sets, which
     * separates groups.
     */
    static void section(LinearLayout parent, int label) {
        TextView view = text(parent, parent.getContext().getString(label), true);
        view.setPadding(0, dp(parent.getContext(), 20), 0, dp(parent.getContext(), 8));
    }

    static void divider(LinearLayout parent) {
        View divider = new View(parent.getContext());
        divider.setBackgroundColor(0xffe7ebef);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(parent.getContext(), 1)));
    }

    /**
     * With no status, this overload shows a chevron only when action is non-null.
     */
    static TextView listRow(LinearLayout parent, String title, String subtitle,
                            Runnable action) {
        return listRow(parent, title, subtitle, "", false, action);
    }

    /**
     * Builds a white, padded row: a title line with either a status pill or a chevron, then an
     * optional subtitle, then an inset divider. It returns the title view, and listContainer maps
     * that view back to the row.
     */
    static TextView listRow(LinearLayout parent, String title, String subtitle,
                            String status, boolean pending, Runnable action) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12));
        row.setMinimumHeight(dp(context, 56));
        row.setBackgroundColor(0xffffffff);
        TypedValue selectable = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectable, true);
        row.setForeground(ContextCompat.getDrawable(context, selectable.resourceId));
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.TOP);
        row.addView(top, new LinearLayout.LayoutParams(-1, -2));
        TextView name = new TextView(context);
        name.setText(title);
        name.setTextSize(15);
        name.setTextColor(0xff263238);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        // A status takes the place of the chevron. pending selects the green pill, otherwise the
        // pill is blue, and its width is capped at 112 dp.
        if (status != null && !status.isEmpty()) {
            TextView state = new TextView(context);
            state.setText(status);
            state.setTextSize(12);
            state.setGravity(Gravity.CENTER);
            state.setMaxWidth(dp(context, 112));
            state.setTextColor(pending ? 0xff2e7d32 : 0xff1565c0);
            state.setPadding(dp(context, 8), dp(context, 3), dp(context, 8), dp(context, 3));
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(pending ? 0xffe8f5e9 : 0xffe7f1fc);
            pill.setCornerRadius(dp(context, 4));
            state.setBackground(pill);
            LinearLayout.LayoutParams statusParams =
                    new LinearLayout.LayoutParams(-2, -2);
            statusParams.setMarginStart(dp(context, 12));
            top.addView(state, statusParams);
        } else if (action != null) {
            ImageView chevron = new ImageView(context);
            chevron.setImageResource(R.drawable.ic_chevron_right);
            chevron.setColorFilter(0xff78828c);
            LinearLayout.LayoutParams chevronParams =
                    new LinearLayout.LayoutParams(dp(context, 18), dp(context, 22));
            chevronParams.setMarginStart(dp(context, 8));
            top.addView(chevron, chevronParams);
        }
        // A subtitle that is blank after trimming is left out entirely, so the row does not gain
        // its extra 6 dp gap.
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            TextView subtitleView = new TextView(context);
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(13);
            subtitleView.setTextColor(0xff697782);
            subtitleView.setPadding(0, dp(context, 6), 0, 0);
            row.addView(subtitleView, new LinearLayout.LayoutParams(-1, -2));
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        View divider = new View(context);
        divider.setBackgroundColor(0xffe7ebef);
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(-1, dp(context, 1));
        dividerParams.setMarginStart(dp(context, 12));
        dividerParams.setMarginEnd(dp(context, 12));
        parent.addView(divider, dividerParams);
        // Rows without an action get no click listener and are not focusable, though they still
        // carry the ripple foreground.
        if (action != null) {
            row.setOnClickListener(view -> action.run());
            row.setFocusable(true);
        }
        return name;
    }

    /** Returns the row container of a title view created by listRow. */
    static View listContainer(TextView row) {
        // The title's parent is the top line and that line's parent is the row, so this only holds
        // for views returned by listRow.
        return (View) row.getParent().getParent();
    }

    static void info(LinearLayout parent, int label, String value) {
        info(parent, parent.getContext().getString(label), value);
    }

    /**
     * Adds a label in a fixed 100 dp column and a value that fills the rest, aligned to the end. A
     * null or blank value shows "-", and a divider follows.
     */
    static void info(LinearLayout parent, String label, String value) {
        Context context = parent.getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, dp(context, 12), 0, dp(context, 12));
        TextView key = new TextView(context);
        key.setText(label);
        key.setTextSize(14);
        key.setTextColor(0xff697782);
        row.addView(key, new LinearLayout.LayoutParams(dp(context, 100), -2));
        TextView amount = new TextView(context);
        amount.setText(value == null || value.trim().isEmpty() ? "-" : value);
        amount.setTextSize(14);
        amount.setTextColor(0xff263238);
        // The value can be selected so the user can copy it.
        amount.setTextIsSelectable(true);
        amount.setGravity(Gravity.END);
        row.addView(amount, new LinearLayout.LayoutParams(0, -2, 1));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        divider(parent);
    }

    /**
     * Removes the side padding so list rows span the full width, keeps 8 dp at the top, and
     * returns the same column.
     */
    static LinearLayout listBody(LinearLayout content) {
        content.setPadding(0, dp(content.getContext(), 8), 0, 0);
        return content;
    }
    /**
     * Returns the trimmed text, or an empty string when the view or its text is null.
     */
    static String value(EditText edit) {
        return edit == null || edit.getText() == null ? "" : edit.getText().toString().trim();
    }

    /**
     * Finishes the activity unless the app is online or in local asset mode. A false result means
     * the caller should stop building the screen.
     */
    static boolean guard(AppCompatActivity activity) {
        if (AssetData.online(activity) || LocalUsageMode.isAsset(activity)) return true;
        activity.finish();
        return false;
    }

    /**
     * Always logs the throwable. When online, it shows the message as given, or a generic failure
     * text if the message is null.
     */
    static void error(Context context, Throwable throwable) {
        Log.w("Assets", "Asset operation failed", throwable);
        if (AssetData.online(context)) {
            Toast.makeText(context, throwable.getMessage() == null ? context.getString(R.string.ac_failed)
                    : throwable.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // A null message becomes the string "null", which matches none of the checks below and
        // falls through to the last branch.
        String message = String.valueOf(throwable.getMessage());
        // A message such as "Required custom field: Serial" shows the custom-field notice with
        // "Serial" filled in.
        if (message.startsWith("Required custom field: ")) {
            Toast.makeText(context, context.getString(R.string.asset_custom_required,
                    message.substring("Required custom field: ".length())), Toast.LENGTH_LONG).show();
        } else if (message.equals("No assets for check")) {
            Toast.makeText(context, R.string.asset_no_check_data, Toast.LENGTH_LONG).show();
        } else if (message.contains("referenced by asset")) {
            Toast.makeText(context, R.string.asset_party_referenced, Toast.LENGTH_LONG).show();
        } else {
            // The first match wins. For example, "Warehouse state invalid" selects the stock
            // error, not the status error. A DateTimeParseException selects the date error
            // whatever its text says, and anything unmatched is shown as the required-field error.
            int label = message.contains("stock") || message.contains("Warehouse")
                    || message.contains("warehouse") ? R.string.asset_stock_error
                    : message.contains("state") || message.contains("status")
                    || message.contains("completed") ? R.string.asset_status_error
                    : message.contains("exists") || message.contains("collision")
                    ? R.string.asset_duplicate_error
                    : message.contains("Date")
                    || throwable instanceof DateTimeParseException
                    ? R.string.asset_invalid_date : R.string.asset_required_error;
            Toast.makeText(context, context.getString(R.string.asset_error,
                    context.getString(label)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a status code to its label: null becomes "-", "disposed" and "retired" share one label,
     * and unknown codes show the status-error text.
     */
    static String status(Context context, String status) {
        if (status == null) return "-";
        return switch (status) {
            case "in_stock" -> context.getString(R.string.asset_stocked);
            case "in_use" -> context.getString(R.string.asset_in_use);
            case "ready" -> context.getString(R.string.ac_ready);
            case "reviewing" -> context.getString(R.string.ac_reviewing);
            case "checking" -> context.getString(R.string.ac_checking);
            case "in_repair" -> context.getString(R.string.ac_in_repair);
            case "pending_approval" -> context.getString(R.string.ac_pending_approval);
            case "completed" -> context.getString(R.string.ac_completed);
            case "posted" -> context.getString(R.string.ac_posted);
            case "rejected" -> context.getString(R.string.ac_rejected);
            case "cancelled" -> context.getString(R.string.ac_cancelled);
            case "lost" -> context.getString(R.string.ac_lost);
            case "disposed", "retired" -> context.getString(R.string.ac_retired);
            case "draft" -> context.getString(R.string.ac_draft);
            case "withdrawn" -> context.getString(R.string.ac_withdrawn);
            case "reversed" -> context.getString(R.string.ac_reversed);
            default -> context.getString(R.string.asset_status_error);
        };
    }

    static void selection(TextView text) {
        Context context = text.getContext();
        text.setTextSize(15);
        text.setMinHeight(dp(context, 48));
        if (text.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) text.getLayoutParams();
            params.topMargin = dp(context, 12);
            text.setLayoutParams(params);
        }
        text.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        text.setBackgroundResource(R.drawable.wms_bg_input);
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_wms_search);
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(0xff1976d2);
            icon.setBounds(0, 0, dp(context, 22), dp(context, 22));
            text.setCompoundDrawablesRelative(null, null, icon, null);
        }
    }

    /**
     * The action must not be null, because a switch on a null string throws NullPointerException.
     * An empty action counts as register, and unknown actions fall back to the records label.
     */
    static int actionLabel(String action) {
        return switch (action) {
            case "", "register" -> R.string.asset_register;
            case "issue" -> R.string.asset_issue;
            case "receipt" -> R.string.asset_receipt;
            case "return" -> R.string.asset_return;
            case "transfer" -> R.string.asset_transfer;
            case "category" -> R.string.asset_change_category;
            case "repair_open", "repair" -> R.string.ac_repair_open;
            case "repair_close", "repair_complete" -> R.string.ac_repair_close;
            case "lost" -> R.string.ac_lost;
            case "extend" -> R.string.ac_extend;
            case "retire", "dispose" -> R.string.ac_retire;
            case "borrow" -> R.string.ac_borrow;
            case "loan_return" -> R.string.ac_loan_return;
            case "withdraw" -> R.string.ac_withdraw;
            case "approve" -> R.string.ac_approve;
            case "reject" -> R.string.ac_reject;
            case "cancel" -> R.string.ac_cancel_document;
            case "reverse" -> R.string.ac_reverse;
            case "reversal" -> R.string.ac_reversal;
            case "opening" -> R.string.ac_opening_event;
            case "execute" -> R.string.ac_execute;
            case "edit" -> R.string.ac_edit_draft;
            case "submit" -> R.string.ac_submit;
            default -> R.string.asset_records;
        };
    }

    /**
     * Starts the detail screen, passing the asset id in the "id" extra.
     */
    static void open(Context context, long assetId) {
        context.startActivity(new Intent(context, AssetDetailActivity.class)
                .putExtra("id", assetId));
    }

    /**
     * By default, the chosen card opens its detail screen.
     */
    static void scan(Context context, String code) {
        scan(context, code, card -> open(context, card.id));
    }

    /**
     * A null or blank code returns before the gate is touched. Otherwise the lookup runs on a
     * fresh thread rather than a Tasks instance, so closing a screen does not cancel it; only the
     * session and availability checks stop its result.
     */
    static void scan(Context context, String code, Consumer<AssetCard> action) {
        if (code == null || code.trim().isEmpty() || !beginScan(context)) return;
        AssetData.Session session = AssetData.session(context);
        new Thread(() -> {
            try {
                session.requireCurrent();
                List<AssetCard> matches = AssetData.scan(context, code.trim());
                session.requireCurrent();
                new Handler(Looper.getMainLooper()).post(() -> {
                // If the session changed or the activity is closing, destroyed or unfocused, the
                // result is dropped and the gate is released.
                if (!session.isCurrent() || !available(context)) {
                    endScan(context);
                    return;
                }
                if (matches.isEmpty()) {
                    endScan(context);
                    Toast.makeText(context, R.string.asset_not_found,
                            Toast.LENGTH_LONG).show();
                } else if (matches.size() == 1) {
                    // The finally block releases the gate even if action throws.
                    try { action.accept(matches.get(0)); }
                    finally { endScan(context); }
                } else {
                    // Each choice reads as the asset number, two spaces, then the name, in the
                    // order of the matches.
                    String[] labels = new String[matches.size()];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = matches.get(i).assetNo + "  " + matches.get(i).name;
                    }
                    // For the picker, the gate is released by the dismiss listener, which fires
                    // after a pick, on cancel, or when the dialog is dismissed from outside.
                    new MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.asset_select)
                            .setItems(labels, (dialog, which) -> {
                                // A pick made after the session changed is ignored; dismissal
                                // still releases the gate.
                                if (session.isCurrent()) action.accept(matches.get(which));
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setOnDismissListener(dialog -> endScan(context))
                            .show();
                }
                });
            } catch (Exception e) {
                // On failure the gate is released before the availability check, so a scan that
                // goes stale still frees it.
                new Handler(Looper.getMainLooper()).post(() -> {
                    endScan(context);
                    if (!session.isCurrent() || !available(context)) return;
                    error(context, e);
                });
            }
        }, "asset-scan").start();
    }

    /**
     * Any context that is not an Activity counts as available. An activity must be not finishing,
     * not destroyed and have window focus, because && binds tighter than ||.
     */
    private static boolean available(Context context) {
        return !(context instanceof Activity activity) || !activity.isFinishing()
                && !activity.isDestroyed() && activity.hasWindowFocus();
    }

    /**
     * A documentId of 0 means nothing was recorded as a document, so only the saved notice is
     * shown. Otherwise the result is the document number, a newline, and the label for its status.
     */
    static String writeMessage(Context context, AssetData.WriteResult result) {
        if (result.documentId == 0) return context.getString(R.string.asset_saved);
        return result.documentNo + "\n" + status(context, result.status);
    }

    /**
     * Opens the cloud screen in document mode on the given document id.
     */
    static void document(Context context, long id) {
        context.startActivity(new Intent(context, CloudAssetActivity.class)
                .putExtra("asset_documents", true)
                .putExtra("asset_document_id", id));
    }

    /**
     * A returned card takes priority. CLEAR_TOP returns to an existing detail screen in the task
     * instead of stacking another. Otherwise a positive document id opens that document, and if
     * there is neither, nothing opens.
     */
    static void openResult(Context context, AssetData.WriteResult result) {
        if (result.card != null) {
            context.startActivity(new Intent(context, AssetDetailActivity.class)
                    .putExtra("id", result.card.id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (result.documentId > 0) {
            document(context, result.documentId);
        }
    }

    /** Offers retry, document, discard or withdraw for a pending operation. */
    static void recover(AppCompatActivity activity, Tasks tasks) {
        // With no pending operation, the activity is recreated so it rebuilds its normal screen.
        tasks.run(() -> AssetData.pending(activity), pending -> {
            if (pending == null) {
                activity.recreate();
                return;
            }
            String message = activity.getString(R.string.ac_draft_recovery) + "\n"
                    + AssetOperationState.text(pending, "error");
            // The dialog cannot be cancelled by back or an outside tap, so the user must choose.
            // Cancel closes the activity.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.finish())
                    .setPositiveButton(R.string.ac_retry, (dialog, which) ->
                            tasks.run(() -> AssetData.retryPending(activity),
                                    result -> {
                                        Toast.makeText(activity,
                                                writeMessage(activity, result),
                                                Toast.LENGTH_LONG).show();
                                        openResult(activity, result);
                                        activity.finish();
                                    }, error -> {
                                        error(activity, error);
                                        recover(activity, tasks);
                                    }, activity::finish));
            // Labels and actions are always added in pairs, so the clicked index selects the
            // matching action.
            List<String> labels = new ArrayList<>();
            List<Runnable> actions = new ArrayList<>();
            // The document option appears only when a positive documentId is stored.
            if (pending.has("documentId") && pending.get("documentId").getAsLong() > 0) {
                labels.add(activity.getString(R.string.ac_document_details));
                actions.add(() -> {
                    document(activity, pending.get("documentId").getAsLong());
                    activity.finish();
                });
            }
            // Discard and withdraw are mutually exclusive here, and discard is checked first.
            // Discard asks for confirmation, and cancelling that confirmation returns to recovery.
            if (AssetOperationState.canDiscard(pending)) {
                labels.add(activity.getString(R.string.asset_pending_discard));
                actions.add(() -> new MaterialAlertDialogBuilder(activity)
                        .setMessage(R.string.asset_pending_discard_notice)
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, which) -> recover(activity, tasks))
                        .setOnCancelListener(dialog -> recover(activity, tasks))
                        .setPositiveButton(android.R.string.ok, (dialog, which) ->
                                tasks.run(() -> {
                                    // The discard call's result is not used; true just gives the
                                    // Work a value to return.
                                    AssetData.discardPending(activity);
                                    return true;
                                }, value -> activity.recreate(), error -> {
                                    error(activity, error);
                                    recover(activity, tasks);
                                }, activity::finish))
                        .show());
            } else if (AssetOperationState.canWithdraw(pending)) {
                labels.add(activity.getString(R.string.ac_withdraw));
                // After a successful withdraw, the result is shown and the activity is recreated
                // so it reloads its state.
                actions.add(() -> tasks.run(() -> AssetData.withdrawPending(activity), result -> {
                    Toast.makeText(activity, writeMessage(activity, result), Toast.LENGTH_LONG).show();
                    activity.recreate();
                }, error -> {
                    error(activity, error);
                    recover(activity, tasks);
                }, activity::finish));
            }
            // Choices are attached only when at least one applies; otherwise only retry and cancel
            // remain.
            if (!labels.isEmpty()) {
                // A message hides the item list, so the text moves into the title area.
                TextView title = new TextView(activity);
                title.setText(message);
                title.setTextSize(16);
                title.setTextColor(0xff263238);
                title.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 8));
                builder.setCustomTitle(title).setMessage(null);
                builder.setItems(labels.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run());
            }
            builder.show();
        }, e -> error(activity, e), activity::finish);
    }
}
