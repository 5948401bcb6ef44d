package com.qihoo360.mobilesafe.opti.dex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;


import com.qihoo360.plugin.clear.HostExample;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The host's part in the tests: its device (storage, installed apps) and the plug-in started as
 * Entry.getModule starts it once the signature check has passed.
 */
final class TestHost {
    static Context start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new app process: the stores that keep the app's context start afresh.
        for (Class<?> store : new Class<?>[]{ConfigStore.class, PrefsStore.class}) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 = 1,048,576 blocks in all, with 1 << 19 = 524,288 free and available: half the
        // volume is free.
        ShadowStatFs.registerStats(root(), 1 << 20, 1 << 19, 1 << 19);
        PackageInfoUtils.provider = ConfigFactory.create(context);
        AppEnvironment environment = AppEnvironment.getInstance();
        environment.context = context;
        environment.functionManager = new HostExample.HostFunctions(context);
        return context;
    }

    /** A second mounted storage volume; its root is returned. */
    static File mountSecondRoot(Context context) {
        File appDir = context.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageState(appDir, Environment.MEDIA_MOUNTED);
        // "/x/Android/data/pkg/files" gives "/x". A path without "/Android/data/" makes substring
        // throw.
        File root = new File(appDir.getAbsolutePath().substring(0, appDir.getAbsolutePath().indexOf("/Android/data/")));
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        return root;
    }

    static File root() {
        return Environment.getExternalStorageDirectory();
    }

    static File write(String path, int bytes) throws Exception {
        return write(new File(root(), path), bytes);
    }

    static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds zeros, so its size equals the given byte count exactly.
            out.write(new byte[bytes]);
        }
        return file;
    }

    static void install(Context context, String packageName, long cacheSize) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).installPackage(info);
        PackageStats stats = new PackageStats(packageName);
        stats.cacheSize = cacheSize;
        // Adds the stats for the installed package, so the cache size given here is what size
        // queries read.
        shadowOf(pm).addPackage(pm.getPackageInfo(packageName, 0), stats);
    }

    /** Runs a host call on a worker while the main looper delivers what is posted to it. */
    static void onWorker(Runnable call) throws Exception {
        Thread worker = new Thread(call);
        worker.start();
        // The main looper is idled until the worker ends. A host call that waits for work posted
        // to the main thread would otherwise never return.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
