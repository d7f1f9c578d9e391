package com.renrolio.inoutstock.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.sync.net.WmsApi;
import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerlibrary.print.bluetooth.BlueToothPrinter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the print tests read and do as the host: the printer stand-ins' output, the printer choice, server data. */
final class PrintTestSupport {

    private PrintTestSupport() {
    }

    /** The printer stand-ins write into this folder from now on. */
    static File printerOut(File folder) {
        System.setProperty("inoutstock.printer.out", folder.getAbsolutePath());
        return folder;
    }

    /**
     * PrintManager is a process-wide singleton that outlives a test's App: drop the printer an earlier test chose
     * (and its Bluetooth link) so that init() picks again for this device, as at a fresh start.
     */
    static void freshPrinterChoice() throws Exception {
        PrintManager manager = PrintManager.get();
        if (manager.isBlueToothPrinter || manager.isLinkBTPrinter) {
            BlueToothPrinter.get().disconnect();
        }
        manager.disConnect();
        Field type = PrintManager.class.getDeclaredField("printType");
        type.setAccessible(true);
        type.set(manager, null);
        manager.isBlueToothPrinter = false;
        manager.isLinkBTPrinter = false;
        manager.setBltStatusListener(null);
    }

    /** PNG files a stand-in printed (sdk = file name prefix, e.g. "lc_print_sdk"), oldest first. */
    static List<File> printedImages(File folder, String sdk) {
        File[] files = folder.listFiles((dir, name) -> name.startsWith(sdk + "-") && name.endsWith(".png"));
        List<File> list = new ArrayList<>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
        list.sort((a, b) -> Integer.compare(serial(a), serial(b)));
        return list;
    }

    private static int serial(File png) {
        String name = png.getName();
        return Integer.parseInt(name.substring(name.lastIndexOf('-') + 1, name.length() - 4));
    }

    /** The text of the QR code on a printed label. */
    static String qrText(File png) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(png.getAbsolutePath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        return new QRCodeReader().decode(binary, hints).getText();
    }

    /**
     * Whether a printed image shows the text as drawn in black with the given size (and fake bold) somewhere: the
     * text is drawn alone and looked for in the image, dark pixel against dark pixel, one pixel of play each way.
     */
    static boolean showsText(File png, String text, float textSize, boolean bold) {
        Bitmap image = BitmapFactory.decodeFile(png.getAbsolutePath());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(bold);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        Bitmap patch = Bitmap.createBitmap(bounds.width() + 4, bounds.height() + 4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(patch);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, 2 - bounds.left, 2 - bounds.top, paint);

        boolean[][] img = dark(image);
        boolean[][] pat = dark(patch);
        List<int[]> patDark = darkPoints(pat);
        if (patDark.isEmpty()) return false;
        int[] anchor = patDark.get(0);
        Set<Long> tried = new HashSet<>();
        for (int[] p : darkPoints(img)) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int ox = p[0] + dx - anchor[0];
                    int oy = p[1] + dy - anchor[1];
                    if (!tried.add(((long) ox << 32) ^ (oy & 0xffffffffL))) continue;
                    if (covers(img, ox, oy, patDark) && covers(pat, -ox, -oy, windowDark(img, ox, oy, pat))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Every point (shifted by ox, oy) has a dark pixel within one pixel in the grid; 3 % may miss. */
    private static boolean covers(boolean[][] grid, int ox, int oy, List<int[]> points) {
        int allowed = points.size() * 3 / 100;
        int missed = 0;
        for (int[] p : points) {
            if (!near(grid, p[0] + ox, p[1] + oy) && ++missed > allowed) return false;
        }
        return !points.isEmpty();
    }

    private static boolean near(boolean[][] grid, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int yy = y + dy;
                int xx = x + dx;
                if (yy >= 0 && yy < grid.length && xx >= 0 && xx < grid[0].length && grid[yy][xx]) return true;
            }
        }
        return false;
    }

    /** Dark pixels of the image inside the patch's place (at ox, oy), as image coordinates. */
    private static List<int[]> windowDark(boolean[][] img, int ox, int oy, boolean[][] pat) {
        List<int[]> out = new ArrayList<>();
        for (int y = Math.max(0, oy); y < Math.min(img.length, oy + pat.length); y++) {
            for (int x = Math.max(0, ox); x < Math.min(img[0].length, ox + pat[0].length); x++) {
                if (img[y][x]) out.add(new int[]{x, y});
            }
        }
        return out;
    }

    private static boolean[][] dark(Bitmap bitmap) {
        boolean[][] grid = new boolean[bitmap.getHeight()][bitmap.getWidth()];
        int[] row = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for (int x = 0; x < row.length; x++) {
                int c = row[x];
                grid[y][x] = Color.alpha(c) > 128 && (Color.red(c) + Color.green(c) + Color.blue(c)) / 3 < 128;
            }
        }
        return grid;
    }

    private static List<int[]> darkPoints(boolean[][] grid) {
        List<int[]> out = new ArrayList<>();
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                if (grid[y][x]) out.add(new int[]{x, y});
            }
        }
        return out;
    }

    /** Data a test starts from, posted to the WMS stand-in with the app's own client and session; the reply's data. */
    static JsonObject post(String path, String json) throws Exception {
        String raw = WmsApi.get(AppHost.app()).postRaw(path, json);
        JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
        if (root.get("code").getAsInt() != 0) throw new IllegalStateException(path + ": " + raw);
        return root.get("data").isJsonObject() ? root.getAsJsonObject("data") : new JsonObject();
    }
}
