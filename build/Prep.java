// Build step before compiling (run by the pom with plain `java build/Prep.java`): Maven puts no AAR on a
// class path, so this unpacks each AAR's classes into target/classes (test-only AARs into
// target/test-classes), links the app's and the libraries' resources with Debian's aapt, checks that the
// committed R.java matches what aapt assigns, writes Robolectric's test config, and links the sources
// that are not on the pom's exclusion list into target/kt-src.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Runs as one pass from main. Unpacking is cached per AAR through stamp files, while the R
 * folders, kt-src and the test config are rebuilt on every run.
 */
public class Prep {
    /**
     * The app's R is generated under this package through --custom-package. The package is also
     * kept off the library list, so aapt does not write that R twice.
     */
    static final String PKG = "dev.dalravex.chibifiles";
    /**
     * aapt gets this with -I so that android: attributes and styles resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder, and every other path resolves from it under its target
        // folder.
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Set<String> excluded = new HashSet<>();
        // The optional second argument is split on commas or whitespace, so "A.kt, B.kt" gives
        // A.kt and B.kt. Blank pieces are dropped.
        if (args.length > 1) for (String s : args[1].split("[,\\s]+")) if (!s.isBlank()) excluded.add(s.trim());
        Set<String> mainAars = new HashSet<>();
        // Only file names are kept. An AAR in aars/all whose name is also in aars/main goes to
        // target/classes, and every other one goes to target/test-classes.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars/main"))) { for (Path p : ds) mainAars.add(p.getFileName().toString()); }
        List<String> resDirs = new ArrayList<>(), pkgs = new ArrayList<>();
        Path resRoot = target.resolve("aar-res");
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars/all"))) {
            for (Path aar : ds) {
                String name = aar.getFileName().toString();
                Path out = target.resolve(mainAars.contains(name) ? "classes" : "test-classes");
                // Each AAR gets its own resource folder named after the file without .aar, so
                // foo-1.0.aar unpacks to aar-res/foo-1.0.
                Path res = resRoot.resolve(name.replace(".aar", ""));
                String pkg = unpack(aar, out, res);
                // Only AARs that carry a res folder become aapt inputs. The app's own package is
                // left out because --custom-package already covers it.
                if (Files.isDirectory(res.resolve("res"))) { resDirs.add(res.resolve("res").toString()); if (pkg != null && !pkg.equals(PKG)) pkgs.add(pkg); }
            }
        }
        Path gen = target.resolve("r-tmp"), rOut = target.resolve("generated-sources/r");
        // Both R folders are wiped on each run, so the R class of a removed library does not
        // linger.
        deleteTree(gen); deleteTree(rOut); Files.createDirectories(gen); Files.createDirectories(rOut);
        // aapt gets the manifest without the attributes API 29 lacks; Robolectric reads the manifest itself.
        Path manifest = target.resolve("aapt/AndroidManifest.xml");
        Files.createDirectories(manifest.getParent());
        Files.writeString(manifest, Files.readString(base.resolve("src/main/AndroidManifest.xml"))
            .replaceAll("\\s+android:localeConfig=\"[^\"]*\"", ""));
        // -m with -J writes R.java under package folders. --auto-add-overlay lets the library -S
        // folders add resources that the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
            "--custom-package", PKG, "--extra-packages", String.join(":", new TreeSet<>(pkgs))));
        // inheritIO sends aapt's messages to the build console. A non-zero exit stops the build
        // before any R file is copied.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path appR = gen.resolve(PKG.replace('.', '/')).resolve("R.java");
        // The app's R comes from the committed copy, so each id it shares with aapt must match or
        // the build stops.
        checkIds(appR, base.resolve("src/main/java/" + PKG.replace('.', '/') + "/R.java"));
        try (var walk = Files.walk(gen)) {
            // The cast turns the stream into an Iterable, so the loop body may throw IOException,
            // which a forEach lambda could not.
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // The committed app R.java is compiled instead, so only library R classes reach
                // generated-sources/r.
                if (f.equals(appR)) continue;
                Path dst = rOut.resolve(gen.relativize(f)); Files.createDirectories(dst.getParent()); Files.copy(f, dst);
            }
        }
        // Robolectric looks for com/android/tools/test_config.properties on the test class path,
        // and target/test-classes is on it.
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Points Robolectric at the source manifest, res and assets, and at the resources.ap_ that
        // aapt just built. The assets line is written even when that folder is absent.
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_merged_resources=" + base.resolve("src/main/res") + "\n"
            + "android_merged_assets=" + assets + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=" + PKG + "\n");
        Path kt = target.resolve("kt-src");
        // kt-src is cleared first because createSymbolicLink fails on an existing link. deleteTree
        // removes the links, not the sources they point to.
        deleteTree(kt); Files.createDirectories(kt);
        try (var walk = Files.walk(base.resolve("src/main/java"))) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                // An exclusion matches a bare file name in any subfolder, so one entry drops every
                // file with that name.
                if (excluded.contains(f.getFileName().toString())) continue;
                Path dst = kt.resolve(base.resolve("src/main/java").relativize(f));
                // Each file is linked rather than copied and keeps its relative path under kt-src.
                Files.createDirectories(dst.getParent()); Files.createSymbolicLink(dst, f);
            }
        }
    }

    /** Fails when the committed R.java and aapt disagree on the id of a resource that res/ defines. */
    static void checkIds(Path generated, Path committed) throws IOException {
        Map<String, String> a = ids(generated), b = ids(committed);
        List<String> bad = new ArrayList<>();
        // Only names found in both maps are compared, so an id that only one side has is ignored.
        // Committed string.title 0x7f0b0001 against aapt's 0x7f0b0002 adds "string.title
        // 0x7f0b0001 vs aapt 0x7f0b0002".
        for (var e : b.entrySet()) if (a.containsKey(e.getKey()) && !e.getValue().equals(a.get(e.getKey()))) bad.add(e.getKey() + " " + e.getValue() + " vs aapt " + a.get(e.getKey()));
        if (!bad.isEmpty()) throw new IllegalStateException("R.java ids differ from res/values/public.xml: " + bad);
    }

    /**
     * Reads R.java as text. Each class declaration sets the current class, and each int with a hex
     * value is stored as class.field, so app_name inside class string becomes string.app_name.
     * Fields with decimal values are not matched.
     */
    static Map<String, String> ids(Path r) throws IOException {
        Map<String, String> m = new HashMap<>(); String cls = "";
        Matcher c = Pattern.compile("class (\\w+)|int (\\w+) ?= ?(0x[0-9a-fA-F]+)").matcher(Files.readString(r));
        while (c.find()) if (c.group(1) != null) cls = c.group(1); else m.put(cls + "." + c.group(2), c.group(3).toLowerCase());
        return m;
    }

    /** Unpacks one AAR once; returns its package name. */
    static String unpack(Path aar, Path classesOut, Path resOut) throws IOException {
        // The stamp name carries the output folder name. An AAR that moves between main and test
        // is therefore unpacked again into its new folder.
        Path stamp = resOut.resolve(".unpacked-" + classesOut.getFileName());
        Path pkgFile = resOut.resolve("package.txt");
        // A cached AAR returns the package that an earlier run saved, without opening the zip.
        if (Files.exists(stamp) && Files.exists(classesOut)) return Files.readString(pkgFile).trim();
        Files.createDirectories(resOut); Files.createDirectories(classesOut);
        String pkg = "";
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and any jar under libs/ are jars inside the AAR, so they are
                // unzipped again into the class folder.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = z.getInputStream(e)) { unzip(in, classesOut); }
                } else if (n.startsWith("res/")) {
                    Path dst = resOut.resolve(n); Files.createDirectories(dst.getParent());
                    byte[] data = z.getInputStream(e).readAllBytes();
                    // Only XML resources are rewritten; images and other files are written byte
                    // for byte.
                    if (n.endsWith(".xml")) data = fixRes(new String(data, "UTF-8")).getBytes("UTF-8");
                    Files.write(dst, data);
                } else if (n.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        // The stamp is written last, so an unpack that throws partway is redone in full on the
        // next run.
        Files.writeString(pkgFile, pkg);
        Files.writeString(stamp, "");
        return pkg;
    }

    /** aapt 1 with the API 29 framework takes neither <id name=…/> in values nor attributes newer than API 29. */
    static String fixRes(String s) {
        // Rewrites the self-closing form, so <id name="toolbar"/> becomes <item type="id"
        // name="toolbar"/>. The next line does the same for an empty open and close pair.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // This line and the two after it drop android:lStar as an attribute, as a style item and
        // as a declared attr.
        s = s.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        s = s.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
        s = s.replaceAll("<attr name=\"android:lStar\"\s*/>", "");
        return s;
    }

    static void unzip(InputStream in, Path out) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Folders are made on demand from each file's parent. Jar manifests are skipped
                // because they would otherwise overwrite one another in the shared class folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
                Path dst = out.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the output folder, such as ../x.class, is
                // skipped.
                if (!dst.startsWith(out)) continue;
                Files.createDirectories(dst.getParent());
                // Many jars and later runs write into the same folder, so a class in a later jar
                // replaces an earlier one.
                Files.copy(z, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        // NOFOLLOW_LINKS makes a dangling link count as present, so it still gets removed.
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return;
        // Reverse order puts each child before its parent folder, so each folder is already
        // emptied when its turn comes. A failed delete is ignored.
        try (var walk = Files.walk(p)) { walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }
}
