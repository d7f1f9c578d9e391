/*
 * Exercises AssetExcelActivity's template export and Excel import in one sequence, using Apache
 * POI to read and write the workbooks. Each document-picker request the screen makes is answered
 * by answer(), which checks the request action and returns a file URI. The template header is
 * parsed into column keys, and fill() copies the template and adds data rows below the header.
 * Three imports follow: a bad reference caught while reading, a duplicate number caught during
 * import with nothing kept, and a good file that imports. Item counts and repository lookups
 * confirm nothing from the failed batch was kept.
 */
package com.renrolio.inoutstock.asset;

import static com.renrolio.inoutstock.asset.AssetScreens.await;
import static com.renrolio.inoutstock.asset.AssetScreens.dialog;
import static com.renrolio.inoutstock.asset.AssetScreens.press;
import static com.renrolio.inoutstock.asset.AssetScreens.str;
import static com.renrolio.inoutstock.asset.AssetScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.data.model.AssetCard;
import com.renrolio.inoutstock.data.model.AssetParty;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.AssetRepo;
import com.renrolio.inoutstock.ui.asset.AssetExcelActivity;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * In a local asset session: the opening-register template is saved to a chosen file and filled in; a file
 * with one good and one bad row imports nothing (a bad reference is refused when the file is read, a number already in
 * the ledger when it is imported, which takes the good row back too); the good row alone imports.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetExcelTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    @Test
    public void templateAndAllOrNothingImport() throws Exception {
        AssetScreens.localAssetSession();
        AssetRepo.saveCategory(AppHost.app(), 0, "电脑设备");
        AssetParty office = AssetScreens.party("department", "行政部", 0);
        AssetParty wang = AssetScreens.party("person", "王五", office.id);
        AssetScreens.card("PC-400", "旧显示器", 0, 0, 0, "");
        // Item rows are counted before any import so the failed import can be shown to leave none
        // behind.
        long items = LitePal.count(Item.class);

        AssetExcelActivity screen = AppHost.start(AssetExcelActivity.class,
                new Intent(AppHost.app(), AssetExcelActivity.class).putExtra("receipt", false));
        // The temporary file is where the create-document answer points, so the screen writes the
        // template into it.
        File template = files.newFile("asset-opening.xlsx");
        tap(screen, str(R.string.asset_excel_template));
        answer(screen, Intent.ACTION_CREATE_DOCUMENT, template);
        await(screen, str(R.string.asset_excel_template_saved));
        String[] keys;
        try (Workbook book = new XSSFWorkbook(new FileInputStream(template))) {
            Row header = book.getSheetAt(0).getRow(0);
            // getLastCellNum is one past the last cell index, so with cells from index 0 it equals
            // the column count.
            keys = new String[header.getLastCellNum()];
            for (int i = 0; i < keys.length; i++) {
                String text = header.getCell(i).getStringCellValue();
                // Each header ends with its key in parentheses, for example "Label(assetNo)" gives
                // assetNo: the slice starts after the last '(' and drops the closing character.
                keys[i] = text.substring(text.lastIndexOf('(') + 1, text.length() - 1);
            }
        }
        assertEquals("assetNo,name,category,serialNo,purchaseDate,department,person,location", String.join(",", keys));

        // The good row is reused in all three files; its category, department and person match the
        // records seeded above.
        String[] good = {"PC-401", "笔记本电脑", "电脑设备", "SN-401", "2024-03-01", "行政部", "王五", "三楼"};
        importFile(screen, fill(template, "bad-reference.xlsx", good,
                new String[]{"PC-402", "台式电脑", "没有的分类", "", "", "行政部", "王五", ""}));
        // Row numbers count the header, so the second data row is reported as row 3.
        await(screen, str(R.string.asset_excel_failed,
                str(R.string.asset_excel_row_error, 3, str(R.string.asset_excel_reference, "没有的分类"))));

        // The references here are valid, so both rows are read and 2 are offered; PC-400 is
        // already in the ledger from the seed.
        importFile(screen, fill(template, "number-in-ledger.xlsx", good,
                new String[]{"PC-400", "台式电脑", "", "", "", "行政部", "王五", ""}));
        confirmImport(screen, 2);
        await(screen, str(R.string.asset_excel_failed,
                str(R.string.asset_excel_asset_error, "PC-400", str(R.string.asset_duplicate_error))));
        // The good row of the failed batch left no card and no Item row.
        assertNull(AssetRepo.findByScan(AppHost.app(), "PC-401"));
        assertEquals(items, LitePal.count(Item.class));

        importFile(screen, fill(template, "good.xlsx", good));
        confirmImport(screen, 1);
        await(screen, str(R.string.asset_excel_imported, 1));
        AssetCard laptop = AssetRepo.findByScan(AppHost.app(), "PC-401");
        // The row carries custody, and the card comes in as in use with that person.
        assertEquals("in_use", laptop.status);
        assertEquals(wang.id, laptop.personId);
        assertEquals("电脑设备", AssetRepo.categoryName(AppHost.app(), laptop.categoryId));
        assertEquals("2024-03-01", laptop.purchaseDate);
        // summary()[0] is the total: the seeded PC-400 plus the imported card make 2.
        assertEquals(2, AssetRepo.summary(AppHost.app())[0]);
    }

    /** The template with one data row per array. */
    private File fill(File template, String name, String[]... rows) throws Exception {
        File out = files.newFile(name);
        try (Workbook book = new XSSFWorkbook(new FileInputStream(template));
             FileOutputStream stream = new FileOutputStream(out)) {
            Sheet sheet = book.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            book.write(stream);
        }
        return out;
    }

    /**
     * Tapping choose fires an open-document request, which is answered with the file so the screen
     * reads it.
     */
    private static void importFile(AssetExcelActivity screen, File file) throws Exception {
        tap(screen, str(R.string.asset_excel_choose));
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, file);
    }

    private static void confirmImport(AssetExcelActivity screen, int rows) throws Exception {
        // The ready text carries the parsed row count, so a wrong count fails the wait before the
        // dialog is confirmed.
        assertTrue(AppHost.waitUntil(() -> AssetScreens.shows(screen, str(R.string.asset_excel_ready, rows)), 5000));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The document picker the screen opened returns the file. */
    private static void answer(Activity screen, String action, File file) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The action proves which picker the screen asked for: create for the template, open for
        // an import.
        assertEquals(action, asked.intent.getAction());
        // RESULT_OK with the file URI as data stands in for the picker's choice; idle(0) then lets
        // the screen handle it.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.idle(0);
    }
}
