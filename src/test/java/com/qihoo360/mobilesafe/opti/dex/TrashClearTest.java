/*
 * These tests run the trash manager's clear through the module and check both the callback events
 * and which files remain on two storage roots. setUp mounts a second root and writes the same mix
 * every time: twelve cache images and an APK in the gallery folder, a backup image, music
 * leftovers, a temp file and an 11 MiB video, plus one empty cache image on the second root. scan
 * runs scanTrash on a worker while the main looper is pumped, and clear passes the resulting items
 * to clearTrash the same way. The whitelist tests save items marked done into the ConfigStore,
 * reload it and rescan to see how those items come back.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qihoo360.mobilesafe.opti.i.IClearModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The trash clear and the trash whitelist as the host runs them through the module.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashClearTest {
    /**
     * The type list passed to every scanTrash call here.
     */
    private static final int[] TYPES = {32, 33, 35, 36};
    private Context context;
    private IClearModule module;
    private TrashManager manager;
    /**
     * The second storage root. Its own gallery and music files must be cleared along with the
     * first root's.
     */
    private File root2;

    /**
     * Records every callback as a string. The methods are synchronized because the callbacks
     * arrive on worker threads.
     */
    static class Cleared implements ScanListener {
        final List<String> events = new ArrayList<>();

        public synchronized void onStarted() {
            events.add("started");
        }

        public synchronized void onFinished(int status) {
            events.add("finished " + status);
        }

        public synchronized void onItemFound(int index, int total, TrashItem item) {
            events.add(item.type + " " + item.name);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        root2 = TestHost.mountSecondRoot(context);
        TestHost.install(context, "com.example.gallery", 0);
        for (int i = 0; i < 12; i++) {
            TestHost.write("GalleryApp/cache/" + i + ".jpg", 100);
        }
        TestHost.write("GalleryApp/cache/setup.apk", 100);
        TestHost.write("GalleryApp/backup/new.jpg", 70);
        TestHost.write("MusicPlayer/lyrics/song.lrc", 300);
        TestHost.write("tmp/x.tmp", 10);
        // 11 × 1024 × 1024 = 11,534,336 bytes. The end-state check requires that this file
        // survives.
        TestHost.write("Movies/big.mp4", 11 * 1024 * 1024);
        // A zero-byte file on the second root that must still be deleted.
        TestHost.write(new File(root2, "GalleryApp/cache/other.jpg"), 0);
        module = AppEnvironment.getInstance();
        manager = module.getTrashManager();
    }

    private List<TrashItem> scan() throws Exception {
        TrashManagerTest.Events events = new TrashManagerTest.Events();
        // onWorker keeps the main looper running, so results posted to it reach the events list
        // before the worker ends.
        TestHost.onWorker(() -> manager.scanTrash(11, TYPES, null, events));
        return events.items;
    }

    private Cleared clear(List<TrashItem> items) throws Exception {
        Cleared cleared = new Cleared();
        TestHost.onWorker(() -> manager.clearTrash(items, cleared));
        // The file lists go to the deleter's own thread.
        for (int i = 0; i < 500 && exists(TestHost.root(), "tmp/x.tmp"); i++) {
            Thread.sleep(10);
        }
        return cleared;
    }

    private static boolean exists(File root, String path) {
        return new File(root, path).exists();
    }

    private void assertClearedEndState() {
        File root = TestHost.root();
        assertFalse(exists(root, "GalleryApp/cache/0.jpg"));
        assertFalse(exists(root2, "GalleryApp/cache/other.jpg"));
        assertFalse(exists(root, "MusicPlayer/lyrics/song.lrc"));
        assertFalse(exists(root, "tmp/x.tmp"));
        assertTrue(exists(root, "Movies/big.mp4"));
    }

    @Test
    public void clearDeletesTheCheckedItemsUnderEveryRoot() throws Exception {
        TestHost.write("MusicPlayer/songs/a.mp3", 50);
        TestHost.write(new File(root2, "MusicPlayer/songs/b.mp3"), 50);
        TestHost.write(new File(root2, "MusicPlayer/notes.txt"), 20);
        List<TrashItem> items = scan();
        // The residue's other files go, its unchecked songs stay on every root.
        find(find(items, 33, "MusicPlayer").subItems, 33, "MusicPlayer").checked = true;
        Cleared cleared = clear(items);
        assertEquals("started", cleared.events.get(0));
        assertEquals("finished 1", cleared.events.get(cleared.events.size() - 1));
        // During the clear, an item of type 361 with a null name is reported.
        assertTrue(cleared.events.contains("361 null"));
        // Exactly one finish notice, and it is the last event.
        assertEquals(1, cleared.events.stream().filter(e -> e.startsWith("finished")).count());
        assertClearedEndState();
        // Unchecked content stays: the backup image and the APK in the cache folder.
        assertTrue(exists(TestHost.root(), "GalleryApp/backup/new.jpg"));
        assertTrue(exists(TestHost.root(), "GalleryApp/cache/setup.apk"));
        assertFalse(exists(root2, "MusicPlayer/notes.txt"));
        assertTrue(exists(TestHost.root(), "MusicPlayer/songs/a.mp3"));
        assertTrue(exists(root2, "MusicPlayer/songs/b.mp3"));
    }

    @Test
    public void moveClearEndsTheSameThroughTheTempFolder() throws Exception {
        // The option is set before the scan and before the clear, and it affects the path the
        // clear takes.
        manager.putOption("MoveClear", "1");
        // Removing the backup image leaves only checked content in GalleryApp, so the folder can
        // move whole.
        new File(TestHost.root(), "GalleryApp/backup/new.jpg").delete();
        clear(scan());
        assertClearedEndState();
        // The app's folder, all of it checked, went to the temp folder whole, was deleted there
        // and made anew empty.
        assertEquals(0, new File(TestHost.root(), "GalleryApp").list().length);
        assertFalse(new File(TestHost.root(), TempDirManager.getTempDirPath(context)).exists());
    }

    @Test
    public void cancelStopsBeforeTheNextItem() throws Exception {
        List<TrashItem> items = scan();
        Cleared cleared = new Cleared() {
            @Override
            public synchronized void onItemFound(int index, int total, TrashItem item) {
                super.onItemFound(index, total, item);
                // Cancels from inside the first item notice.
                manager.cancelClear();
            }
        };
        TestHost.onWorker(() -> manager.clearTrash(items, cleared));
        // Exactly: started, one item, and finished 0. No second item follows the cancel.
        assertEquals(List.of("started", cleared.events.get(1), "finished 0"), cleared.events);
    }

    @Test
    public void whitelistedItemComesBackDoneUntilRemovedAndSurvivesARead() throws Exception {
        ConfigStore whitelist = module.getTrashWhiteList();
        TrashItem cache = cacheOf(scan());
        // Marking the item done and saving puts it on the whitelist, and reload makes the next
        // scan see it.
        cache.done = true;
        whitelist.save(List.of(cache));
        whitelist.reload();
        TrashItem again = cacheOf(scan());
        assertTrue(again.done);
        // A whitelisted item comes back done and unchecked.
        assertFalse(again.checked);
        Constructor<ConfigStore> read = ConfigStore.class.getDeclaredConstructor(Context.class);
        read.setAccessible(true);
        // A new instance built through the private constructor reads the saved file afresh, apart
        // from the module's store.
        ConfigStore fromFile = read.newInstance(context);
        fromFile.reload();
        assertTrue(fromFile.isWhiteListed(again));

        // Saving the same item with done cleared takes it off the list, so the next scan checks it
        // again.
        again.done = false;
        whitelist.save(List.of(again));
        whitelist.reload();
        TrashItem removed = cacheOf(scan());
        assertFalse(removed.done);
        assertTrue(removed.checked);
    }

    @Test
    public void whitelistedAppCacheAndOtherFilesOfAResidueComeBackDoneAlone() throws Exception {
        // Registers a 64 KiB (65,536-byte) cache, so the scan yields a type 322 item for this
        // package.
        TestHost.install(context, "com.example.notes", 64 * 1024);
        ConfigStore whitelist = module.getTrashWhiteList();
        List<TrashItem> items = scan();
        TrashItem appCache = find(items, 322, null);
        TrashItem others = find(find(items, 33, "MusicPlayer").subItems, 33, "MusicPlayer");
        appCache.done = true;
        others.done = true;
        whitelist.save(List.of(appCache, others));
        whitelist.reload();

        items = scan();
        assertTrue(find(items, 322, null).done);
        TrashItem player = find(items, 33, "MusicPlayer");
        assertTrue(find(player.subItems, 33, "MusicPlayer").done);
        // The whole residue, at the same path, is not kept with its other files.
        whitelist.reload();
        // The whole residue shares its path with the whitelisted child but is not whitelisted
        // itself.
        assertFalse(whitelist.isWhiteListed(player));
    }

    @Test
    public void systemCacheClearFinishesWhenNothingIsFreed() throws Exception {
        TrashItem checked = new TrashItem();
        checked.packageName = "com.example.gallery";
        checked.checked = true;
        TrashItem unchecked = new TrashItem();
        unchecked.packageName = "com.example.notes";
        SystemCacheCleaner cleaner = new SystemCacheCleaner(context);
        Cleared cleared = new Cleared();
        cleaner.setListener(cleared);
        cleaner.clearCaches(List.of(checked, unchecked));
        // The checked package's registered cache size is 0, so nothing is freed. The cleaner
        // reports start and finished 1 with no item between.
        assertEquals(List.of("started", "finished 1"), cleared.events);
        // The package is not recorded as recently cleared.
        assertFalse(SystemCacheCleaner.isRecentlyCleared(context, "com.example.gallery"));
    }

    private static TrashItem find(List<TrashItem> items, int type, String path) {
        for (TrashItem item : items) {
            // Objects.equals lets a null path match items that have no path. The first match wins,
            // and null comes back when none matches.
            if (item.type == type && Objects.equals(path, item.path)) {
                return item;
            }
        }
        return null;
    }

    /** The gallery's thumbnail cache, a child of its 321 item. */
    private static TrashItem cacheOf(List<TrashItem> items) {
        // Throws a NullPointerException if the scan produced no type 321 GalleryApp item.
        return find(find(items, 321, "GalleryApp").subItems, 321, "GalleryApp/cache");
    }

}
