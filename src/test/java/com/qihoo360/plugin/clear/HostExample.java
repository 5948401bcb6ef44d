/*
 * Runs one plug-in job on a Robolectric device, with the job and its input read from system
 * properties and every result printed to standard output. After showing what Entry gives a caller
 * that passes no signature, run sets PackageInfoUtils.provider and the AppEnvironment singleton's
 * context and function manager itself, then uses the singleton as the IClearModule. Storage jobs
 * fill the shadow external storage from a real folder or from demoTree before calling the module.
 * The scan and process jobs idle the main looper while they wait, and clear, residue and apk end
 * by listing the files left.
 */
package com.qihoo360.plugin.clear;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import com.qihoo360.i.IPluginManager;
import com.qihoo360.mobilesafe.opti.dex.ApkFinder;
import com.qihoo360.mobilesafe.opti.dex.AppEnvironment;
import com.qihoo360.mobilesafe.opti.dex.ConfigFactory;
import com.qihoo360.mobilesafe.opti.dex.DexCleanTask;
import com.qihoo360.mobilesafe.opti.dex.DexScanUtils;
import com.qihoo360.mobilesafe.opti.dex.PackageInfoUtils;
import com.qihoo360.mobilesafe.opti.dex.ScanListener;
import com.qihoo360.mobilesafe.opti.dex.TaskListener;
import com.qihoo360.mobilesafe.opti.dex.TrashItem;
import com.qihoo360.mobilesafe.opti.dex.TrashDatabase2;
import com.qihoo360.mobilesafe.opti.dex.TrashManager;
import com.qihoo360.mobilesafe.opti.dex.TrashScanTask;
import com.qihoo360.mobilesafe.opti.i.IClearModule;
import com.qihoo360.mobilesafe.opti.i.IFunctionManager;
import com.qihoo360.mobilesafe.opti.i.plugins.ApkInfo;
import com.qihoo360.mobilesafe.opti.i.plugins.IApkScanProcess;
import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackClear;
import com.qihoo360.mobilesafe.opti.i.processclear.ICallbackScan;
import com.qihoo360.mobilesafe.opti.i.whitelist.UserBWRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import stubs.cloud.CloudServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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
        // Both calls get only a bare IPluginManager and no signature, the case EntryTest expects
        // to return null.
        System.out.println("Entry.create: " + Entry.create(context, manager));
        System.out.println("Entry.getModule: " + Entry.getModule(context, null, null));

        // Behind the signature check, started as Entry.getModule does once the check passes.
        PackageInfoUtils.provider = ConfigFactory.create(context);
        // The module jobs below all work on this one singleton, so its fields are filled in before
        // the switch.
        AppEnvironment environment = AppEnvironment.getInstance();
        environment.context = context;
        environment.functionManager = new HostFunctions(context);
        IClearModule module = environment;
        // Defaults are job module and an empty input; an empty input then picks a per-job value
        // instead, such as the demo tree for scan and clear, 5 for paths or Map tiles for dbid.
        String job = System.getProperty("job", "module");
        String input = System.getProperty("input", "");
        switch (job) {
            case "scan":
                printItems(scan(context, module, input, 11), "");
                break;
            case "clear":
                clear(module, scan(context, module, input, 11));
                break;
            case "residue":
                residue(context, module, input.isEmpty() ? "com.example.player" : input);
                break;
            case "apk":
                apk(context, module, input);
                break;
            case "paths":
                demoTree(context);
                // The demo tree is written first; the input must parse as an int, else parseInt
                // throws NumberFormatException and run fails.
                System.out.println(DexScanUtils.scanTrashPaths(Integer.parseInt(input.isEmpty() ? "5" : input), context));
                break;
            case "dbid":
                System.out.println(DexScanUtils.queryDexValue(input.isEmpty() ? "Map tiles" : input, context));
                break;
            case "cloud":
                cloud(context, module, input.isEmpty() ? "com.example.reader" : input);
                break;
            case "process":
                runProcessClear(context, module, input.isEmpty() ? "com.example.game,com.example.music" : input);
                break;
            // Any unrecognised job name, as well as module, only prints the module.
            default:
                System.out.println("module: " + module);
        }
    }

    /** The host's functions: no root, and an APK reader over the PackageManager. */
    public static class HostFunctions implements IFunctionManager {
        private final Context context;

        public HostFunctions(Context context) {
            this.context = context;
        }

        /**
         * getState reports 0, and the APK process below keeps no state, so create and destroy also
         * just return 0.
         */
        public int getState() {
            return 0;
        }

        public IApkScanProcess getApkScanProcess() {
            return new IApkScanProcess() {
                public int create() {
                    return 0;
                }

                public int destroy() {
                    return 0;
                }

                public ApkInfo scanApk(String path) {
                    // getPackageArchiveInfo parses the file with flags 0 and gives null for
                    // anything it cannot read as a package, which scanApk passes on as null.
                    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(path, 0);
                    if (archive == null) {
                        return null;
                    }
                    ApkInfo info = new ApkInfo();
                    info.path = path;
                    // Size in bytes from File.length, which is 0 if the file is gone after
                    // parsing.
                    info.size = new File(path).length();
                    info.packageName = archive.packageName;
                    info.apkVersionName = archive.versionName;
                    info.apkVersionCode = archive.versionCode;
                    // Without applicationInfo the package name serves as the description;
                    // String.valueOf turns a missing nonLocalizedLabel into the text null.
                    info.desc = archive.applicationInfo == null ? archive.packageName
                            : String.valueOf(archive.applicationInfo.nonLocalizedLabel);
                    return info;
                }
            };
        }
    }

    /**
     * The device's storage holds the named folder (or a small demo tree); the plug-in scans it.
     */
    static List<TrashItem> scan(Context context, IClearModule module, String folder, int scene) throws Exception {
        // An empty folder selects demoTree; otherwise storage is marked mounted, 1 << 20 = 1048576
        // blocks are registered with 524288 free and available, and the folder is copied onto the
        // storage root.
        File root = Environment.getExternalStorageDirectory();
        if (folder.isEmpty()) {
            demoTree(context);
        } else {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
            Path from = Paths.get(folder);
            try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
                // Files.walk gives each directory before its contents, starting with the folder
                // itself as the empty relative path, so every parent exists before a file is
                // copied; REPLACE_EXISTING overwrites files an earlier job left.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Path target = root.toPath().resolve(from.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        List<TrashItem> items = new ArrayList<>();
        TrashManager trash = module.getTrashManager();
        // A non-empty option property sets that named option to 1 before the scan starts.
        if (!System.getProperty("option", "").isEmpty()) {
            trash.putOption(System.getProperty("option"), "1");
        }
        // The scan runs on its own thread while this one idles the main looper every 5 ms, so work
        // the scan posts there can run; once isAlive turns false, the listener's additions to
        // items are visible here.
        Thread worker = new Thread(() -> trash.scanTrash(scene, null, null, new TaskListener() {
            public void onStarted() { System.out.println("scan started"); }
            public void onItemResult(TrashItem item) { items.add(item); }
            public void onFinished(int status) { System.out.println("scan finished " + status); }
            public void onPathFound(int progress, int max, String path) { }
        }));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return items;
    }

    /** Leftovers of the named uninstalled packages in the demo tree, found and then cleaned. */
    static void residue(Context context, IClearModule module, String packages) throws Exception {
        // Writes the demo tree, scans the leftovers of the comma-separated packages, prints them,
        // cleans the same list and then prints what remains.
        demoTree(context);
        TrashScanTask residue = module.getResidueScan();
        List<TrashItem> items = residue.scanPaths(Arrays.asList(packages.split(",")));
        printItems(items, "");
        residue.cleanItems(items);
        printLeft();
    }

    /**
     * The APK files named (comma-separated, copied to the device's Download folder), else APKs
     * aapt builds: which to clean, which are copies of the installed gallery 1.5, then their delete.
     */
    static void apk(Context context, IClearModule module, String files) throws Exception {
        demoTree(context);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        List<File> apks = new ArrayList<>();
        if (files.isEmpty()) {
            // Four demo APKs: three versions of the gallery (codes 4, 5 and 20) around the
            // installed code 5, and one unrelated notes app.
            String[][] demo = {{"gallery-1.4", "com.example.gallery", "4", "1.4"},
                    {"gallery-1.5", "com.example.gallery", "5", "1.5"}, {"gallery-2.0", "com.example.gallery", "20", "2.0"},
                    {"notes", "com.example.notes", "1", "1.0"}};
            for (String[] app : demo) {
                // Each manifest goes into its own temporary folder; aapt must be on the PATH with
                // the framework resources at the given path, and waitFor holds each build until
                // aapt exits.
                File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
                Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                        + " package=\"" + app[1] + "\" android:versionCode=\"" + app[2] + "\" android:versionName=\""
                        + app[3] + "\"><application android:label=\"" + app[0] + "\"/></manifest>");
                File apk = new File(download, app[0] + ".apk");
                new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                        "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).start().waitFor();
                apks.add(apk);
            }
        } else {
            for (String file : files.split(",")) {
                // Only the file name is kept, so two inputs with the same name land on one file
                // and the later copy wins.
                File apk = new File(download, new File(file).getName());
                Files.copy(Paths.get(file), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                apks.add(apk);
            }
        }
        ApkFinder finder = module.getApkFinder();
        // findApks judges every APK in the list; scanPackages returns the items for the gallery
        // package, and only those are passed to deleteFiles.
        System.out.println("to clean: " + finder.findApks(apks));
        List<TrashItem> copies = finder.scanPackages(Arrays.asList("com.example.gallery"));
        printItems(copies, "copy of an installed app: ");
        finder.deleteFiles(copies);
        printLeft();
    }

    /**
     * The device has the named app installed, with a launcher icon; a cloud query for it goes to the stand-in cloud
     * server, and the rule database then knows its entry.
     */
    static void cloud(Context context, IClearModule module, String packageName) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = packageName;
        // The package is installed along with a ResolveInfo for the MAIN/LAUNCHER intent that
        // carries the same ApplicationInfo, so a launcher query finds it.
        shadowOf(context.getPackageManager()).installPackage(app);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.applicationInfo = app.applicationInfo;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // The server reads stubs/cloud/cloud_data.dat relative to the working directory, and it is
        // stopped in finally even if a step throws.
        CloudServer server = new CloudServer(new File("stubs/cloud/cloud_data.dat"));
        server.useAsProxy();
        try {
            System.out.println("cloudQuery(2, " + packageName + "): "
                    + module.getCloudQuery().cloudQuery(2, Arrays.asList(packageName), null));
            // A fresh TrashDatabase2 is opened after the query to show the package's entry ids,
            // then closed before the scan.
            TrashDatabase2 db = new TrashDatabase2(context);
            System.out.println("rule database entries of " + packageName + ": " + db.getIdsByKey(packageName));
            db.close();
            // A 2048-byte cover file is written, then scene 11 runs after demoTree writes its
            // files alongside it, leaving the cover in place.
            File covers = new File(Environment.getExternalStorageDirectory(), "BookReader/covers/cover.jpg");
            covers.getParentFile().mkdirs();
            Files.write(covers.toPath(), new byte[2048]);
            printItems(scan(context, module, "", 11), "");
        } finally {
            server.stop();
        }
    }

    /** A small tree on the device's storage, with the gallery 1.5 installed. */
    static void demoTree(Context context) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // Same storage setup as scan: the mounted state and 1048576 blocks, half of them free.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "com.example.gallery";
        // Version code 5 and name 1.5 are the installed gallery that the apk job's demo APKs
        // bracket with codes 4 and 20.
        gallery.versionCode = 5;
        gallery.versionName = "1.5";
        gallery.applicationInfo = new ApplicationInfo();
        gallery.applicationInfo.packageName = gallery.packageName;
        shadowOf(context.getPackageManager()).installPackage(gallery);
        // Six zero-filled files; 12582912 is 12 * 1024 * 1024 bytes. Files.write truncates, so a
        // second call rewrites the same tree.
        for (String[] file : new String[][]{{"GalleryApp/cache/thumb.jpg", "4096"}, {"GalleryApp/edits/step.bin", "64"},
                {"MusicPlayer/lyrics/song.lrc", "2048"}, {"MusicPlayer/songs/track.mp3", "8192"},
                {"Movies/holiday.mp4", "12582912"}, {"tmp/session.tmp", "100"}}) {
            File target = new File(root, file[0]);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), new byte[Integer.parseInt(file[1])]);
        }
    }

    static void printLeft() throws Exception {
        try (java.util.stream.Stream<Path> left = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
            // Only regular files are listed, so emptied folders left behind do not show.
            left.filter(Files::isRegularFile).forEach(path -> System.out.println("left: " + path));
        }
    }

    /** Clears what the scan found, printing each item the plug-in deleted. */
    static void clear(IClearModule module, List<TrashItem> items) throws Exception {
        TrashManager trash = module.getTrashManager();
        if (!System.getProperty("option", "").isEmpty()) {
            trash.putOption(System.getProperty("option"), "1");
        }
        // Nothing here waits for onFinished; after clearTrash returns, a fixed 500 ms sleep comes
        // before the listing.
        trash.clearTrash(items, new ScanListener() {
            public void onStarted() { System.out.println("clear started"); }
            public void onFinished(int status) { System.out.println("clear finished " + status); }
            public void onItemFound(int index, int total, TrashItem item) {
                System.out.println("deleted " + index + "/" + total + ": " + item.type + " "
                        + (item.name != null ? item.name : item.packageName) + " "
                        + (item.path != null ? item.path : item.filePaths));
            }
        });
        Thread.sleep(500);
        printLeft();
    }

    /**
     * Recurses into subItems, adding four spaces of indent per level; name falls back to
     * packageName, path falls back to filePaths, and checked is shown only when set.
     */
    static void printItems(List<TrashItem> items, String indent) {
        for (TrashItem item : items) {
            System.out.println(indent + item.type + " " + (item.name != null ? item.name : item.packageName) + " "
                    + (item.path != null ? item.path : item.filePaths) + " " + item.size + " bytes"
                    + (item.checked ? " checked" : ""));
            if (item.subItems != null) {
                printItems(item.subItems, indent + "    ");
            }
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
            // Each package gets a real sleep 30 child whose pid is cast to int and listed as a
            // cached process of that name; the 200 ms sleep lets the children start before the
            // shadow ActivityManager reports them.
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
        // The packages the first scan marks with userSelection 1 are the ones cleared.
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
        // Waits on done until onFinished adds its status; the loop checks again after each wake-up
        // or 10 s timeout, so it keeps waiting for as long as no status arrives.
        synchronized (done) {
            while (done.isEmpty()) {
                done.wait(10000);
            }
        }
        System.out.println("clear " + done.get(0));

        // The first package goes on the user list and the scan is repeated to show it kept; the
        // record is removed again before the task is destroyed and the children are killed.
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
        // A one-element array lets the callback set the flag from inside the anonymous class; the
        // loop idles the main looper until onFinished sets it, so callbacks posted there run on
        // this thread.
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
