/*
 * Turns prebuilt Android library archives and the app's own resources into compiled R classes and
 * a packaged resource file, all under the target directory given as the first argument. main runs
 * everything in a fixed order: a staleness check against a stamp file, extraction of jar classes
 * from each archive, rewriting of archive resources, a pinned-id resource file built from the
 * shipped R.java sources, the aapt run, a comparison of aapt's ids with the shipped ones, javac,
 * and a test configuration file. The static target path is set once in main and read by the later
 * steps. The stamp is written last, so any failure forces a full rerun next time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper run by Maven (antrun, generate-sources): the Android steps Gradle would do.
 * 1. puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, test AARs into target/test-classes);
 * 2. copies each AAR's res/ and rewrites what Debian's aapt (v1) can't read;
 * 3. pins the ids of the shipped R.java files (public.xml for the resources that exist in src/main/res);
 * 4. runs aapt against Debian's framework-res.apk, checks aapt's R against the shipped values and compiles the R classes;
 * 5. writes com/android/tools/test_config.properties for Robolectric.
 * Usage: java tools/AndroidBuild.java TARGET_DIR
 */
public class AndroidBuild {
    /**
     * Android framework resource package passed to aapt with -I, so references to android:
     * resources resolve against it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.renrolio.inoutstock";
    /**
     * Source files whose int fields give the resource ids that must stay unchanged. Each file is
     * read and merged by readShippedIds.
     */
    static final String[] SHIPPED_R = {
            "src/main/java/com/renrolio/inoutstock/R.java",
            "src/main/java/com/renrolio/printerlibrary/R.java",
            "src/main/java/com/renrolio/idiytlibrary/R.java",
            "src/main/java/com/qs/qs601printersdk/R.java",
            "src/main/java/com/renrolio/qs5501printersdk/R.java"};
    /**
     * Always passed to aapt's --extra-packages, so an R class is generated for each of these
     * packages as well as for the app.
     */
    static final String[] OWN_LIBRARY_PACKAGES = {
            "com.renrolio.printerlibrary", "com.renrolio.idiytlibrary", "com.qs.qs601printersdk", "com.renrolio.qs5501printersdk"};

    /**
     * Absolute form of args[0]; every output path in the build is resolved against it.
     */
    static Path target;

    /**
     * The steps share local state in order: the shipped map and the existing map are read before
     * aapt runs and reused afterwards for the comparison. The R sources must exist before javac is
     * run on them.
     */
    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]).toAbsolutePath();
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
        Path res = Paths.get("src/main/res").toAbsolutePath();
        Path assets = Paths.get("src/main/assets").toAbsolutePath();
        Path apk = target.resolve("resources.ap_");
        Path stamp = target.resolve("android-build.stamp");
        Path aars = target.resolve("aars");

        // Takes the newest modification time across every input tree, including this tools
        // directory. Missing paths count as 0.
        long newest = Math.max(newest(res), Math.max(newest(assets), Math.max(newest(manifest), newest(aars))));
        newest = Math.max(newest, Math.max(newest(Paths.get("tools")), newest(target.resolve("all-aars"))));
        // Skips the build only if the stamp is at least as new as every input and the app's
        // R.class is still present. The R.class check catches a cleaned classes directory that
        // still has an old stamp.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= newest
                && Files.exists(target.resolve("classes/" + APP_PACKAGE.replace('.', '/') + "/R.class"))) {
            System.out.println("[android] resources up to date");
            return;
        }

        // 1 + 2: AAR classes and resources
        Path aarRes = target.resolve("aar-res");
        // Cleared first so that resources from an archive removed since the last run are not
        // linked.
        deleteTree(aarRes);
        // Starts from the own library packages. Archive packages are added only if not already
        // listed, so --extra-packages has no duplicates.
        List<String> packages = new ArrayList<>(List.of(OWN_LIBRARY_PACKAGES));
        List<Path> resDirs = new ArrayList<>();
        Set<String> mainAars = new TreeSet<>();
        // list returns the archives in sorted order, so when two archives hold the same class
        // file, the one later in sort order wins.
        for (Path aar : list(aars)) {
            mainAars.add(aar.getFileName().toString());
            extractClasses(aar, target.resolve("classes"));
            // The archive's file name without ".aar" becomes its own folder, and its res/
            // subfolder is then passed to aapt.
            String pkg = unpackResources(aar, aarRes.resolve(aar.getFileName().toString().replace(".aar", "")));
            if (pkg != null && !packages.contains(pkg)) {
                packages.add(pkg);
            }
            Path dir = aarRes.resolve(aar.getFileName().toString().replace(".aar", "")).resolve("res");
            if (Files.isDirectory(dir)) {
                resDirs.add(dir);
            }
        }
        // Archives found only in all-aars have their classes put into test-classes. Their
        // resources are not unpacked.
        for (Path aar : list(target.resolve("all-aars"))) {
            if (!mainAars.contains(aar.getFileName().toString())) {
                extractClasses(aar, target.resolve("test-classes"));
            }
        }

        // 3: app resources plus the pinned ids
        Path appRes = target.resolve("app-res");
        deleteTree(appRes);
        // The app's resources are copied, so the generated public file can be added without
        // touching src/main/res.
        copyTree(res, appRes);
        // Throws if two shipped R files give the same name different ids.
        Map<String, Map<String, Long>> shipped = readShippedIds();
        // Maps R field names back to real resource names, so names containing dots are written
        // correctly.
        Map<String, Map<String, String>> existing = scanResources(appRes);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int pinned = 0;
        for (Map.Entry<String, Map<String, Long>> type : shipped.entrySet()) {
            // Shipped ids whose resource no longer exists in the app folder are skipped. They are
            // neither pinned nor checked.
            Map<String, String> names = existing.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<String, Long> e : type.getValue().entrySet()) {
                String real = names.get(e.getKey());
                if (real == null) {
                    continue;
                }
                // An id has no defining file of its own, so it is declared with an item before its
                // public entry.
                if (type.getKey().equals("id")) {
                    pub.append("    <item type=\"id\" name=\"").append(real).append("\"/>\n");
                }
                // For example, layout main with id 2131427328 is written as id="0x7f0b0000".
                pub.append("    <public type=\"").append(type.getKey()).append("\" name=\"").append(real)
                        .append("\" id=\"0x").append(Long.toHexString(e.getValue())).append("\"/>\n");
                pinned++;
            }
        }
        pub.append("</resources>\n");
        Files.createDirectories(appRes.resolve("values"));
        // The "zz_" prefix puts this file last when the values folder is listed in name order.
        Files.writeString(appRes.resolve("values/zz_pinned_public.xml"), pub.toString());

        // 4: aapt, check, compile R
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m creates package folders under -J. --auto-add-overlay lets the archive folders given
        // with later -S options add new resources. --non-constant-id makes the generated fields
        // non-final.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-S", appRes.toString()));
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // -J gets the R sources and -F the packaged resources that Robolectric reads. Packages are
        // joined with ':', as aapt expects.
        cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString(), "--extra-packages", String.join(":", packages)));
        run(cmd);

        // Only the app package's R is compared. The extra-package R files receive the same ids.
        String appR = Files.readString(gen.resolve(APP_PACKAGE.replace('.', '/') + "/R.java"));
        Map<String, Map<String, Long>> made = parseR(appR);
        List<String> differing = new ArrayList<>();
        for (Map.Entry<String, Map<String, Long>> type : shipped.entrySet()) {
            Map<String, String> names = existing.getOrDefault(type.getKey(), Map.of());
            for (Map.Entry<String, Long> e : type.getValue().entrySet()) {
                // Only resources present in the app folder are checked, matching the set that was
                // pinned above.
                if (!names.containsKey(e.getKey())) {
                    continue;
                }
                Long now = made.getOrDefault(type.getKey(), Map.of()).get(e.getKey());
                // now is null when aapt did not produce the field, and that also counts as a
                // difference.
                if (!e.getValue().equals(now)) {
                    differing.add(type.getKey() + "." + e.getKey() + " shipped " + e.getValue() + " aapt " + now);
                }
            }
        }
        if (!differing.isEmpty()) {
            throw new IllegalStateException("aapt ids differ from the shipped R.java:\n" + String.join("\n", differing));
        }
        System.out.println("[android] " + pinned + " shipped ids pinned, 0 differing");

        // Uses the javac of the JDK running this tool. Output goes to classes, next to the
        // extracted archive classes.
        List<String> javac = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "javac").toString(),
                "-nowarn", "--release", "17", "-encoding", "UTF-8", "-d", target.resolve("classes").toString()));
        try (Stream<Path> s = Files.walk(gen)) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        run(javac);

        // 5: Robolectric's configuration
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // All paths are absolute because they derive from toAbsolutePath calls, so Robolectric can
        // read them from any working directory.
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_resources=" + appRes + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
        // Written only after every step has succeeded. Its time is what the next run compares
        // against.
        Files.writeString(stamp, "ok\n");
    }

    // ---------------------------------------------------------------- AARs

    static void extractClasses(Path aar, Path into) throws IOException {
        // Each jar inside the archive is read as a nested zip stream, without being written to
        // disk first.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                // Only classes.jar and jars directly matched by the libs/ prefix are unpacked.
                // Everything else in the archive is ignored.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        ZipEntry c;
                        while ((c = in.getNextEntry()) != null) {
                            // Skips jar manifests, so the jars do not overwrite each other's
                            // MANIFEST.MF in the output folder.
                            if (c.isDirectory() || c.getName().startsWith("META-INF/MANIFEST")) {
                                continue;
                            }
                            Path out = into.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches a version qualifier anywhere in the folder name. For example, "values-night-v31"
     * yields 31.
     */
    static final Pattern NEW_API_DIR = Pattern.compile("-v(\\d+)");
    /**
     * DOTALL lets a macro body span several lines. The lazy match stops at the first closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    /**
     * Catches a dimen whose text ends in '%', such as 50%, which is rewritten as a fraction item.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    /**
     * Matches an android: attribute declaration, with its format written before or after the name.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr (format=\"[^\"]*\" )?(name=\"android:[^\"]+\")( format=\"[^\"]*\")?");

    /** Copies an AAR's res/ with the rewrites aapt v1 needs; returns the AAR's manifest package. */
    static String unpackResources(Path aar, Path out) throws IOException {
        // XML files are held in memory because macros must be collected from every file before any
        // file is rewritten. Insertion order keeps the archive's own order.
        Map<String, String> files = new LinkedHashMap<>();
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                    pkg = m.find() ? m.group(1) : null;
                } else if (n.startsWith("res/") && !e.isDirectory()) {
                    // n.substring from 4 to the last '/' gives the folder, for example
                    // "values-v31" from "res/values-v31/values.xml".
                    String dir = n.substring(4, n.lastIndexOf('/'));
                    Matcher v = NEW_API_DIR.matcher(dir);
                    // For example, drawable-v21 is kept, while values-v30 and values-v31 are
                    // skipped.
                    if (v.find() && Integer.parseInt(v.group(1)) > 29) {
                        continue; // newer than the framework aapt links against
                    }
                    // Binary files such as PNGs are copied as they are, because only XML needs
                    // rewriting.
                    if (n.endsWith(".xml")) {
                        files.put(n, read(zip.getInputStream(e)));
                    } else {
                        Path p = out.resolve(n);
                        Files.createDirectories(p.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        // A macro name seen twice keeps the last body read.
        Map<String, String> macros = new HashMap<>();
        for (String text : files.values()) {
            Matcher m = MACRO.matcher(text);
            while (m.find()) {
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        boolean lStar = false;
        for (Map.Entry<String, String> f : files.entrySet()) {
            String text = f.getValue();
            boolean values = f.getKey().startsWith("res/values");
            // Repeats up to five times, so macros that refer to other macros are expanded. The
            // loop stops early once no "@macro/" is left. Each replacement needs '<' or a closing
            // quote after the name, so one macro name that is a prefix of another cannot match it.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                for (Map.Entry<String, String> m : macros.entrySet()) {
                    text = text.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                            .replace("\"@macro/" + m.getKey() + "\"", "\"" + m.getValue() + "\"");
                }
            }
            // Definitions are removed after expansion, so aapt never sees a macro element.
            text = MACRO.matcher(text).replaceAll("");
            // The lStar attribute and style item are removed, both where it is set in an attribute
            // and where a style item sets it.
            text = text.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
            text = text.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
            // Every system_ framework color reference is replaced by the fixed grey #ff808080.
            text = text.replaceAll("@android:color/system_[a-z0-9_]+", "#ff808080");
            if (values) {
                // id tags become equivalent item tags of type id.
                text = text.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
                // For example, <dimen name="w">50%</dimen> becomes <item name="w" type="dimen"
                // format="fraction">50%</item>.
                text = FRACTION_DIMEN.matcher(text).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                // Only the matched opening part is replaced. For example, <attr format="color"
                // name="android:textColor"/> becomes <attr name="android:textColor"/>.
                text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll("<attr $2");
                // A styleable that declares android:lStar gets a local name instead, and lStar is
                // set so a matching float attribute file is written below.
                if (text.contains("<attr name=\"android:lStar\"")) {
                    text = text.replace("<attr name=\"android:lStar\"", "<attr name=\"android_lStar\"");
                    lStar = true;
                }
            } else {
                // In layouts and other non-values files, id references become definitions, so aapt
                // creates ids that no values file declares.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Path p = out.resolve(f.getKey());
            Files.createDirectories(p.getParent());
            Files.writeString(p, text);
        }
        // One definition per archive, written only if some values file used the renamed attribute.
        if (lStar) {
            Files.writeString(out.resolve("res/values/zz_lstar.xml"),
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n    <attr name=\"android_lStar\" format=\"float\"/>\n</resources>\n");
        }
        return pkg;
    }

    // ---------------------------------------------------------------- ids

    static final Pattern R_CLASS = Pattern.compile("class (\\w+)\\s*\\{");
    /**
     * Accepts hex or decimal. An int[] declaration does not match, because "int" must be followed
     * by a space.
     */
    static final Pattern R_FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    /**
     * Fields are filed under the nearest preceding nested class, such as string or id. The
     * enclosing class R itself is ignored. Fields before any nested class are dropped.
     */
    static Map<String, Map<String, Long>> parseR(String text) {
        Map<String, Map<String, Long>> out = new TreeMap<>();
        String type = null;
        for (String line : text.split("\n")) {
            Matcher c = R_CLASS.matcher(line);
            if (c.find() && !c.group(1).equals("R")) {
                type = c.group(1);
                continue;
            }
            Matcher f = R_FIELD.matcher(line);
            // Lines with "[]" are skipped, so styleable array lines are never parsed for values.
            if (type != null && f.find() && !line.contains("[]")) {
                String v = f.group(2);
                out.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1),
                        v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v));
            }
        }
        return out;
    }

    /**
     * TreeMaps keep types and names sorted, which makes the generated public file's order stable
     * from run to run.
     */
    static Map<String, Map<String, Long>> readShippedIds() throws IOException {
        Map<String, Map<String, Long>> all = new TreeMap<>();
        for (String file : SHIPPED_R) {
            for (Map.Entry<String, Map<String, Long>> t : parseR(Files.readString(Paths.get(file))).entrySet()) {
                Map<String, Long> into = all.computeIfAbsent(t.getKey(), k -> new TreeMap<>());
                for (Map.Entry<String, Long> e : t.getValue().entrySet()) {
                    Long old = into.put(e.getKey(), e.getValue());
                    // The same name with the same value in two files is accepted. A different
                    // value stops the build.
                    if (old != null && !old.equals(e.getValue())) {
                        throw new IllegalStateException("shipped R files disagree on " + t.getKey() + "." + e.getKey());
                    }
                }
            }
        }
        return all;
    }

    /**
     * Opening tags only. Nested tags such as the items of a style are matched too, and are
     * filtered by the checks below.
     */
    static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|style|bool|integer|array|plurals|attr|item)\\b([^>]*)>");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern TYPE = Pattern.compile("\\btype=\"([^\"]+)\"");
    /**
     * Dots are allowed, so ids whose names contain dots are still found and then mapped to
     * underscore field names.
     */
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    /** type -> R field name -> resource name, for the resources defined in an app res folder. */
    static Map<String, Map<String, String>> scanResources(Path res) throws IOException {
        // Only the first level of folders is read. Files directly in res, or in deeper subfolders,
        // are also treated as resource files.
        Map<String, Map<String, String>> out = new HashMap<>();
        for (Path dir : list(res)) {
            // The folder name up to the first '-' is the type. For example, "drawable-hdpi" gives
            // drawable.
            String type = dir.getFileName().toString().split("-")[0];
            for (Path f : list(dir)) {
                // Non-XML files get empty text, so they add no ids and only contribute their file
                // name.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                if (type.equals("values")) {
                    int depth = 0;
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        String tag = m.group(1);
                        Matcher n = NAME.matcher(m.group(2));
                        if (!n.find()) {
                            continue;
                        }
                        String t = tag;
                        // An item counts only when it has a type, as in <item type="id"
                        // name="x"/>.
                        if (tag.equals("item")) {
                            Matcher ty = TYPE.matcher(m.group(2));
                            if (!ty.find()) {
                                continue; // an item of a style or array
                            }
                            t = ty.group(1);
                        } else if (tag.endsWith("array")) {
                            t = "array";
                        } else if (tag.equals("attr") && text.lastIndexOf("<declare-styleable", m.start())
                                > text.lastIndexOf("</declare-styleable>", m.start())) {
                            // An attr is skipped when the nearest declare-styleable opening before
                            // it comes after the nearest closing tag, meaning it sits inside a
                            // styleable.
                            continue;
                        }
                        put(out, t, n.group(1));
                    }
                } else {
                    // The name is taken up to the first dot, so "bg.9.png" gives bg.
                    String name = f.getFileName().toString();
                    put(out, type, name.substring(0, name.indexOf('.')));
                }
                // Ids created with @+id are collected from every XML file in every folder,
                // including values files.
                Matcher id = NEW_ID.matcher(text);
                while (id.find()) {
                    put(out, "id", id.group(1));
                }
            }
        }
        return out;
    }

    /**
     * Keyed by R field name. For example, "Theme.App" is stored as Theme_App mapped to
     * "Theme.App". A repeated name just overwrites the same entry.
     */
    static void put(Map<String, Map<String, String>> out, String type, String name) {
        out.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
    }

    // ---------------------------------------------------------------- files

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list instead of an exception. The result is sorted by
        // path.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            return s.sorted().collect(Collectors.toList());
        }
    }

    /**
     * Directory modification times count as well, so deleting a file changes the result.
     */
    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) {
            return 0;
        }
        try (Stream<Path> s = Files.walk(p)) {
            return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    /**
     * Closes the given stream, which here is each zip entry's stream.
     */
    static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The walk visits each folder before its contents, so the target folder exists before the
     * files inside it are copied.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        // The walk is collected first and the stream is closed on exit.
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Paths sorted in reverse put children before their parents, so each folder is empty when it
     * is deleted.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(q);
            }
        }
    }

    /**
     * inheritIO sends aapt and javac output straight into the Maven log.
     */
    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // Any non-zero exit throws, naming the program and its first argument. For example,
        // "failed: aapt package".
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + cmd.get(0) + " " + cmd.get(1));
        }
    }
}
