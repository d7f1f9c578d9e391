/*
 * Drives the local backup screen under Robolectric as a local asset-mode admin with one item,
 * A100. Each test backs the data up, changes it, restores a chosen file and checks the items
 * afterwards. Helpers stand in for the user: `answer` returns a file from the document picker the
 * screen opened, `restore` also confirms the warning, and `awaitDialog` polls until a matching
 * dialog shows. `withSchema` rewrites a real backup so that its database and manifest claim an
 * older schema, while keeping the manifest's size and hash consistent with the rewritten database.
 */
package com.renrolio.inoutstock.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Process;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renrolio.inoutstock.AppHost;
import com.renrolio.inoutstock.R;
import com.renrolio.inoutstock.core.backup.BusinessMaintenance;
import com.renrolio.inoutstock.core.backup.LocalBackupService;
import com.renrolio.inoutstock.data.model.Item;
import com.renrolio.inoutstock.data.repo.ItemRepo;
import com.renrolio.inoutstock.ui.LocalBackupActivity;
import com.renrolio.inoutstock.ui.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The local backup screen (opened from the asset "more" tab of a local admin session, started here as Android
 * would) backs the local data up to a chosen file through LocalBackupService; after a change, a restore from that
 * file brings the data back and asks for the restart. Backups of database schema 14 (the previous version) are
 * restored into schema 15; older ones are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    private final SyncScreens screens = new SyncScreens();

    @Before
    public void setUp() throws Exception {
        // Cleared before login, because a gate left set by an earlier test's restore lives in
        // static fields that Robolectric keeps between tests.
        SyncScreens.freshMaintenanceGate();
        AppHost.grantLicence();
        AppHost.loginLocal();
        // The local usage chosen at first start (the screen's only route is the asset "more" tab).
        assertTrue(LocalUsageMode.confirm(AppHost.app(), LocalUsageMode.ASSET));
        // Every test checks afterwards that A100 still has this name, whatever was changed between
        // backup and restore.
        item("A100", "六角螺栓");
    }

    /** The restart the restore asks for (a new process) also lifts the gate for the tests that follow. */
    @After
    public void tearDown() throws Exception {
        screens.close();
        SyncScreens.freshMaintenanceGate();
    }

    @Test
    public void backupThenChangeThenRestoreBringsTheDataBack() throws Exception {
        LocalBackupActivity screen = screens.start(LocalBackupActivity.class);
        assertEquals(screen.getString(R.string.local_backup_hint), ((TextView) screen.findViewById(R.id.tv_info)).getText().toString());
        // `newFile` creates an empty file, so the length check below proves that the backup wrote
        // into this file.
        File backup = files.newFile("inoutstock_backup.zip");
        screen.findViewById(R.id.btn_backup).performClick();
        // The click only opens a picker; the backup starts once the picker returns this file's
        // Uri.
        answer(screen, Intent.ACTION_CREATE_DOCUMENT, backup);
        assertTrue("no backup", AppHost.waitUntil(() -> "备份完成".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(backup.length() > 0);

        // Both changes come after the backup: the restore must undo the rename and drop B200.
        Item screw = ItemRepo.findByCode("A100");
        screw.setName("改名螺栓");
        assertTrue(ItemRepo.save(screw));
        item("B200", "平垫圈");

        restore(screen, backup);
        AlertDialog done = awaitDialog("恢复完成");
        assertEquals("六角螺栓", ItemRepo.findByCode("A100").getName());
        assertNull(ItemRepo.findByCode("B200"));

        // The app starts again from its launcher.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted before the test reads the started activity and the
        // process kill.
        AppHost.idle(0);
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // ShadowProcess records the kill of the app's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aSchema14BackupIsRestoredAndAnOlderOneRefused() throws Exception {
        File backup = files.newFile("current.zip");
        // Made through the service directly, with no screen; try-with-resources closes the service
        // once the backup is written.
        try (LocalBackupService service = new LocalBackupService(AppHost.app(), BusinessMaintenance.get())) {
            service.backup(Uri.fromFile(backup));
        }
        assertEquals(15, LitePal.getDatabase().getVersion());
        // Added after the backup, so B200 must survive the refused restore and disappear after the
        // accepted one.
        item("B200", "平垫圈");

        LocalBackupActivity screen = screens.start(LocalBackupActivity.class);
        // Schema 13 must be refused with the failure toast and must leave the data as it was, B200
        // included.
        restore(screen, withSchema(backup, 13));
        assertTrue(AppHost.waitUntil(() -> "恢复失败：Incompatible backup version".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertEquals("平垫圈", ItemRepo.findByCode("B200").getName());

        // Schema 14 is accepted: the data returns to the backup's state and the open database
        // still reports version 15.
        restore(screen, withSchema(backup, 14));
        awaitDialog("恢复完成");
        assertNull(ItemRepo.findByCode("B200"));
        assertEquals("六角螺栓", ItemRepo.findByCode("A100").getName());
        assertEquals(15, LitePal.getDatabase().getVersion());
    }

    private static void item(String code, String name) {
        Item item = new Item();
        item.setItemCode(code);
        item.setName(name);
        item.setUnit("个");
        // Fails the test at once if the save is refused.
        assertTrue(ItemRepo.save(item));
    }

    /** Restore: the file picked in the document picker, and the warning confirmed. */
    private static void restore(LocalBackupActivity screen, File backup) throws Exception {
        // The steps must run in this order: click, picker answer, then the confirm dialog, whose
        // text is the string resource.
        screen.findViewById(R.id.btn_restore).performClick();
        answer(screen, Intent.ACTION_OPEN_DOCUMENT, backup);
        AlertDialog confirm = awaitDialog(AppHost.app().getString(R.string.local_backup_restore_confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the restore that the confirmation starts get going before the caller begins polling
        // for its result.
        AppHost.idle(0);
    }

    /** The document picker the screen opened returns the file. */
    private static void answer(Activity screen, String action, File file) throws Exception {
        // Idles first so the picker request that the click queued has been issued.
        AppHost.idle(0);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Skips any other activities started for result until one with the wanted action turns up.
        while (asked != null && !action.equals(asked.intent.getAction())) {
            asked = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(action, asked.intent.getAction());
        // Mimics a picker's return: RESULT_OK with the file's Uri as the intent data.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.idle(0);
    }

    private static AlertDialog awaitDialog(String text) throws InterruptedException {
        // Polls for up to 10 s: the latest dialog must be a showing AlertDialog whose TextView
        // texts, gathered by `textsOf`, contain the text.
        assertTrue("no dialog: " + text, AppHost.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing()
                    && SyncScreens.textsOf(dialog.getWindow().getDecorView()).contains(text);
        }, 10_000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The backup as an app whose database has that schema version writes it: the database's user_version and the
     * manifest's schema, with the manifest's size and SHA-256 of the database entry.
     */
    private File withSchema(File backup, int version) throws Exception {
        // The folder is named per version, so the 13 and 14 rewrites in one test get separate
        // folders.
        File dir = files.newFolder("schema" + version);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(backup))) {
            // Unpacks every entry into the folder, making parent folders for nested names;
            // `Files.copy` reads only the current entry from the zip stream.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath());
            }
        }
        File database = new File(dir, "database");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // `setVersion` writes SQLite's user_version, which changes the file's bytes.
            db.setVersion(version);
        }
        // Side files that SQLite may leave next to the database are deleted, so only the closed
        // main file remains to be measured and hashed.
        for (String suffix : new String[]{"-wal", "-shm", "-journal"}) {
            new File(database.getPath() + suffix).delete();
        }
        File manifestFile = new File(dir, "manifest.json");
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(manifestFile.toPath()), "UTF-8"));
        // Both the schema and the database entry's size and SHA-256 must match the rewritten file,
        // or the archive would not be consistent.
        manifest.put("schema", version);
        manifest.getJSONObject("entries").put("database", new JSONObject()
                .put("size", database.length()).put("sha256", sha256(database)));
        Files.write(manifestFile.toPath(), manifest.toString().getBytes("UTF-8"));
        File out = files.newFile("schema" + version + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            // Only names listed under "entries" are packed, with the manifest written last.
            for (Iterator<String> names = manifest.getJSONObject("entries").keys(); names.hasNext(); ) {
                put(zip, dir, names.next());
            }
            put(zip, dir, "manifest.json");
        }
        return out;
    }

    private static void put(ZipOutputStream zip, File dir, String name) throws Exception {
        // Each entry is read whole into memory and written as one entry.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(Files.readAllBytes(new File(dir, name).toPath()));
        zip.closeEntry();
    }

    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex, two digits per byte; masking with 0xff turns byte -1 into 255, printed as
        // "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
