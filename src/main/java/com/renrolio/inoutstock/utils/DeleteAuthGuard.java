/*
 * Gates destructive actions behind a numeric code and remembers a correct entry for ten minutes.
 * confirm runs the action at once while the expiry time stored in private preferences lies in the
 * future; otherwise it shows a dialog. A correct entry there writes a new expiry and then runs the
 * action. clear removes the expiry, so the next confirm asks again.
 */
package com.renrolio.inoutstock.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.xuexiang.xutil.tip.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeleteAuthGuard {
    private static final String SP_NAME = "delete_auth_guard";
    private static final String KEY_EXPIRE_AT = "expire_at";
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    private static final long TTL_MS = 10 * 60 * 1000L;

    public static void confirm(Activity activity, Runnable runnable) {
        if (isAuthed(activity)) {
            runnable.run();
            return;
        }
        showPasswordDialog(activity, runnable);
    }

    public static boolean isAuthed(Activity activity) {
        long now = System.currentTimeMillis();
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        // A missing key reads as 0, which is never after the current time, so a fresh or cleared
        // state is not authorised.
        long expireAt = sp.getLong(KEY_EXPIRE_AT, 0L);
        return expireAt > now;
    }

    public static void clear(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
        sp.edit().remove(KEY_EXPIRE_AT).apply();
    }

    private static void showPasswordDialog(Activity activity, Runnable runnable) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 18);
        container.setPadding(pad, pad, pad, 0);

        TextView tip = new TextView(activity);
        tip.setText("请输入管理密码");
        tip.setPadding(0, 0, 0, (int) (activity.getResources().getDisplayMetrics().density * 10));
        container.addView(tip);

        EditText et = new EditText(activity);
        et.setGravity(Gravity.CENTER_HORIZONTAL);
        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        et.setMaxLines(1);
        container.addView(et);

        // Both buttons get null listeners here. The positive one is wired in the show listener
        // below so that a wrong entry can keep the dialog open instead of it being dismissed by
        // the builder's click handling.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("删除确认")
                .setView(container)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", null)
                .create();

        // The dialog's buttons are only available once it is shown, so the handler is attached in
        // the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String input = et.getText() == null ? "" : et.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                ToastUtils.toast("请输入密码");
                return;
            }
            // The expected code is the device's current local time as four digits, so 14:05 gives
            // "1405". An entry typed just before the minute changes therefore fails.
            String expect = currentHHmm();
            if (!expect.equals(input)) {
                ToastUtils.toast("密码不正确（应为当前时间HHmm）");
                return;
            }
            long now = System.currentTimeMillis();
            SharedPreferences sp = activity.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
            // The expiry is stored before the action runs, so an action that throws still leaves
            // the ten-minute window open.
            sp.edit().putLong(KEY_EXPIRE_AT, now + TTL_MS).apply();
            dialog.dismiss();
            runnable.run();
        }));

        dialog.show();
    }

    private static String currentHHmm() {
        SimpleDateFormat fmt = new SimpleDateFormat("HHmm", Locale.getDefault());
        return fmt.format(new Date());
    }
}
