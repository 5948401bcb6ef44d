/*
 * These tests drive the process clear task that the plug-in's clear module returns: the scan of
 * running processes into per-package entries, clear and force stop, cancel, and the user
 * black/white list. Each test sets the running-process list through the Robolectric
 * ActivityManager shadow. Every pid, however, belongs to a real sleep process started here, so the
 * module reads memory and oom_score_adj from /proc. scan and clear turn the task's callbacks into
 * blocking calls: scan pumps the main looper until a successful finish arrives, and clear waits on
 * a monitor that onFinished notifies. setUp fetches the task for each test, and tearDown destroys
 * it and kills the child processes.
 */
package com.qihoo360.mobilesafe.opti.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.qihoo360.mobilesafe.opti.i.IClearModule;
import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackClear;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackScan;
import com.qihoo360.mobilesafe.opti.i.whitelist.IUserBWList;
import com.qihoo360.mobilesafe.opti.i.whitelist.UserBWRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The process clear as the host takes it from the module; the device's running processes are set
 * through ShadowActivityManager over real pids of this machine, whose memory is read for real.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessClearTest {
    private Context context;
    private IClearModule module;
    private DexCleanTask task;
    /**
     * Read by the clear callback. When true, every progress notice cancels the task, which the
     * cancel test uses to stop after the first package.
     */
    private boolean cancelOnProgress;
    /**
     * Every sleep process started by startChild, so tearDown can destroy each one.
     */
    private final List<Process> children = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Behind the signature check, as Entry.create does once it passes.
        ClearPlugin.getInstance().init(context, null);
        module = (IClearModule) ClearPlugin.getInstance().query(IClearModule.class);
        task = module.getProcessClear();
    }

    @After
    public void tearDown() {
        task.destroy();
        children.forEach(Process::destroy);
    }

    /** A process of this machine with memory, its oom_score_adj set as given. */
    private int startChild(int oomScoreAdj) throws Exception {
        // sleep 60 keeps the pid alive longer than a test needs, and tearDown kills it earlier.
        Process child = new ProcessBuilder("sleep", "60").start();
        children.add(child);
        int pid = (int) child.pid();
        // The value is in /proc before the pid is returned, so the scan sees it. The rules test
        // gives 1000 to the processes meant as background and 0 to the others.
        try (FileWriter w = new FileWriter("/proc/" + pid + "/oom_score_adj")) {
            w.write(String.valueOf(oomScoreAdj));
        }
        // Waits until the status file lists VmRSS, so the process has a resident size for the scan
        // to read. The loop has no time limit of its own.
        while (!new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/status"))).contains("VmRSS")) {
            Thread.sleep(10);
        }
        return pid;
    }

    private static RunningAppProcessInfo process(String name, int pid, int importance) {
        // The package list is the process name up to the first colon. For example,
        // "com.example.game:remote" counts for com.example.game, which is how the game gets two
        // pids.
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, pid, new String[]{name.split(":")[0]});
        info.importance = importance;
        // The uid is derived from the pid: pid 12345 gives 10345, so uids stay within 10000 to
        // 10999.
        info.uid = 10000 + pid % 1000;
        return info;
    }

    private void setProcesses(RunningAppProcessInfo... processes) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole list, so calling it with no arguments leaves no running process.
        shadowOf(am).setProcesses(Arrays.asList(processes));
    }

    private Map<String, AppPackageInfo> scan() {
        Map<String, AppPackageInfo> items = new HashMap<>();
        List<String> events = new ArrayList<>();
        task.scan(1, new ICallbackScan() {
            public void onStart() { events.add("start"); }
            public void onProgress(int progress, int max, String packageName) { events.add("progress"); }
            public void onFoundItem(AppPackageInfo item) { items.put(item.packageName, item); }
            public void onFinished(int status) { events.add("finished " + status); }
        });
        // Idles the main looper so that posted callbacks run, for at most 10 s. If no successful
        // finish arrives, the loop stops and the last-event assertion fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("finished 0") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each scan must open with start and end with finished 0. Progress notices, if any, fall
        // in between.
        assertEquals("start", events.get(0));
        assertEquals("finished 0", events.get(events.size() - 1));
        return items;
    }

    private List<String> clear(boolean forceStop, List<String> packages) throws Exception {
        List<String> events = new ArrayList<>();
        ICallbackClear callback = new ICallbackClear() {
            public void onStart() { events.add("start"); }
            public void onProgress(int progress, int max, String packageName, int memoryKb) {
                events.add(progress + "/" + max + " " + packageName);
                if (cancelOnProgress) {
                    task.cancel();
                }
            }
            public void onFinished(int status) {
                // onFinished may run on another thread. It adds the event and notifies under the
                // same lock the caller waits on.
                synchronized (events) {
                    events.add("finished " + status);
                    events.notify();
                }
            }
        };
        // The lock is held while the call starts. A finish from another thread therefore cannot
        // notify before wait releases the lock, so the notice is not lost. wait gives up after 10
        // s and the events collected so far are returned.
        synchronized (events) {
            if (forceStop) {
                task.forceStop(packages, 1, callback);
            } else {
                task.clear(packages, 1, callback);
            }
            events.wait(10000);
        }
        return events;
    }

    @Test
    public void scanReportsKillablePackagesAndKeepsProtectedOnesUnselected() throws Exception {
        // Registers a home activity for com.example.launcher, so it resolves as the device's home
        // app.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        home.activityInfo.applicationInfo = new ApplicationInfo();
        home.activityInfo.applicationInfo.packageName = "com.example.launcher";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // A default record for com.example.notes goes into the user list before the scan, so the
        // scan sees it.
        UserBWRecord keep = new UserBWRecord();
        keep.packageName = "com.example.notes";
        module.getUserBWList().insert(keep);
        // Six processes: two of the game, this app itself at importance 100, the home app, the
        // listed notes app, and systemui.
        setProcesses(process("com.example.game", startChild(0), 400),
                process("com.example.game:remote", startChild(0), 400),
                process(context.getPackageName(), startChild(0), 100),
                process("com.example.launcher", startChild(0), 400),
                process("com.example.notes", startChild(0), 400),
                process("com.android.systemui", startChild(0), 400));

        Map<String, AppPackageInfo> items = scan();
        AppPackageInfo game = items.get("com.example.game");
        // The two pids are game and game:remote, grouped under one package.
        assertEquals(2, game.pids.length);
        assertTrue(game.usedMemory > 0);
        // Only the game is preselected (1). The loop below expects 0 for the four other packages.
        assertEquals(1, game.userSelection);
        for (String kept : new String[]{context.getPackageName(), "com.example.launcher", "com.example.notes",
                "com.android.systemui"}) {
            assertEquals(kept, 0, items.get(kept).userSelection);
        }

        // The list comes back without waiting out its timeout, and at once when no process runs.
        long start = System.currentTimeMillis();
        // getProcessList(1) must give the same package set as the scan.
        assertEquals(items.keySet(), task.getProcessList(1).stream().map(p -> p.packageName).collect(Collectors.toSet()));
        setProcesses();
        assertTrue(task.getProcessList(1).isEmpty());
        // Both getProcessList calls together must finish within 5 s.
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Takes the record out again, so the list the next test sees does not keep it.
        module.getUserBWList().remove(keep);
    }

    @Test
    public void clearKillsSelectedPackagesAndForceStopReports() throws Exception {
        // A package flagged FLAG_SYSTEM that is installed but has no running process.
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.preinstalled";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(system);
        setProcesses(process("com.example.game", startChild(0), 400), process("com.example.video", startChild(0), 400));
        scan();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // A system package is never cleared.
        List<String> events = clear(false, Arrays.asList("com.example.video", "com.example.game", system.packageName));
        // The max is 2 although three names were given. The system package is dropped before
        // counting, and the others keep the input order.
        assertEquals(Arrays.asList("start", "1/2 com.example.video", "2/2 com.example.game", "finished 0"), events);
        // The shadow records the last package passed to killBackgroundProcesses. The game,
        // reported second, is that package.
        assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());

        // com.example.mail is neither running nor scanned, yet force stop still reports it as 1/1
        // and kills it.
        events = clear(true, Arrays.asList("com.example.mail"));
        assertEquals(Arrays.asList("start", "1/1 com.example.mail", "finished 0"), events);
        assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void cancelDuringAClearEndsItAsCancelledOnly() throws Exception {
        setProcesses(process("com.example.game", startChild(0), 400), process("com.example.video", startChild(0), 400));
        scan();
        cancelOnProgress = true;
        List<String> events = clear(false, Arrays.asList("com.example.video", "com.example.game"));
        // Time for a late second notice to arrive.
        Thread.sleep(300);
        // Only the first progress notice arrives, followed by a single finished 1. The game is
        // never reached, and the sleep above gives any second notice time to show up.
        assertEquals(Arrays.asList("start", "1/2 com.example.video", "finished 1"), events);
    }

    @Test
    public void blackWhiteListChangesWhatTheNextScanProtects() throws Exception {
        IUserBWList list = module.getUserBWList();
        setProcesses(process("com.example.chat", startChild(0), 400), process("com.example.shop", startChild(0), 400));
        UserBWRecord white = new UserBWRecord();
        white.packageName = "com.example.chat";
        UserBWRecord grey = new UserBWRecord();
        grey.packageName = "com.example.shop";
        // Only the shop record gets type 6. The chat record keeps its default type.
        grey.type = 6;
        list.insert(white);
        list.insert(grey);
        list.save();
        // After save, the chat record, inserted first, is still first in the list.
        assertEquals("com.example.chat", list.getList().get(0).packageName);
        Map<String, AppPackageInfo> items = scan();
        // The chat package, listed with the default type, scans with flag 6 and unselected. The
        // shop is unselected too.
        assertEquals(6, items.get("com.example.chat").flag);
        assertEquals(0, items.get("com.example.chat").userSelection);
        assertEquals(0, items.get("com.example.shop").userSelection);

        list.remove(white);
        list.remove(grey);
        // With both records removed, the next scan selects both packages and the list is empty.
        items = scan();
        assertEquals(1, items.get("com.example.chat").userSelection);
        assertEquals(1, items.get("com.example.shop").userSelection);
        assertTrue(list.getList().isEmpty());
    }

    @Test
    public void rulesGiveLevelsFromOomAdjSharedUserIdAndImportanceReason() throws Exception {
        // An installed package that shares the android.uid.system user id. Its process runs at adj
        // 0 and is expected to get flag 1.
        PackageInfo shared = new PackageInfo();
        shared.packageName = "com.example.systemtool";
        shared.sharedUserId = "android.uid.system";
        shadowOf(context.getPackageManager()).installPackage(shared);
        RunningAppProcessInfo provider = process("com.example.provider", startChild(0), 400);
        // Marked as a provider in use by a systemui component. The test expects flag 3 and no
        // preselection.
        provider.importanceReasonCode = RunningAppProcessInfo.REASON_PROVIDER_IN_USE;
        provider.importanceReasonComponent = new ComponentName("com.android.systemui", "Client");
        setProcesses(
                // package policy 1, in the background: every process clearable, one a service
                process("com.android.phone", startChild(1000), 400),
                // package policy 2: only the background process is clearable
                process("com.android.providers.media", startChild(1000), 400),
                process("com.android.providers.media:ui", startChild(0), 400),
                process("com.example.systemtool", startChild(0), 400),
                provider);

        Map<String, AppPackageInfo> items = scan();
        AppPackageInfo phone = items.get("com.android.phone");
        // The phone package gets flag 0, type 100 and no clearablePids, even though its process
        // runs at adj 1000.
        assertEquals(0, phone.flag);
        assertEquals(100, phone.type);
        assertNull(phone.clearablePids);
        AppPackageInfo media = items.get("com.android.providers.media");
        assertEquals(2, media.flag);
        assertNotNull(media.clearablePids);
        // The clearable pids start with pids[0], the main media process written with adj 1000,
        // rather than the :ui process at 0. The package stays preselected.
        assertEquals(media.pids[0], media.clearablePids[0]);
        assertEquals(1, media.userSelection);
        assertEquals(1, items.get("com.example.systemtool").flag);
        assertEquals(3, items.get("com.example.provider").flag);
        assertEquals(0, items.get("com.example.provider").userSelection);
    }
}
