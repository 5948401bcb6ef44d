/*
 * Checks the plug-in's rule database through TrashDatabase2 and the directory helpers of
 * TrashDatabaseReader. Before each test, setUp initialises the ClearPlugin singleton with no
 * plug-in manager, queries its clear module and marks external storage mounted. The first test
 * reads known entries and then matches a scanned folder tree against the rules. The second checks
 * what unknown keys return, and what the listing and move helpers report for a small folder under
 * the cache directory.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.qihoo360.mobilesafe.opti.jni.dex.TrashClearDatabaseNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The rule database the plug-in ships, read through the native stand-in that loadLibrary
 * extracts and loads.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashDatabaseTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ClearPlugin.getInstance().init(context, null);
        // The query result is not kept; only the call's effect on the plug-in matters to these
        // tests.
        ClearPlugin.getInstance().query(com.qihoo360.mobilesafe.opti.i.IClearModule.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void entryOfAPackageAndTheEntryOfAFolderTree() throws Exception {
        // Opening the database is expected to have loaded the native reader and extracted
        // o_c_m_db_en.dat into the files directory, which the next two checks confirm.
        TrashDatabase2 db = new TrashDatabase2(context);
        assertTrue(TrashClearDatabaseNative.isLoaded());
        assertTrue(new File(context.getFilesDir(), "o_c_m_db_en.dat").exists());

        // Copied into an ArrayList so the comparison with List.of is list equality whatever
        // collection getIdsByKey returns; the lite package maps to the single id 2.
        List<Integer> ids = new ArrayList<>(db.getIdsByKey("com.example.player.lite"));
        assertEquals(List.of(2), ids);
        ScanCategory player = db.loadEntry(2);
        assertEquals("Music player", player.title);
        assertEquals(List.of(PathKey.fromPath("musicplayer")), player.pathKeys);
        assertEquals(List.of("com.example.player", "com.example.player.lite"), player.labels);
        assertEquals(2, player.subItems.size());
        assertEquals(List.of(PathKey.fromPath("songs")), player.subItems.get(1).pathKeys);
        assertEquals(2, player.subItems.get(1).uninstalledLevel);

        // Two files lie under folders the rules know and one under Unknown, which the expected
        // result leaves out.
        File root = Environment.getExternalStorageDirectory();
        TestHost.write(new File(root, "GalleryApp/cache/a.jpg"), 100);
        TestHost.write(new File(root, "BrowserData/files/download/b.zip"), 100);
        TestHost.write(new File(root, "Unknown/c.txt"), 100);
        FileNode tree = FileTreeScanner.scanFolders(context, null);
        List<TrashItem> items = db.buildTrashList(tree, 1);
        // Sorted by path so the checks do not depend on the order buildTrashList returns; items
        // carry the rule folder, so GalleryApp/cache/a.jpg comes back as GalleryApp.
        items.sort((a, b) -> a.path.compareTo(b.path));
        assertEquals(2, items.size());
        assertEquals("BrowserData/files", items.get(0).path);
        assertEquals("GalleryApp", items.get(1).path);
        assertEquals("Gallery", items.get(1).name);
        assertEquals(List.of("BrowserData/files/download"), db.getDownloadDirNames().subList(0, 1));
        assertEquals(4, db.getIdByName("Map tiles"));
    }

    @Test
    public void unknownKeysGiveEmptyResultsAndListingsCountWhatIsThere() throws Exception {
        TrashDatabase2 db = new TrashDatabase2(context);
        assertTrue(db.getIdsByKey("com.example.unknown").isEmpty());
        assertNull(db.loadEntry(99));
        assertEquals(-1, db.getIdByName("No such entry"));
        assertTrue(db.matchMd5s(new ArrayList<>(List.of(PathKey.fromPath("unknown")))).isEmpty());
        assertTrue(db.getCloudStrings().isEmpty());

        File dir = new File(context.getCacheDir(), "listing");
        TestHost.write(new File(dir, "one.log"), 10);
        TestHost.write(new File(dir, "two.log"), 32);
        new File(dir, "sub").mkdirs();
        // One-element arrays act as out-parameters: the two logs give 10 + 32 = 42 bytes and sub
        // is the one folder, while the returned list holds two entries.
        long[] size = new long[1];
        long[] folders = new long[1];
        List<DirEntry> entries = TrashDatabaseReader.loadEntriesWithTimes(dir.getAbsolutePath(), 2, size, folders);
        assertEquals(42, size[0]);
        assertEquals(1, folders[0]);
        assertEquals(2, entries.size());
        // A missing directory gives null rather than an empty list.
        assertNull(TrashDatabaseReader.loadEntries(new File(dir, "missing").getAbsolutePath(), 10));
        // A return of 0 goes with a successful move, after which one.log is found under moved.
        assertEquals(0, TrashDatabaseReader.moveFolder(dir.getAbsolutePath(), new File(context.getCacheDir(), "moved").getAbsolutePath()));
        assertTrue(new File(context.getCacheDir(), "moved/one.log").exists());
    }
}
