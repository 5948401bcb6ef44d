/*
 * These tests cover the residue scan, the APK finder and two DexScanUtils lookups, all reached
 * through the module that AppEnvironment returns. setUp starts the host and installs
 * com.example.gallery at version code 5 ("1.5"), and the APK tests compare file versions against
 * that install. The APKs are real packages built by the aapt tool from a one-element manifest, so
 * the finder parses them like files on a device. Each build asserts an exit code of 0, so a test
 * stops early if aapt fails.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.qihoo360.mobilesafe.opti.i.IClearModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The residue scan after an uninstall, the APK finder and DexScanUtils' lookups, as the host takes
 * them from the module.
 */
@RunWith(RobolectricTestRunner.class)
public class ResidueAndApkTest {
    private Context context;
    private IClearModule module;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        module = AppEnvironment.getInstance();
        install("com.example.gallery", 5, "1.5");
    }

    /**
     * Sets the version fields the APK tests compare against. Unlike TestHost.install, it registers
     * no package stats.
     */
    private void install(String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** A real APK file, built by aapt from a manifest. */
    private File apk(String path, String packageName, int versionCode, String versionName) throws Exception {
        // The manifest sits in a fresh temporary directory outside the storage root, so only the
        // built APK lands where scans look.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionName + "\"><application android:label=\"" + packageName + "\"/></manifest>");
        File out = new File(TestHost.root(), path);
        out.getParentFile().mkdirs();
        // Needs aapt on the PATH and the framework resource APK at that path. -f overwrites an
        // earlier output file.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return out;
    }

    @Test
    public void residueOfAnUninstalledAppIsFoundAndCleaned() throws Exception {
        TestHost.write("MusicPlayer/lyrics/song.lrc", 300);
        TestHost.write("MusicPlayer/songs/track.mp3", 500);
        TestHost.write("MusicPlayer/notes.txt", 20);
        TrashScanTask residue = module.getResidueScan();
        // com.example.player is not installed, so its folder is scanned as residue.
        List<TrashItem> items = residue.scanPaths(List.of("com.example.player"));
        assertEquals(1, items.size());
        TrashItem player = items.get(0);
        assertEquals(33, player.type);
        assertEquals("MusicPlayer", player.path);
        // The files add up to 300 + 500 + 20 = 820, so this asserts a lower bound of 800 on the
        // item's size.
        assertTrue(player.size >= 800);

        // The other files go, the unchecked songs stay, also when the same items are cleaned again.
        for (TrashItem sub : player.subItems) {
            // The |= keeps any child that is already checked and adds only "Other files".
            sub.checked |= "Other files".equals(sub.name);
        }
        residue.cleanItems(items);
        // The second clean runs on the same items after their files are gone. It must end in the
        // same state and still leave the unchecked songs.
        residue.cleanItems(items);
        assertFalse(new File(TestHost.root(), "MusicPlayer/lyrics/song.lrc").exists());
        assertFalse(new File(TestHost.root(), "MusicPlayer/notes.txt").exists());
        assertTrue(new File(TestHost.root(), "MusicPlayer/songs/track.mp3").exists());
    }

    @Test
    public void residueScanErrorPaths() throws Exception {
        TrashScanTask residue = module.getResidueScan();
        // An empty package list gives null, while an unknown package gives an empty list.
        assertNull(residue.scanPaths(new ArrayList<>()));
        assertTrue(residue.scanPaths(List.of("com.example.unknown")).isEmpty());
    }

    @Test
    public void findApksKeepsTheOnesToClean() throws Exception {
        File older = apk("Download/old.apk", "com.example.gallery", 4, "1.4");
        File same = apk("Download/same.apk", "com.example.gallery", 5, "1.5");
        File other = apk("Download/other.apk", "com.example.absent", 1, "1.0");
        File backup = apk("backup/apps/kept.apk", "com.example.absent", 1, "1.0");
        // 100 zero bytes under an .apk name, not a real package. The finder still keeps it.
        File broken = TestHost.write("Download/broken.apk", 100);
        // Beside the storage root, its name starting with the root's own.
        File beside = new File(TestHost.root().getParentFile(), TestHost.root().getName() + "-old.apk");
        // If the root were named sdcard, this file would be sdcard-old.apk beside it. Its path
        // string begins with the root's path, yet it lies outside the root.
        Files.copy(other.toPath(), beside.toPath());
        List<File> found = module.getApkFinder().findApks(List.of(older, same, other, backup, broken, beside));
        // Kept: the older version (4 against installed 5), the same version, the absent package,
        // the broken file and the file beside the root. Only the copy under backup/apps is left
        // out.
        assertTrue(found.containsAll(List.of(older, same, other, broken, beside)));
        assertFalse(found.contains(backup));
    }

    @Test
    public void copiesOfInstalledAppsAreFoundAndDeleted() throws Exception {
        File copy = apk("Download/gallery-1.5.apk", "com.example.gallery", 5, "1.5");
        apk("Download/gallery-1.4.apk", "com.example.gallery", 4, "1.4");
        // A second app's copy, found in the folder that held the first.
        install("com.example.notes", 20, "2.0");
        File notesCopy = apk("Download/notes-2.0.apk", "com.example.notes", 20, "2.0");
        ApkFinder finder = module.getApkFinder();
        // Only copies whose version matches the installed one are reported, so gallery-1.4 is not.
        // The unknown package adds nothing, and results follow the order of the package list.
        List<TrashItem> copies = finder.scanPackages(List.of("com.example.gallery", "com.example.notes", "com.example.unknown"));
        assertEquals(2, copies.size());
        assertEquals(copy.getAbsolutePath(), copies.get(0).path);
        assertEquals(notesCopy.getAbsolutePath(), copies.get(1).path);

        // deleteFiles returns 0 for this run, in which both files are removed.
        assertEquals(0, finder.deleteFiles(copies));
        assertFalse(copy.exists());
        assertFalse(notesCopy.exists());
    }

    @Test
    public void rulePathsByFlagAndIdsByName() throws Exception {
        TestHost.write("GalleryApp/edits/step1.bin", 10);
        // The file is written first, so the edits folder exists when flag 5 is looked up.
        assertEquals(List.of("GalleryApp/edits"), DexScanUtils.scanTrashPaths(5, context));
        assertEquals(4, DexScanUtils.queryDexValue("Map tiles", context));
        // A name with no entry gives -1.
        assertEquals(-1, DexScanUtils.queryDexValue("No such entry", context));
    }
}
