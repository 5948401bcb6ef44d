/*
 * These tests run the junk scanners over files written under the emulated storage root and check
 * the TrashItem trees they report. scanJunk builds a JunkScanner2 from the loaded rule paths, the
 * storage roots and the installed package names, runs a scan and then a rescan, and indexes every
 * delivered item by path. children then indexes one item's sub-items by name. setUp installs
 * com.example.gallery before any files are written, so a gallery folder is scanned as an installed
 * app's data, while a folder of a package that is not installed is scanned as leftovers.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app junk of the rule database and the rule file, found by the scanners as DexOptimizeTask
 * configures and calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkScannerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        TestHost.install(context, "com.example.gallery", 0);
    }

    /**
     * Keeps only the items. Start, finish and path notices are ignored, so a test sees what
     * arrived but not whether or how the scan ended.
     */
    static TaskListener collect(List<TrashItem> items) {
        return new TaskListener() {
            public void onStarted() {
            }

            public void onItemResult(TrashItem item) {
                items.add(item);
            }

            public void onFinished(int status) {
            }

            public void onPathFound(int progress, int max, String path) {
            }
        };
    }

    private Map<String, TrashItem> scanJunk() {
        List<TrashItem> items = new ArrayList<>();
        JunkScanner2 scanner = new JunkScanner2(context);
        // Asks for types 32 and 33. In the first test the gallery comes back as type 321 and the
        // music player leftovers as type 33.
        scanner.configure(11, new int[]{32, 33}, collect(items));
        scanner.setScanConfig(PathInfoLoader.load(context), CommonUtils.getStorageRoots(context),
                DexScanUtils.getInstalledPackageNames(context));
        scanner.startScan();
        // The rescan runs on the same scanner after startScan, so the list holds what both passes
        // delivered. When a path repeats, the later item replaces the earlier one in the map.
        scanner.rescanItems();
        Map<String, TrashItem> byPath = new HashMap<>();
        for (TrashItem item : items) {
            byPath.put(item.path, item);
        }
        return byPath;
    }

    private static Map<String, TrashItem> children(TrashItem item) {
        Map<String, TrashItem> byName = new HashMap<>();
        for (TrashItem sub : item.subItems) {
            byName.put(sub.name, sub);
        }
        return byName;
    }

    @Test
    public void cacheOfAnInstalledAppAndLeftoversOfAnUninstalledOne() throws Exception {
        TestHost.write("GalleryApp/cache/a.jpg", 100);
        TestHost.write("GalleryApp/cache/b.jpg", 50);
        TestHost.write("MusicPlayer/lyrics/song.lrc", 300);
        TestHost.write("MusicPlayer/notes.txt", 20);

        Map<String, TrashItem> items = scanJunk();
        TrashItem gallery = items.get("GalleryApp");
        assertEquals(321, gallery.type);
        assertEquals("com.example.gallery", gallery.packageName);
        // 150 is a.jpg (100) plus b.jpg (50), both in the one cache child below.
        assertEquals(150, gallery.size);
        assertEquals(2, gallery.modifiedTime);
        TrashItem cache = children(gallery).get("Thumbnail cache");
        assertEquals(150, cache.size);
        assertTrue(cache.checked);

        TrashItem player = items.get("MusicPlayer");
        assertEquals(33, player.type);
        TrashItem lyrics = children(player).get("Lyrics");
        TrashItem others = children(player).get("Other files");
        assertEquals(300, lyrics.size);
        assertTrue(lyrics.checked);
        // notes.txt alone gives 20 bytes, so this is a lower bound and leaves room for anything
        // else counted into the child.
        assertTrue(others.size >= 20);
        // The parent's size and modifiedTime are each the sum over its two children, for example
        // 300 from the lyrics plus the other files' size.
        assertEquals(lyrics.size + others.size, player.size);
        assertEquals(lyrics.modifiedTime + others.modifiedTime, player.modifiedTime);
    }

    @Test
    public void expiredFilesAreSplitOffAndIgnoredFoldersSkipped() throws Exception {
        TestHost.write("GalleryApp/backup/new.jpg", 70);
        File old = TestHost.write("GalleryApp/backup/old.jpg", 80);
        // This is 40 days in milliseconds: 40 × 24 × 3600 × 1000 = 3,456,000,000. That is above
        // the int range, which is why the first factor is a long literal.
        old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        TestHost.write("MusicPlayer/lyrics/song.lrc", 300);
        // Ignoring the folder must drop the whole MusicPlayer item, which the assertNull below
        // checks.
        ConfigStore.getInstance(context).addIgnorePath("MusicPlayer");
        try {
            Map<String, TrashItem> items = scanJunk();
            Map<String, TrashItem> gallery = children(items.get("GalleryApp"));
            // The fresh 70-byte file stays in an unchecked "Photo backup". The 40-day-old 80-byte
            // file is split into its own entry, which is checked.
            assertEquals(70, gallery.get("Photo backup").size);
            assertFalse(gallery.get("Photo backup").checked);
            assertEquals(80, gallery.get("Photo backup[[[30]]]").size);
            assertTrue(gallery.get("Photo backup[[[30]]]").checked);
            assertNull(items.get("MusicPlayer"));
        } finally {
            // Runs even when an assertion fails, so the ignore entry does not carry over.
            ConfigStore.getInstance(context).removeIgnorePath("MusicPlayer");
        }
    }

    @Test
    public void ruleFileRuleGivesItsFiles() throws Exception {
        TestHost.install(context, "com.example.editor", 0);
        TestHost.write("PhotoEditor/export/draft_1.png", 50);
        TestHost.write("PhotoEditor/export/final.png", 60);
        List<TrashItem> items = new ArrayList<>();
        // The rule file scanner runs on its own here, given the storage roots but no list of
        // installed names.
        RuleFileScanner scanner = new RuleFileScanner(context, new RuleConfigLoader(context, 3),
                CommonUtils.getStorageRoots(context));
        scanner.configure(-1, null, collect(items));
        scanner.execute();
        // Only draft_1.png is reported, as a single 50-byte item. final.png, in the same folder,
        // is not.
        assertEquals(1, items.size());
        TrashItem drafts = items.get(0);
        assertEquals(324, drafts.type);
        assertEquals("Exported drafts", drafts.name);
        assertEquals(50, drafts.size);
        assertEquals(List.of(new File(TestHost.root(), "PhotoEditor/export/draft_1.png").getAbsolutePath()),
                drafts.filePaths);
    }

    @Test
    public void rulesFillAnEntryThatHasNoSubEntries() throws Exception {
        // Both rule files go into the app's files directory before the package is installed and
        // before any scan runs.
        Files.writeString(new File(context.getFilesDir(), "o_c_m_db_en.dat").toPath(),
                "E|5|com.example.notes|Notes|Files of the notes app|1|2|1|0|NotesApp\n");
        Files.writeString(new File(context.getFilesDir(), "o_c_adp.dat").toPath(),
                "2;NotesApp;drafts;Old drafts;0;1;Old drafts;5\n");
        TestHost.install(context, "com.example.notes", 0);
        TestHost.write("NotesApp/drafts/d1.txt", 40);

        assertEquals(40, children(scanJunk().get("NotesApp")).get("Old drafts").size);
        // Rule flag 5 yields the rule's folder relative to the storage root.
        assertEquals(List.of("NotesApp/drafts"), DexScanUtils.scanTrashPaths(5, context));
        // After the package is removed, the same folder is leftovers. The residue scan must still
        // fill in the rule's 40-byte child.
        shadowOf(context.getPackageManager()).deletePackage("com.example.notes");
        TrashItem residue = AppEnvironment.getInstance().getResidueScan().scanPaths(List.of("com.example.notes")).get(0);
        assertEquals(40, children(residue).get("Old drafts").size);
    }

    @Test
    public void aParentsCountGoesToItsChildrenWhenItsPackagesChildHasNone() {
        TrashItem parent = new TrashItem();
        parent.packageName = "com.example.notes";
        parent.count = 3;
        TrashItem child = new TrashItem();
        child.extraPaths = new ArrayList<>(List.of("com.example.notes"));
        parent.subItems = new ArrayList<>(List.of(child));
        // The child's extraPaths holds the parent's package name and its count starts at 0, so it
        // takes the parent's count of 3.
        TrashScanner.propagateCount(new ArrayList<>(List.of(parent)));
        assertEquals(3, child.count);
    }
}
