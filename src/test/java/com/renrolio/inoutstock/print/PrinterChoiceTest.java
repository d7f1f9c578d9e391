package com.renrolio.inoutstock.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.printerlibrary.R;
import com.renrolio.printerlibrary.activity.BluetoothSelectorActivity;
import com.renrolio.printerlibrary.print.DeviceItem;
import com.renrolio.printerlibrary.print.LanchangPrinter;
import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerlibrary.print.SunmiPrinter;
import com.renrolio.printerlibrary.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Which printer PrintManager takes on a device, and a Bluetooth printer chosen in BluetoothSelectorActivity. */
@RunWith(RobolectricTestRunner.class)
public class PrinterChoiceTest {

    private static final String PRINTER_MAC = "DC:0D:30:8A:41:7E";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File out;

    @Before
    public void setUp() throws Exception {
        AppHost.grantLicence();
        AppHost.loginLocal();
        out = PrintTestSupport.printerOut(folder.newFolder("printer"));
        PrintTestSupport.freshPrinterChoice();
    }

    @After
    public void tearDown() throws Exception {
        PrintTestSupport.freshPrinterChoice();
        PrintManager.get().init();
        System.clearProperty("inoutstock.printer.out");
    }

    /**
     * SUNMI devices take the SUNMI printer, which takes raw bytes too; the check for the built-in printer's devices has lost its names
     * (empty literals, left so), so every other device, a QS 5501 too, takes the built-in (Lanchang) printer.
     */
    @Test
    public void initPicksThePrinterByDeviceBrand() throws Exception {
        ShadowBuild.setBrand("SUNMI");
        ShadowBuild.setModel("V2s");
        PrintManager.get().init();
        assertSame(SunmiPrinter.get(), printerOf(PrintManager.get()));
        PrintManager.get().printImage(blackSquare(), false, 0);
        // The SUNMI print service is not part of this build: nothing reaches the built-in printer's stand-in.
        assertTrue(PrintTestSupport.printedImages(out, "lc_print_sdk").isEmpty());
        // Raw bytes carry no bitmap, and the job ends without an error shown.
        PrintManager.get().printByte(new byte[] {0x1B, 0x40});
        AppHost.idle(0);
        assertNull(ShadowToast.getTextOfLatestToast());

        PrintTestSupport.freshPrinterChoice();
        ShadowBuild.setBrand("QS");
        ShadowBuild.setModel("QS5501");
        PrintManager.get().init();
        assertSame(LanchangPrinter.get(), printerOf(PrintManager.get()));
        assertFalse(PrintManager.get().isBlueToothPrinter);
        PrintManager.get().printImage(blackSquare(), false, 0);
        assertEquals(1, PrintTestSupport.printedImages(out, "lc_print_sdk").size());
    }

    @Test
    public void choosingAPairedPrinterHandsItToPrintManager() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(printer).setName("BTP-L42");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        PrintManager.get().init();

        BluetoothSelectorActivity selector = AppHost.start(BluetoothSelectorActivity.class);
        ListView paired = selector.findViewById(R.id.activity_bluetooth_paired_list);
        assertEquals(1, paired.getAdapter().getCount());
        TextView row = paired.getAdapter().getView(0, null, paired).findViewById(R.id.item_bluetooth_device_info);
        assertTrue(row.getText().toString().contains("BTP-L42"));

        paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
        assertTrue(AppHost.waitUntil(selector::isFinishing, 5000));
        DeviceItem bound = PreferenceUtil.retrieveObject(PrintManager.BOUND_DEVICE);
        assertEquals(PRINTER_MAC, bound.getDeviceAddr());
        assertEquals("BTP-L42", bound.getDeviceName());
        assertTrue(PrintManager.get().isLinkBTPrinter);

        // The next print goes to that printer as a TSPL label job, not to the built-in printer.
        PrintManager.get().printImage(blackSquare(), false, 0);
        String sent = new String(Files.readAllBytes(new File(out, "esc.bin").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(sent, sent.startsWith("SIZE ") && sent.contains("BITMAP 0,0,") && sent.contains("PRINT 1"));
        assertTrue(PrintTestSupport.printedImages(out, "lc_print_sdk").isEmpty());
    }

    private static Object printerOf(PrintManager manager) throws Exception {
        Field printer = PrintManager.class.getDeclaredField("mPrinter");
        printer.setAccessible(true);
        return printer.get(manager);
    }

    private static Bitmap blackSquare() {
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }
}
