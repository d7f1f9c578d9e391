package com.renrolio.inoutstock.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.data.model.InventoryIO;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.IORepo;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.sync.net.WmsApi;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the shell tests share: local rows saved the way the app saves them, and reading/acting on screens. */
final class ShellHost {

    private ShellHost() {
    }

    /** A local item, saved through ItemRepo as the item screens do. */
    static Item item(String name, String code, double qty) {
        Item item = new Item();
        item.setName(name);
        item.setItemCode(code);
        item.setQrCode(code);
        item.setUnit("个");
        item.setWarehouse("主仓");
        item.setQty(qty);
        if (!ItemRepo.save(item)) throw new IllegalStateException("item not saved: " + code);
        return ItemRepo.findByCode(code);
    }

    /** A local in/out row saved through IORepo (it also moves the item's stock), as the in/out screens do. */
    static InventoryIO io(Item item, double in, double out, String orderNo, String partner) {
        InventoryIO io = new InventoryIO();
        io.setItemId(item.getId());
        io.setItemName(item.getName());
        io.setQrCode(item.getQrCode());
        io.setUnit(item.getUnit());
        io.setInQty(in);
        io.setOutQty(out);
        io.setWarehouse("主仓");
        io.setShelf("A-01");
        io.setOrderNo(orderNo);
        io.setPartnerName(partner);
        io.setOperator("admin");
        if (!IORepo.save(io)) throw new IllegalStateException("io not saved: " + orderNo);
        return io;
    }

    /** Posts to the stand-in server as the signed-in user, through the app's own transport. */
    static String post(String path, String json) throws Exception {
        String raw = WmsApi.get(AppHost.app()).postRaw(path, json);
        if (!raw.contains("\"code\":0")) throw new IllegalStateException(path + " -> " + raw);
        return raw;
    }

    /** Server master data and today's orders of the signed-in user: 电机 gets in 8 + 4, out 3; 轴承 none. */
    static void serverOrders() throws Exception {
        post("/pda/basic/warehouses/save", "{\"code\":\"WH1\",\"name\":\"一号仓\"}");
        post("/pda/basic/items/save", "{\"itemCode\":\"A-1\",\"name\":\"电机\",\"unit\":\"台\"}");
        post("/pda/basic/items/save", "{\"itemCode\":\"B-1\",\"name\":\"轴承\",\"unit\":\"个\"}");
        post("/pda/wms/inout", order("IN", "IN-S1", 8));
        post("/pda/wms/inout", order("IN", "IN-S2", 4));
        post("/pda/wms/inout", order("OUT", "OUT-S1", 3));
    }

    private static String order(String type, String no, double qty) {
        return "{\"type\":\"" + type + "\",\"orderNo\":\"" + no + "\",\"warehouseCode\":\"WH1\","
                + "\"partnerName\":\"" + (type.equals("IN") ? "甲供应商" : "丙客户") + "\","
                + "\"lines\":[{\"itemCode\":\"A-1\",\"qty\":" + qty + "}]}";
    }

    static String text(View root, int id) {
        TextView tv = root.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    /** Texts of the rows a RecyclerView shows, one string per row. */
    static List<String> rows(RecyclerView rv) {
        List<String> rows = new ArrayList<>();
        if (rv == null || rv.getAdapter() == null) return rows;
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(rv.getChildAt(i), texts);
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    /** The row view of a RecyclerView whose texts contain the given text, or null. */
    static View rowWith(RecyclerView rv, String text) {
        List<String> rows = rows(rv);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) return rv.getChildAt(i);
        }
        return null;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static <T extends View> T first(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog in front (androidx and framework dialogs alike), or null. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Types into the dialog's text field and presses its positive button. */
    static void answer(Dialog dialog, String text) throws InterruptedException {
        if (text != null) {
            EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
            input.setText(text);
        }
        View positive = dialog.findViewById(android.R.id.button1);
        positive.performClick();
        AppHost.idle(0);
    }

    /** The next activity the app asked Android to start, or null. */
    static Intent nextStarted() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    /** Starts the activity of a started intent as Android would. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return AppHost.start(cls, intent);
    }
}
