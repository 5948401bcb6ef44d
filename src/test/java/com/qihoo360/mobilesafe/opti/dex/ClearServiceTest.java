/*
 * Tests the root clear service on temporary folders: folder statistics by extras code,
 * dalvik-cache residue detection, deletion by action code, the helper's self-termination once its
 * scan and clear sessions end, and that nothing is started without root.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The privileged clear service through its own binder wire format, run in-process on folders of
 * this machine, and the helper's command line.
 */
@RunWith(RobolectricTestRunner.class)
public class ClearServiceTest {
    private Context context;
    private IClearRTService service;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
        // Tests call the proxy, not the service itself, so the binder encoding is exercised too.
        service = new ClearRTServiceProxy(new ClearRTService());
        dir = new File(context.getCacheDir(), "data-log");
    }

    private static Bundle folder(File dir) {
        Bundle in = new Bundle();
        in.putString("dir_path", dir.getAbsolutePath());
        return in;
    }

    @Test
    public void folderSizeCountAndFilesComeThroughTheBinder() throws Exception {
        File a = TestHost.write(new File(dir, "a.log"), 10);
        File b = TestHost.write(new File(dir, "old/b.log"), 20);
        Bundle out = service.getExtras(11, folder(dir));
        // Code 11 counts recursively: the 10- and 20-byte files, one in a subfolder, give size 30
        // and count 2.
        assertEquals(30, out.getLong("size"));
        assertEquals(2, out.getLong("count"));
        assertEquals(List.of(a.getAbsolutePath(), b.getAbsolutePath()),
                out.getStringArrayList("file_path_list").stream().sorted().toList());
        // A missing folder and an unknown code both give null rather than an empty result.
        assertNull(service.getExtras(11, folder(new File(dir, "missing"))));
        assertNull(service.getExtras(99, folder(dir)));
    }

    @Test
    public void dalvikCacheResiduesAreTheFilesWhoseApkIsGone() throws Exception {
        File apk = TestHost.write(new File(context.getCacheDir(), "app/present.apk"), 1);
        File cache = new File(context.getCacheDir(), "dalvik-cache");
        // A dalvik-cache name is the APK's absolute path without its leading slash, slashes turned
        // into '@', plus "@classes.dex"; this one points at an APK that exists.
        TestHost.write(new File(cache, apk.getAbsolutePath().substring(1).replace('/', '@') + "@classes.dex"), 5);
        // Its APK was never written, so only this file and its 7 bytes count as residue.
        File gone = TestHost.write(new File(cache, "data@app@gone-1.apk@classes.dex"), 7);
        Bundle out = service.getExtras(12, folder(cache));
        assertEquals(List.of(gone.getAbsolutePath()), out.getStringArrayList("file_path_list"));
        assertEquals(7, out.getLong("size"));
    }

    @Test
    public void deletesWhatItNamesAndNothingElse() throws Exception {
        TestHost.write(new File(dir, "a.log"), 10);
        TestHost.write(new File(dir, "old/b.log"), 20);
        File outside = TestHost.write(new File(context.getCacheDir(), "keep.log"), 5);
        // Action 21 empties the folder, returning the 2 files deleted, but keeps the folder itself
        // and leaves files outside it.
        assertEquals(2, service.doAction(21, folder(dir)));
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);
        assertTrue(outside.exists());

        File one = TestHost.write(new File(dir, "one.log"), 1);
        File two = TestHost.write(new File(dir, "two.log"), 1);
        Bundle list = new Bundle();
        list.putStringArrayList("file_path_list", new ArrayList<>(List.of(one.getAbsolutePath())));
        // Action 22 deletes only the listed paths; an unknown action returns 0.
        assertEquals(1, service.doAction(22, list));
        assertFalse(one.exists());
        assertTrue(two.exists());
        assertEquals(0, service.doAction(99, list));
    }

    @Test
    public void helperEndsItselfWhenNoSessionIsOpen() throws Exception {
        ShadowProcess.clearKilledProcesses();
        service.getPathCount("scan");
        service.getPathSize("scan");
        service.getPathCount("clear");
        // After scan's count and size and clear's count, the clear session is still open, so two
        // idle minutes must not end the process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        service.getPathSize("clear");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Once clear's size call closes the last session, the delayed check kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutRootNoHelperIsStartedOrReached() {
        // Without root the runner and the entry point must return without starting a helper, and
        // the connector gives null and leaves installing false.
        new DexTaskRunner(new String[]{"command_unknown"}).execute();
        DexEntry.main(new String[0]);
        assertNull(new ClearServiceConnector().connect(context));
        assertFalse(ClearServiceConnector.installing);
    }
}
