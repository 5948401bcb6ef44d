/*
 * Runs trash scans the way a host does and records what the listener receives. setUp starts the
 * host through TestHost, installs two packages with sizes of 2 MiB and 0, writes a set of files
 * and an empty folder, and takes the TrashManager from the AppEnvironment singleton as an
 * IClearModule. scan hands scanTrash to TestHost's worker together with a fresh Events recorder.
 * Each test then checks the call order, the item types per scene (11, 12, 13 and 14), category
 * selection, the package filter or cancellation.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The trash scan as the host runs it through the TrashManager it takes from the module.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashManagerTest {
    private Context context;
    private TrashManager manager;

    /**
     * Every callback is synchronized because the scan may call them from a thread other than the
     * test's; order gets one token per call so tests can check that started comes first and a
     * finished status last.
     */
    static class Events implements TaskListener {
        final List<String> order = new ArrayList<>();
        final List<TrashItem> items = new ArrayList<>();
        int lastProgress = -1;
        boolean progressBackwards;

        public synchronized void onStarted() {
            order.add("started");
        }

        public synchronized void onItemResult(TrashItem item) {
            order.add("item");
            items.add(item);
        }

        public synchronized void onFinished(int status) {
            order.add("finished " + status);
        }

        public synchronized void onPathFound(int progress, int max, String path) {
            order.add("progress");
            // Latches true once any progress value falls below the previous one or exceeds max: 5
            // then 3, or 7 of 6, sets it, and |= keeps it set for the rest of the scan.
            progressBackwards |= progress < lastProgress || progress > max;
            lastProgress = progress;
        }

        /**
         * A TreeSet collapses duplicate types, so several items of one type count once in the
         * comparisons.
         */
        Set<Integer> types() {
            Set<Integer> types = new TreeSet<>();
            for (TrashItem item : items) {
                types.add(item.type);
            }
            return types;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        // The third argument, 2 * 1024 * 1024, reappears as the size of the gallery's type 322
        // item in scene 11.
        TestHost.install(context, "com.example.gallery", 2 * 1024 * 1024);
        TestHost.install(context, "com.example.editor", 0);
        TestHost.write("GalleryApp/cache/a.jpg", 100);
        TestHost.write("MusicPlayer/lyrics/song.lrc", 300);
        TestHost.write("PhotoEditor/export/draft_1.png", 50);
        TestHost.write("Download/old.apk", 1000);
        // 11 * 1024 * 1024 bytes, the size scene 11 reports for the type 35 item.
        TestHost.write("Movies/big.mp4", 11 * 1024 * 1024);
        TestHost.write("tmp/x.tmp", 10);
        TestHost.write("logs/x.log", 10);
        new File(TestHost.root(), "empty/dir").mkdirs();
        // The module is the AppEnvironment singleton itself, cast to its IClearModule side to
        // reach the manager.
        manager = ((IClearModule) AppEnvironment.getInstance()).getTrashManager();
    }

    private Events scan(int scene, int[] types, List<String> filter) throws Exception {
        Events events = new Events();
        // Tests read events straight after this returns, so they depend on onWorker waiting for
        // scanTrash to end.
        TestHost.onWorker(() -> manager.scanTrash(scene, types, filter, events));
        return events;
    }

    /**
     * Gives the first item of the type in arrival order, or null when none came back.
     */
    private static TrashItem find(Events events, int type) {
        for (TrashItem item : events.items) {
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void sceneElevenReportsEveryCategoryInOrder() throws Exception {
        Events events = scan(11, null, null);
        assertEquals("started", events.order.get(0));
        assertEquals("finished 1", events.order.get(events.order.size() - 1));
        assertFalse(events.progressBackwards);
        // Null categories and a null filter give exactly these nine types.
        assertEquals(Set.of(321, 322, 324, 33, 34, 35, 361, 365, 368), events.types());
        TrashItem cache = find(events, 322);
        assertEquals("com.example.gallery", cache.packageName);
        assertEquals(2 * 1024 * 1024, cache.size);
        assertFalse(cache.checked);
        assertEquals(11 * 1024 * 1024, find(events, 35).size);
        assertTrue(find(events, 34).path.endsWith("Download/old.apk"));
        assertEquals("GalleryApp", find(events, 321).path);
        assertEquals("MusicPlayer", find(events, 33).path);
    }

    @Test
    public void categoriesSelectWhatComesBack() throws Exception {
        // Only category 35 is asked for, and each other type checked here from scene 11 must be
        // absent.
        Set<Integer> types = scan(11, new int[]{35}, null).types();
        assertTrue(types.contains(35));
        for (int other : new int[]{321, 322, 33, 34, 361, 365, 368}) {
            assertFalse(types.contains(other));
        }
    }

    @Test
    public void scenesTwelveAndThirteenKeepCheckedOrUncheckedDatabaseItems() throws Exception {
        // With a file now in songs, scene 12 still leaves only the Lyrics sub-item on the player
        // entry, while scene 13 drops the type 321 item and returns every player sub-item
        // unchecked.
        TestHost.write("MusicPlayer/songs/track.mp3", 200);
        TrashItem player = find(scan(12, null, null), 33);
        assertEquals(1, player.subItems.size());
        assertEquals("Lyrics", player.subItems.get(0).name);

        Events unchecked = scan(13, null, null);
        assertEquals(null, find(unchecked, 321));
        for (TrashItem sub : find(unchecked, 33).subItems) {
            assertFalse(sub.name, sub.checked);
        }
    }

    @Test
    public void sceneFourteenScansOnlyTheFilterList() throws Exception {
        // The filter names only the gallery package, so its folder is reported and the music
        // player entry is not.
        Events events = scan(14, null, List.of("com.example.gallery"));
        assertEquals("GalleryApp", find(events, 321).path);
        assertEquals(null, find(events, 33));
    }

    @Test
    public void cancelEndsWithFinishedZero() throws Exception {
        // On each progress callback the listener passes itself to setScanCallback; the test
        // expects this to stop the scan, so the last event is finished 0 and finished 1 never
        // comes.
        Events events = new Events() {
            @Override
            public synchronized void onPathFound(int progress, int max, String path) {
                super.onPathFound(progress, max, path);
                manager.setScanCallback(this);
            }
        };
        TestHost.onWorker(() -> manager.scanTrash(11, null, null, events));
        assertEquals("finished 0", events.order.get(events.order.size() - 1));
        assertFalse(events.order.contains("finished 1"));
    }
}
