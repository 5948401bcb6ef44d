package com.qihoo360.plugin.clear;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.qihoo360.i.IPluginManager;
import com.qihoo360.mobilesafe.opti.dex.ClearPlugin;
import com.qihoo360.mobilesafe.opti.dex.DexCleanTask;
import com.qihoo360.mobilesafe.opti.i.IClearModule;
import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackClear;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackScan;
import com.qihoo360.mobilesafe.opti.i.whitelist.UserBWRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's part, with Robolectric as the Android host: it loads the plug-in as the host does,
 * takes the clear module and runs the job named by -Djob on the input named by -Dinput.
 * Run: mvn -B test -Dtest=HostExample -Djob=module
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        IPluginManager manager = new IPluginManager() { };
        System.out.println("Entry.create: " + Entry.create(context, manager));
        System.out.println("Entry.getModule: " + Entry.getModule(context, null, null));

        // Behind the signature check, started as Entry.create does once the check passes.
        ClearPlugin plugin = ClearPlugin.getInstance();
        plugin.init(context, manager);
        IClearModule module = (IClearModule) plugin.query(IClearModule.class);
        String job = System.getProperty("job", "module");
        String input = System.getProperty("input", "");
        switch (job) {
            case "process":
                runProcessClear(context, module, input.isEmpty() ? "com.example.game,com.example.music" : input);
                break;
            default:
                System.out.println("module: " + module);
        }
    }

    /**
     * The device runs one process of this machine (a real pid) for each named package; the plug-in
     * scans them, clears what it selected, then keeps the first package through the user's list.
     */
    private static void runProcessClear(Context context, IClearModule module, String packages) throws Exception {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<Process> children = new ArrayList<>();
        for (String name : packages.split(",")) {
            Process child = new ProcessBuilder("sleep", "30").start();
            children.add(child);
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name,
                    (int) child.pid(), new String[]{name});
            info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            processes.add(info);
        }
        Thread.sleep(200);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        DexCleanTask task = module.getProcessClear();
        List<String> selected = printScan(task);

        List<String> done = new ArrayList<>();
        task.clear(selected, 1, new ICallbackClear() {
            public void onStart() { System.out.println("clear started"); }
            public void onProgress(int progress, int max, String packageName, int memoryKb) {
                System.out.println("cleared " + progress + "/" + max + " " + packageName + " " + memoryKb + " KB");
            }
            public void onFinished(int status) {
                synchronized (done) {
                    done.add("finished " + status);
                    done.notify();
                }
            }
        });
        synchronized (done) {
            while (done.isEmpty()) {
                done.wait(10000);
            }
        }
        System.out.println("clear " + done.get(0));

        UserBWRecord keep = new UserBWRecord();
        keep.packageName = packages.split(",")[0];
        module.getUserBWList().insert(keep);
        System.out.println("kept by the user: " + keep.packageName);
        printScan(task);
        module.getUserBWList().remove(keep);
        task.destroy();
        children.forEach(Process::destroy);
    }

    private static List<String> printScan(DexCleanTask task) {
        List<String> selected = new ArrayList<>();
        boolean[] finished = {false};
        task.scan(1, new ICallbackScan() {
            public void onStart() { System.out.println("scan started"); }
            public void onProgress(int progress, int max, String packageName) { }
            public void onFoundItem(AppPackageInfo item) {
                System.out.println("  " + item.packageName + " pids=" + Arrays.toString(item.pids) + " memory="
                        + item.usedMemory + " KB rule=" + item.flag + (item.userSelection == 1 ? " selected" : " kept"));
                if (item.userSelection == 1) {
                    selected.add(item.packageName);
                }
            }
            public void onFinished(int status) {
                System.out.println("scan finished " + status);
                finished[0] = true;
            }
        });
        while (!finished[0]) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return selected;
    }
}
