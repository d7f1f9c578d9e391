// Shared by the printer stand-ins in stubs/ (com.esc.PrinterHelper, com.example.lc_print_sdk.PrintUtil,
// com.qs.utils.PrintUtils, com.qs.wiget.PrintUtils): there is no printer, so what a stand-in is sent is kept on disk
// for a run to look at. Folder: system property "inoutstock.printer.out", else <java.io.tmpdir>/printer-out.
// Bitmaps become <sdk>-<time>-<n>.png; raw bytes are appended to <sdk>.bin, text (UTF-8) to <sdk>.txt.
package standin;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class PrinterOutput {
    private static int count;

    private PrinterOutput() {
    }

    private static File dir() {
        String path = System.getProperty("inoutstock.printer.out");
        File dir = path != null && !path.isEmpty()
                ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "printer-out");
        dir.mkdirs();
        return dir;
    }

    /** Writes the bitmap as a PNG file at once (callers recycle it right after sending). */
    public static synchronized File image(String sdk, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File file = new File(dir(), sdk + "-" + System.currentTimeMillis() + "-" + (++count) + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    public static synchronized void bytes(String sdk, byte[] data) {
        append(new File(dir(), sdk + ".bin"), data);
    }

    public static synchronized void text(String sdk, String text) {
        if (text != null) {
            append(new File(dir(), sdk + ".txt"), text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void append(File file, byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
