/*
 * Runs the asset Excel screen against a stub server. The receipt template is saved to a temporary
 * file, its header keys are parsed, and filled copies are fed back through open-document requests.
 * A preview dialog shows totals and errors: with one bad row it offers no import, while the good
 * row alone imports and then shows in the ledger. The export screen then writes a CSV that is read
 * back and checked. No picker is really shown: answer() takes the intent started for a result and
 * returns a file URI as its result.
 */
package com.renrolio.inoutstock.cloudasset;

import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.await;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.dialog;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.str;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.tap;
import static com.renrolio.inoutstock.cloudasset.CloudAssetScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.ui.asset.AssetExcelActivity;
import com.renrolio.inoutstock.ui.asset.AssetSelectActivity;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import wmsstub.WmsStubServer;

/**
 * Online: the server's receipt template is saved to a chosen file and filled in; a file with one good and one bad
 * row is previewed with its error and offers no import, so nothing is stored; the good row alone imports and is listed
 * in the ledger; the export writes the server's cards to the chosen file.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAssetExcelTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards; the template, filled
     * copies and CSV are all created there.
     */
    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    private WmsStubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void templateAllOrNothingImportAndExport() throws Exception {
        server = CloudAssetScreens.onlineAssetSession();

        AssetExcelActivity screen = AppHost.start(AssetExcelActivity.class,
                new Intent(AppHost.app(), AssetExcelActivity.class).putExtra("receipt", true));
        // The template file is created empty before the screen is asked to write into it; answer()
        // hands its URI back as the create-document result.
        File template = files.newFile("assets-template.xlsx");
        tap(screen, str(R.string.asset_excel_template));
        answer(screen, Intent.ACTION_CREATE_DOCUMENT, template);
        await(screen, str(R.string.asset_excel_template_saved));
        String[] keys;
        // Each header cell is read as text and its key taken from the last parentheses: the
        // substring starts after the last '(' and drops the final character, so a cell
        // "Name(assetNo)" gives "assetNo".
        try (Workbook book = new XSSFWorkbook(new FileInputStream(template))) {
            Row header = book.getSheetAt(0).getRow(0);
            keys = new String[header.getLastCellNum()];
            for (int i = 0; i < keys.length; i++) {
                String cell = header.getCell(i).getStringCellValue();
                keys[i] = cell.substring(cell.lastIndexOf('(') + 1, cell.length() - 1);
            }
        }
        // The key order fixes the column order, so the row arrays below must fill cells in the
        // same order.
        assertEquals("assetNo,name,category,serialNo,purchaseDate,department,person,location", String.join(",", keys));

        // The good row fills assetNo, name, serialNo and purchaseDate and leaves category,
        // department, person and location empty; the second row below has only an asset number.
        String[] good = {"ZC-3001", "激光打印机", "", "SN-3001", "2024-05-20", "", "", ""};
        importFile(screen, fill(template, "one-bad.xlsx", good,
                new String[]{"ZC-3002", "", "", "", "", "", "", ""}));
        AlertDialog preview = dialog();
        View shown = preview.getWindow().getDecorView();
        // The preview counts are awaited because they appear after the dialog opens: 2, 1, 1 here
        // for two rows, one good and one bad. "#3" marks the error, as the second data row is
        // written at sheet index 2, the third spreadsheet row.
        assertTrue(AppHost.waitUntil(() -> text(shown, str(R.string.asset_mobile_preview, 2L, 1L, 1L)) != null, 8000));
        assertNotNull(text(shown, "#3"));
        // With an error in the file no import button is offered, so the good row is not stored
        // either, as the later ledger check confirms.
        assertNull(importButton(preview));
        CloudAssetScreens.press(preview, DialogInterface.BUTTON_NEGATIVE);

        importFile(screen, fill(template, "good.xlsx", good));
        preview = dialog();
        View second = preview.getWindow().getDecorView();
        // With only the good row the counts read 1, 1, 0 and the import button is present and
        // clicked.
        assertTrue(AppHost.waitUntil(() -> text(second, str(R.string.asset_mobile_preview, 1L, 1L, 0L)) != null, 8000));
        assertTrue(importButton(preview).performClick());
        AppHost.idle(0);
        await(screen, str(R.string.asset_excel_imported, 1L));

        AssetSelectActivity ledger = AppHost.start(AssetSelectActivity.class);
        await(ledger, "激光打印机");
        await(ledger, "ZC-3001");
        // The bad row's asset number must not appear anywhere on the ledger screen.
        assertFalse(AppHost.screenText(ledger).contains("ZC-3002"));

        AssetExcelActivity export = AppHost.start(AssetExcelActivity.class,
                new Intent(AppHost.app(), AssetExcelActivity.class).putExtra("export", true));
        File csv = files.newFile("assets.csv");
        // The screen's title reads the same as its button.
        assertTrue(AppHost.waitUntil(() -> button(CloudAssetScreens.root(export), str(R.string.asset_excel_export)) != null, 8000));
        // button() searches Button views only, so the screen title with the same text is never
        // matched.
        assertTrue(button(CloudAssetScreens.root(export), str(R.string.asset_excel_export)).performClick());
        answer(export, Intent.ACTION_CREATE_DOCUMENT, csv);
        await(export, str(R.string.asset_excel_exported, 1L));
        // Each field is written in double quotes. Splitting on CRLF must give two parts, a header
        // line and the one card, because String.split drops trailing empty strings, so a final
        // line break adds no part.
        String written = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("\"ZC-3001\",\"激光打印机\",\"\",\"SN-3001\",\"2024-05-20\""));
        assertEquals(written, 2, written.split("\r\n").length);
    }

    /** The import button the preview offers, or null. */
    private static Button importButton(AlertDialog dialog) {
        return button(dialog.getWindow().getDecorView(), str(R.string.asset_excel_import));
    }

    private static Button button(View root, String label) {
        for (Button button : CloudAssetScreens.views(root, Button.class)) {
            // The text must match the label exactly; the first visible button in tree order wins,
            // else null.
            if (label.contentEquals(button.getText())) return button;
        }
        return null;
    }

    /** The template with one data row per array. */
    private File fill(File template, String name, String[]... rows) throws Exception {
        // The template is read into memory and written to a new file, so it stays unchanged for
        // the next fill.
        File out = files.newFile(name);
        try (Workbook book = new XSSFWorkbook(new FileInputStream(template));
             FileOutputStream stream = new FileOutputStream(out)) {
            Sheet sheet = book.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // Data rows start at index r + 1 so the header at row 0 is kept. Every cell is
                // written as a string, the date included.
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            book.write(stream);
        }
        return out;
    }

    private static void importFile(AssetExcelActivity screen, File file) throws Exception {
        tap(screen, str(R.string.asset_excel_choose));
        // The open-document request is answered with the filled file; the preview dialog it leads
        // to is read by the caller.
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, file);
    }

    /** The document picker the screen opened returns the file. */
    private static void answer(Activity screen, String action, File file) throws Exception {
        // Takes the next activity started for a result and checks its action before answering.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        // Returns RESULT_OK with a file URI as the data, then idles so the screen reads the file
        // before the caller goes on.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.idle(0);
    }
}
