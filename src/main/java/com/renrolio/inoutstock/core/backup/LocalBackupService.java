/*
 * Backs up, restores and erases the app's local offline data: the SQLite database, several image
 * and template directories, and a fixed set of preference files. Each instance is an exclusive
 * lease. The constructor reserves a process-wide flag, drains other work through the coordinator
 * and records the directory roots, and close gives all of these back. backup snapshots the roots
 * into a work directory, adds a manifest of sizes and SHA-256 hashes, zips it, writes it to a
 * document and returns a token that reset needs. restore and the resets go through mutate, which
 * saves a rollback snapshot and a recovery marker first; recoverInterrupted uses these on a later
 * start if a run was cut off.
 */
package com.renrolio.inoutstock.core.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;

import com.renrolio.inoutstock.sync.LocalTenantData;
import com.renrolio.inoutstock.sync.SyncMode;
import com.renrolio.inoutstock.sync.SyncPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Only one instance can exist across the process at a time, because active is set under LOCK.
 * close must run before another instance can be constructed.
 */
public final class LocalBackupService implements AutoCloseable {
    public static final String USAGE_PREFS = "local_usage_mode";
    /**
     * These are the preference files serialized into prefs.json and cleared on reset.
     * applyPreferences requires the JSON to hold exactly this many names.
     */
    public static final List<String> BUSINESS_PREFS = Collections.unmodifiableList(Arrays.asList(
            "label_template_prefs", "template_field_bindings", "label_print_prefs",
            "asset_label_bindings", "receipt_template_prefs", "asset_field_registration",
            "business_type_settings", "local_warehouse_defaults", USAGE_PREFS));
    /**
     * Caps any single stream copy. The snapshot and manifest byte totals stop 1 MiB below it, at
     * 511 MiB.
     */
    private static final long LIMIT = 512L * 1024 * 1024;
    /**
     * The snapshot and manifest counts stop one short of this, which leaves a slot for
     * manifest.json in the archive.
     */
    private static final int MAX_ENTRIES = 10000;
    private static final Object LOCK = new Object();
    /**
     * Guarded by LOCK. It becomes true when a constructor reserves it, and returns to false when
     * that constructor fails or when close runs.
     */
    private static boolean active;

    /**
     * The barrier from enterAndDrain is held for the whole lease and closed in close. mutate calls
     * requireProcessRestart before it changes any data.
     */
    public interface MaintenanceCoordinator {
        AutoCloseable enterAndDrain() throws Exception;

        void requireProcessRestart();
    }

    /**
     * Binds a verified backup to the service that made it. reset accepts a token only if it is
     * this service's latest, not yet consumed, and under 15 minutes old by elapsedRealtime, which
     * counts from boot and does not follow wall-clock changes.
     */
    public static final class BackupToken {
        private final LocalBackupService owner;
        private final String digest;
        private final Uri document;
        /**
         * Worked example: a token created at 1,000,000 ms is rejected at 1,900,001 ms, because the
         * gap of 900,001 ms is more than 900,000.
         */
        private final long created = SystemClock.elapsedRealtime();
        private boolean consumed;

        private BackupToken(LocalBackupService owner, String digest, Uri document) {
            this.owner = owner;
            this.digest = digest;
            this.document = document;
        }
    }

    private final Context context;
    private final MaintenanceCoordinator coordinator;
    private final AutoCloseable barrier;
    private final File work;
    private final Map<String, File> roots = new LinkedHashMap<>();
    private boolean closed;
    private boolean restartRequired;
    /**
     * Cleared at the start of every backup, so a failed backup leaves no token that reset would
     * accept.
     */
    private BackupToken latest;

    /**
     * The steps run in this order: reserve the flag, refuse if a recovery marker is pending, check
     * eligibility, drain, check again, create the work directory, map the roots, then checkpoint.
     * On any failure the catch block undoes the steps that finished, in reverse order.
     */
    public LocalBackupService(Context context, MaintenanceCoordinator coordinator) throws Exception {
        this.context = context.getApplicationContext();
        this.coordinator = Objects.requireNonNull(coordinator, "Maintenance coordinator required");
        boolean reserved = false;
        AutoCloseable enteredBarrier = null;
        File createdWork = null;
        try {
            synchronized (LOCK) {
                if (active) throw new IOException("Maintenance already active");
                active = true;
                reserved = true;
            }
            // A pending marker means a previous mutate did not finish, so no new lease may start
            // until recoverInterrupted has run.
            if (recoveryMarker(this.context).exists()) throw new IOException("Interrupted maintenance requires recovery before application use");
            eligible();
            enteredBarrier = coordinator.enterAndDrain();
            if (enteredBarrier == null) throw new IOException("No maintenance barrier");
            // Checked again after the drain so the requirement still holds once the barrier is
            // held, not only before the wait.
            eligible();
            // The prefix "local-backup-" is what recoverInterrupted requires of the rollback
            // directory's parent. Placing it in the no-backup directory also matches its parent
            // check.
            work = createdWork = Files.createTempDirectory(this.context.getNoBackupFilesDir().toPath(), "local-backup-").toFile();
            // Each key is also the top-level name used inside snapshots and archives. The database
            // root is a single file and the other roots are directories. The LinkedHashMap keeps
            // copying and deletion in a fixed order.
            roots.put("database", this.context.getDatabasePath("inoutstock.db"));
            roots.put("images", new File(this.context.getFilesDir(), "images"));
            roots.put("templates", new File(this.context.getFilesDir(), "templates"));
            File external = this.context.getExternalFilesDir(null);
            if (external == null) throw new IOException("External app storage unavailable");
            roots.put("external_images", new File(external, "images"));
            roots.put("external_templates", new File(external, "templates"));
            roots.put("cache_images", new File(this.context.getCacheDir(), "images"));
            // Flushes the WAL into the main file and closes the LitePal handle before any snapshot
            // copies the database.
            checkpoint();
            this.barrier = enteredBarrier;
        } catch (Exception e) {
            // Cleanup failures are attached as suppressed exceptions, so the original cause is
            // still the one thrown.
            if (createdWork != null) try { remove(createdWork); } catch (Exception suppressed) { e.addSuppressed(suppressed); }
            if (enteredBarrier != null) try { enteredBarrier.close(); } catch (Exception suppressed) { e.addSuppressed(suppressed); }
            if (reserved) synchronized (LOCK) { active = false; }
            throw e;
        }
    }

    private void eligible() throws IOException {
        // All four conditions must hold: a local standalone session, permission to use standalone
        // mode, OFFLINE sync mode, and an administrator user.
        if (!SyncPrefs.isLocalStandaloneSession(context) || !SyncPrefs.canUseLocalStandalone(context) || SyncPrefs.getMode(context) != SyncMode.OFFLINE || !SyncPrefs.isAdministrator(context))
            throw new IOException("Offline standalone administrator required");
    }

    private void usable() throws IOException {
        // Once mutate has run, restartRequired blocks every further operation on this lease, even
        // if the change succeeded.
        if (closed || restartRequired) throw new IOException("Restart required or lease closed");
        eligible();
    }

    private void checkpoint() throws IOException {
        // The first column of SQLite's wal_checkpoint result is the busy flag. Any value other
        // than 0 means the log could not be fully checkpointed, so copying the file now could miss
        // data.
        try (Cursor cursor = LitePal.getDatabase().rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
            if (!cursor.moveToFirst() || cursor.getInt(0) != 0) throw new IOException("Database checkpoint busy");
        }
        LitePal.getDatabase().close();
    }

    public synchronized BackupToken backup(Uri uri) throws Exception {
        usable();
        latest = null;
        File export = new File(work, "export");
        // Any export left from an earlier call is deleted first, so files from that export cannot
        // end up in this archive.
        remove(export); mkdir(export); snapshot(export);
        // The manifest is built before manifest.json is written, so it never lists itself.
        JSONObject manifest = manifest(export);
        write(new File(export, "manifest.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
        File zip = new File(work, "export.zip");
        // files returns a TreeMap keyed by '/'-separated relative paths, so entries go into the
        // zip in sorted order.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, File> entry : files(export).entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                try (InputStream in = new FileInputStream(entry.getValue())) { transfer(in, out, LIMIT); }
                out.closeEntry();
            }
        }
        // The "wt" mode truncates any existing content in the document.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("Cannot open backup document");
            try (InputStream in = new FileInputStream(zip)) { transfer(in, out, LIMIT); }
        }
        // The hash is taken from the local zip. The readback below must produce the same value,
        // and reset later checks the document against it.
        String digest = sha(zip);
        // Read the written document back to verify it matches the local archive.
        File readback = new File(work, "readback.zip");
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(readback)) {
            if (in == null) throw new IOException("Backup provider does not support verification");
            transfer(in, out, LIMIT);
        }
        if (!digest.equals(sha(readback))) throw new IOException("Backup readback mismatch");
        return latest = new BackupToken(this, digest, uri);
    }

    /**
     * Order of steps: extract into a fresh incoming directory, validate it fully, require the same
     * usage mode, then swap it in through mutate.
     */
    public synchronized void restore(Uri uri) throws Exception {
        usable();
        File incoming = new File(work, "incoming");
        remove(incoming); mkdir(incoming);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open backup");
            extract(in, incoming);
        }
        validate(incoming);
        // usageMode throws if either side lacks a valid mode, so an unset current mode also blocks
        // the restore.
        if (!usageMode(prefs()).equals(usageMode(json(new File(incoming, "prefs.json")))))
            throw new IOException("Usage mode mismatch; switch mode explicitly before restoring");
        mutate(incoming, false);
    }

    public synchronized void reset(BackupToken token, boolean confirmed) throws Exception {
        usable();
        if (!confirmed || token == null || token != latest || token.owner != this || token.consumed
                || SystemClock.elapsedRealtime() - token.created > TimeUnit.MINUTES.toMillis(15))
            throw new IOException("A successful recent backup and subsequent confirmation are required");
        File verified = new File(work, "reset-verified.zip");
        // Reads the document again so a backup that was changed or deleted after backup returned
        // cannot authorize an erase.
        try (InputStream in = context.getContentResolver().openInputStream(token.document); OutputStream out = new FileOutputStream(verified)) {
            if (in == null) throw new IOException("Backup document unavailable");
            transfer(in, out, LIMIT);
        }
        if (!token.digest.equals(sha(verified))) throw new IOException("Backup document changed");
        // The token is marked before mutate runs, so it authorizes at most one reset even if
        // mutate fails.
        token.consumed = true;
        mutate(null, true);
    }

    public synchronized void resetWithoutBackup(boolean confirmed) throws Exception {
        usable();
        if (!confirmed) throw new IOException("Explicit data erasure confirmation is required");
        mutate(null, true);
    }

    /**
     * Saves a rollback snapshot, a copy of the wms_sync values and the marker before changing
     * anything. On failure it restores the rollback and four session keys, and removes the marker
     * only if that succeeds. If the rollback also fails, the marker stays, the constructor then
     * refuses new leases, and close keeps the work directory for recoverInterrupted.
     */
    private void mutate(File incoming, boolean reset) throws Exception {
        File rollback = new File(work, "rollback");
        mkdir(rollback); snapshot(rollback);
        // A copy taken before any change. Only the four session keys are restored from it on
        // failure.
        Map<String, ?> sync = new HashMap<>(context.getSharedPreferences("wms_sync", Context.MODE_PRIVATE).getAll());
        // The marker points to the rollback snapshot so an interrupted run can be recovered on next start.
        File marker = recoveryMarker(context);
        write(marker, rollback.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        // Set before the first change, so this lease becomes unusable whatever the outcome.
        restartRequired = true; coordinator.requireProcessRestart();
        try {
            // The reset branch keeps the database file in place and only checks its integrity
            // afterwards. It deletes every other root, clears each business preference file, and
            // leaves force_selection as the only usage preference. It then removes the login keys.
            // The restore branch copies the validated incoming tree over the roots.
            if (reset) {
                LocalTenantData.clear(context);
                LitePal.getDatabase().close();
                for (Map.Entry<String, File> root : roots.entrySet()) if (!"database".equals(root.getKey())) remove(root.getValue());
                for (String name : BUSINESS_PREFS) if (!context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()) throw new IOException("Preference reset failed");
                if (!context.getSharedPreferences(USAGE_PREFS, Context.MODE_PRIVATE).edit().putBoolean("force_selection", true).commit()) throw new IOException("Purpose reset failed");
                checkDatabase(roots.get("database"));
                if (!context.getSharedPreferences("wms_sync", Context.MODE_PRIVATE).edit()
                        .remove("local_standalone_active").remove("login_user").remove("login_display_name")
                        .remove("role").commit()) throw new IOException("Local logout failed");
            }
            else replace(incoming);
            // The marker is removed only after every step has succeeded, so a crash before this
            // point still leads to recovery.
            remove(marker);
        } catch (Exception e) {
            try {
                LitePal.getDatabase().close(); replace(rollback);
                SharedPreferences.Editor editor = context.getSharedPreferences("wms_sync", Context.MODE_PRIVATE).edit();
                for (String key : Arrays.asList("local_standalone_active", "login_user", "login_display_name", "role")) {
                    Object value = sync.get(key);
                    // Keys that were absent, or held any type other than Boolean or String, are
                    // removed instead of restored.
                    if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                    else if (value instanceof String) editor.putString(key, (String) value);
                    else editor.remove(key);
                }
                if (!editor.commit()) throw new IOException("Local session rollback failed");
                remove(marker);
            } catch (Exception suppressed) { e.addSuppressed(suppressed); }
            throw e;
        }
    }

    /**
     * Sits in the no-backup directory, the same place that holds the work directories.
     */
    public static File recoveryMarker(Context context) { return new File(context.getNoBackupFilesDir(), "local-backup-recovery-required"); }
    /**
     * Runs without a lease. It returns at once if there is no marker. Otherwise it restores the
     * rollback snapshot that the marker names, then deletes the marker and the whole work
     * directory.
     */
    public static void recoverInterrupted(Context context) throws Exception {
        File marker = recoveryMarker(context); if (!marker.exists()) return;
        File rollback = new File(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8)).getCanonicalFile();
        File parent = rollback.getParentFile();
        // The canonical path must end in a directory named rollback, inside a directory whose name
        // starts with local-backup-, directly under the no-backup directory. For example,
        // <noBackup>/local-backup-4821/rollback passes, and any other location throws.
        if (parent == null || !"rollback".equals(rollback.getName()) || !parent.getName().startsWith("local-backup-")
                || !context.getNoBackupFilesDir().getCanonicalFile().equals(parent.getParentFile()))
            throw new IOException("Invalid recovery path");
        // The snapshot database is checked before any live file is deleted, so a damaged rollback
        // leaves the current data untouched.
        checkDatabase(new File(rollback, "database"));
        File external = context.getExternalFilesDir(null); if (external == null) throw new IOException("External app storage unavailable during recovery");
        Map<String, File> recoveryRoots = new LinkedHashMap<>();
        recoveryRoots.put("database", context.getDatabasePath("inoutstock.db"));
        recoveryRoots.put("images", new File(context.getFilesDir(), "images"));
        recoveryRoots.put("templates", new File(context.getFilesDir(), "templates"));
        recoveryRoots.put("external_images", new File(external, "images"));
        recoveryRoots.put("external_templates", new File(external, "templates"));
        recoveryRoots.put("cache_images", new File(context.getCacheDir(), "images"));
        // Removes the WAL, shared-memory and journal sidecar files so none left from the replaced
        // database is paired with the restored file.
        for (String suffix : Arrays.asList("-wal", "-shm", "-journal")) remove(new File(recoveryRoots.get("database") + suffix));
        for (Map.Entry<String, File> root : recoveryRoots.entrySet()) {
            // A root missing from the snapshot stays deleted rather than keeping its old contents.
            remove(root.getValue()); File source = new File(rollback, root.getKey()); if (source.exists()) copy(source, root.getValue());
        }
        applyPreferences(context, json(new File(rollback, "prefs.json"))); remove(marker); remove(parent);
    }

    private void snapshot(File destination) throws Exception {
        checkpoint();
        // Counting starts at 1 to reserve a slot for prefs.json. Worked example: 9,998 root files
        // bring the count to 9,999, which passes. With prefs.json and manifest.json the archive
        // then holds exactly 10,000 entries.
        long bytes = 0; int files = 1; for (File root : roots.values()) if (root.exists()) for (File file : files(root).values()) { bytes += file.length(); files++; if (bytes > LIMIT - 1024 * 1024 || files > MAX_ENTRIES - 1) throw new IOException("Backup exceeds 512 MB or 10000 files"); }
        // The database file is copied to a plain file named "database", and each directory root
        // becomes a same-named subdirectory.
        for (Map.Entry<String, File> root : roots.entrySet()) if (root.getValue().exists()) copy(root.getValue(), new File(destination, root.getKey()));
        checkDatabase(new File(destination, "database"));
        write(new File(destination, "prefs.json"), prefs().toString().getBytes(StandardCharsets.UTF_8));
    }

    private void replace(File source) throws Exception {
        // The handle is closed before any file is deleted, so the restored database is opened
        // fresh when next used.
        LitePal.getDatabase().close();
        File database = roots.get("database");
        for (String suffix : Arrays.asList("-wal", "-shm", "-journal")) { remove(new File(database + suffix)); }
        // Each root is deleted before copying. A root absent from the source is left empty.
        for (Map.Entry<String, File> root : roots.entrySet()) { remove(root.getValue()); File from = new File(source, root.getKey()); if (from.exists()) copy(from, root.getValue()); }
        applyPrefs(json(new File(source, "prefs.json")));
        checkDatabase(database);
    }

    /**
     * Keys are sorted and sets become sorted arrays, so the same preferences always produce the
     * same JSON. For example, mode "asset" becomes {"mode":{"type":"String","value":"asset"}}.
     */
    private JSONObject prefs() throws Exception {
        JSONObject all = new JSONObject();
        for (String name : BUSINESS_PREFS) {
            JSONObject item = new JSONObject();
            for (Map.Entry<String, ?> e : new TreeMap<>(context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll()).entrySet()) {
                // The type tag is the value's simple class name, or "set" for string sets.
                // applyPreferences reads these same tags back.
                Object v = e.getValue(); String type = v instanceof Set ? "set" : v.getClass().getSimpleName();
                if (v instanceof Set) v = new JSONArray(new TreeSet<String>((Set<String>) v));
                item.put(e.getKey(), new JSONObject().put("type", type).put("value", v));
            }
            all.put(name, item);
        }
        return all;
    }

    private void applyPrefs(JSONObject all) throws Exception {
        applyPreferences(context, all);
    }

    /**
     * Each named file is cleared and rewritten, and committed one by one. A missing name or an
     * unknown type throws partway through, and files already committed stay rewritten.
     */
    private static void applyPreferences(Context context, JSONObject all) throws Exception {
        if (all.length() != BUSINESS_PREFS.size()) throw new IOException("Unexpected preference scope");
        for (String name : BUSINESS_PREFS) {
            JSONObject item = all.getJSONObject(name); SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear();
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String key = it.next(); JSONObject value = item.getJSONObject(key); String type = value.getString("type");
                switch (type) {
                    case "Boolean": editor.putBoolean(key, value.getBoolean("value")); break;
                    case "String": editor.putString(key, value.getString("value")); break;
                    case "Integer": editor.putInt(key, value.getInt("value")); break;
                    case "Long": editor.putLong(key, value.getLong("value")); break;
                    // JSON holds the number as a double, so it is narrowed back to float here.
                    case "Float": editor.putFloat(key, (float) value.getDouble("value")); break;
                    case "set": { Set<String> strings = new HashSet<>(); JSONArray array = value.getJSONArray("value"); for (int i = 0; i < array.length(); i++) strings.add(array.getString(i)); editor.putStringSet(key, strings); break; }
                    default: throw new IOException("Unsupported preference type");
                }
            }
            if (!editor.commit()) throw new IOException("Preference persistence failed");
        }
    }

    private JSONObject manifest(File export) throws Exception {
        // Called only for its check: a backup cannot be made until a valid usage mode is set.
        usageMode(json(new File(export, "prefs.json")));
        JSONObject entries = new JSONObject(); Map<String, File> files = files(export);
        if (files.size() > MAX_ENTRIES - 1) throw new IOException("Too many backup files");
        // Every file, including prefs.json and the database copy, gets its size and lowercase hex
        // SHA-256 recorded under its relative path.
        long total = 0; for (Map.Entry<String, File> entry : files.entrySet()) { total += entry.getValue().length(); if (total > LIMIT - 1024 * 1024) throw new IOException("Backup too large"); entries.put(entry.getKey(), new JSONObject().put("size", entry.getValue().length()).put("sha256", sha(entry.getValue()))); }
        // schema is the user_version of the exported database copy. validate compares it against
        // both the live database and the copy inside the archive.
        return new JSONObject().put("format", 1).put("package", context.getPackageName())
                .put("schema", schema(new File(export, "database"))).put("entries", entries);
    }

    private void validate(File incoming) throws Exception {
        JSONObject manifest = json(new File(incoming, "manifest.json"));
        // The live database's user_version is the current schema.
        int manifestSchema = manifest.getInt("schema"), currentSchema = schema(roots.get("database"));
        // Backups from schema 14 are accepted by a schema 15 database.
        if (manifest.getInt("format") != 1 || !context.getPackageName().equals(manifest.getString("package")) || manifestSchema != currentSchema && !(manifestSchema == 14 && currentSchema == 15))
            throw new IOException("Incompatible backup version");
        // The count must match exactly, and each file is then looked up by name. A file with no
        // manifest entry makes getJSONObject throw.
        Map<String, File> files = files(incoming); files.remove("manifest.json");
        JSONObject entries = manifest.getJSONObject("entries"); if (entries.length() != files.size()) throw new IOException("Backup inventory mismatch");
        for (Map.Entry<String, File> entry : files.entrySet()) {
            // The first path segment must be a root key, as in "images/a.png" or "database". The
            // only other name allowed is exactly "prefs.json".
            String root = entry.getKey().split("/", 2)[0]; if (!roots.containsKey(root) && !"prefs.json".equals(entry.getKey())) throw new IOException("Unexpected backup entry");
            JSONObject expected = entries.getJSONObject(entry.getKey());
            if (expected.getLong("size") != entry.getValue().length() || !expected.getString("sha256").equals(sha(entry.getValue()))) throw new IOException("Backup checksum mismatch");
        }
        checkDatabase(new File(incoming, "database"));
        // Stops a manifest from claiming a schema that differs from the database copy it ships
        // with.
        if (schema(new File(incoming, "database")) != manifest.getInt("schema")) throw new IOException("Database version mismatch");
        JSONObject prefs = json(new File(incoming, "prefs.json")); if (prefs.length() != BUSINESS_PREFS.size()) throw new IOException("Preference scope mismatch");
        // Each lookup throws if its preference file is missing from prefs.json.
        for (String name : BUSINESS_PREFS) prefs.getJSONObject(name);
    }

    private static void extract(InputStream input, File destination) throws Exception {
        // total is the remaining byte budget across all entries. Example: a 300 MiB first entry
        // leaves 212 MiB for all the others together.
        long total = LIMIT; int count = 0; Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(input)) { for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // An entry is rejected if it is a directory, contains a backslash or colon, starts
            // with a slash, has more than 16 segments, has a ".." segment, repeats an earlier
            // name, or would exceed MAX_ENTRIES.
            String name = entry.getName(); if (entry.isDirectory() || name.contains("\\") || name.contains(":") || name.startsWith("/") || name.split("/", -1).length > 16 || Arrays.asList(name.split("/", -1)).contains("..") || !names.add(name) || ++count > MAX_ENTRIES) throw new IOException("Unsafe ZIP entry");
            // The canonical path is checked as a second layer, so the file must resolve strictly
            // inside the destination directory.
            File file = new File(destination, name); if (!file.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) throw new IOException("ZIP traversal");
            mkdir(file.getParentFile());
            try (OutputStream out = new FileOutputStream(file)) { total -= transfer(in, out, total); }
        } }
    }

    private static String usageMode(JSONObject prefs) throws Exception {
        JSONObject item = prefs.getJSONObject(USAGE_PREFS).getJSONObject("mode"); String mode = item.getString("value");
        // The mode must be stored as a String and equal "warehouse" or "asset".
        if (!"String".equals(item.getString("type")) || (!"warehouse".equals(mode) && !"asset".equals(mode))) throw new IOException("Select a valid local usage mode before backup or restore");
        return mode;
    }

    private static JSONObject json(File file) throws Exception {
        // Refuses any metadata file larger than 4 MiB before reading it into memory.
        if (file.length() > 4 * 1024 * 1024) throw new IOException("Metadata too large");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void checkDatabase(File file) throws IOException {
        // quick_check must return exactly one row reading "ok". Any reported problem, or an extra
        // row, fails the check.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY); Cursor cursor = db.rawQuery("PRAGMA quick_check", null)) { if (!cursor.moveToFirst() || !"ok".equals(cursor.getString(0)) || cursor.moveToNext()) throw new IOException("Database integrity failure"); }
    }

    private static int schema(File file) {
        // Returns the database's user_version.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) { return db.getVersion(); }
    }

    /**
     * Streams the file in 32 KiB chunks and returns 64 lowercase hex characters.
     */
    private static String sha(File file) throws Exception { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[32768]; for (int n; (n = in.read(buffer)) != -1; ) d.update(buffer, 0, n); } StringBuilder out = new StringBuilder(); for (byte b : d.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff)); return out.toString(); }
    /**
     * Throws on the chunk that pushes the running total past max, before writing it. Otherwise it
     * returns the number of bytes copied.
     */
    private static long transfer(InputStream input, OutputStream output, long max) throws IOException { byte[] b = new byte[32768]; long sum = 0; for (int n; (n = input.read(b)) != -1; ) { sum += n; if (sum > max) throw new IOException("Backup size limit exceeded"); output.write(b, 0, n); } return sum; }
    private static Map<String, File> files(File root) throws IOException { Map<String, File> out = new TreeMap<>(); collect(root, root, out); return out; }
    /**
     * A symbolic link anywhere in the tree aborts the walk. Paths are made '/'-separated so they
     * match zip entry names.
     */
    private static void collect(File root, File file, Map<String, File> out) throws IOException { if (Files.isSymbolicLink(file.toPath())) throw new IOException("Symbolic links are not allowed"); if (file.isDirectory()) { File[] children = file.listFiles(); if (children == null) throw new IOException("Cannot list backup files"); for (File child : children) collect(root, child, out); } else { if (out.size() >= MAX_ENTRIES) throw new IOException("Too many backup files"); out.put(root.toPath().relativize(file.toPath()).toString().replace('\\', '/'), file); } }
    /**
     * Rejects links on either side. It syncs each copied file to disk so a snapshot is durable
     * before the marker is written.
     */
    private static void copy(File source, File target) throws IOException { if (Files.isSymbolicLink(source.toPath()) || Files.isSymbolicLink(target.toPath())) throw new IOException("Symbolic link rejected"); if (source.isDirectory()) { mkdir(target); File[] children = source.listFiles(); if (children == null) throw new IOException("Cannot list files"); for (File child : children) copy(child, new File(target, child.getName())); } else { mkdir(target.getParentFile()); try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) { transfer(in, out, LIMIT); out.getFD().sync(); } } }
    private static void write(File file, byte[] data) throws IOException { mkdir(file.getParentFile()); try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); out.getFD().sync(); } }
    private static void mkdir(File directory) throws IOException { if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Cannot create backup directory"); }
    /**
     * A symbolic link to a directory is deleted as a link, without descending into its target.
     */
    private static void remove(File target) throws IOException { if (!target.exists()) return; if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) { File[] children = target.listFiles(); if (children == null) throw new IOException("Cannot list directory"); for (File child : children) remove(child); } if (!target.delete()) throw new IOException("Cannot remove backup file"); }

    @Override public synchronized void close() throws Exception {
        if (closed) return; closed = true;
        // The work directory is kept while a marker exists, because it holds the rollback that
        // recovery needs. The barrier is closed and the flag cleared even if the removal throws.
        try { if (!recoveryMarker(context).exists()) remove(work); } finally { try { barrier.close(); } finally { synchronized (LOCK) { active = false; } } }
    }
}
