/*
 * Runs process scanning and cleaning on one private HandlerThread. start sets up the context, the
 * ProcessCleaner and the worker. Every later request is posted as a task object that reads back
 * this manager's package-visible fields, so tasks run one at a time in posting order. start must
 * come first, because other methods dereference workerHandler or processCleaner. A second start
 * made while a context is already set does nothing.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProcessClearManager {

    private static final String TAG = ProcessClearManager.class.getSimpleName();
    ProcessCleaner processCleaner;
    Context context;
    /**
     * Bit 1 is set by ScanFlagTask while processCleaner.release() runs.
     */
    int state = 0;
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;
    private boolean verbose = false;

    public void start(final Context context, boolean verbose) {
        if (this.context == null) {
            this.context = context;
            if (PackageInfoUtils.provider == null) {
                PackageInfoUtils.provider = ConfigFactory.create(this.context);
            }
            this.verbose = verbose;
            processCleaner = new ProcessCleaner(context);
            workerThread = new HandlerThread("ProcessClearServiceThread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
            // Posted before anything else, so this task runs ahead of every later request.
            scheduleScan();
        }
    }

    private void scheduleScan() {
        workerHandler.post(new ScanFlagTask(this));
    }

    public void handlePair(String pkg, String cls) {
    }

    public void stopScanning() {
        workerHandler.post(new StopTask(this));
    }

    public void scanProcesses(int flags, ScanCallback callback) {
        // requireNonNull throws if start has not run. This dispatcher is given a main-looper
        // Handler, unlike the one in getProcessList.
        final CallbackDispatcher dispatcher = new CallbackDispatcher(
                Objects.requireNonNull(processCleaner), new Handler(Looper.getMainLooper()), callback);
        workerHandler.post(new ScanProcessTask(this, flags, dispatcher));
    }

    public List<AppPackageInfo> getProcessList(int flags) {
        final List<AppPackageInfo> updatableList = new ArrayList<>();
        final CompletionFlag flag = new CompletionFlag(this);
        // Passes a null Handler, plus a collector that fills updatableList and sets flag.
        final CallbackDispatcher dispatcher = new CallbackDispatcher(
                Objects.requireNonNull(processCleaner), null,
                new ProcessListCollector(this, updatableList, flag));
        workerHandler.post(new ScanAllTask(this, flags, dispatcher));
        // The flag check under the list's monitor covers a scan that finishes before wait begins;
        // without it the call would always sleep the full 10 s. There is a single wait and no
        // loop, so after a timeout or an early wakeup the list is returned holding whatever items
        // have arrived, possibly only some of them.
        synchronized (updatableList) {
            try {
                if (!flag.finished) {
                    updatableList.wait(10000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The caller's interrupt is kept for it to see.
                Thread.currentThread().interrupt();
            }
            return updatableList;
        }
    }

    /**
     * Called directly, not posted, so it takes effect without waiting behind queued tasks.
     */
    public void release() {
        processCleaner.requestStop();
    }

    public void clearPackages(List<String> packageNames, int uid, CleanCallback listener) {
        // The copy keeps later changes by the caller away from the queued task; a null list throws
        // here.
        final ArrayList<String> packages = new ArrayList<>(packageNames);
        workerHandler.post(new ClearProcessesTask(this, packages, uid, listener));
    }

    /**
     * Same as clearPackages, but the task force-stops the packages instead of cleaning them.
     */
    public void clearPackagesByCache(List<String> packageNames, int uid, CleanCallback listener) {
        final ArrayList<String> packages = new ArrayList<>(packageNames);
        workerHandler.post(new ClearPackagesTask(this, packages, uid, listener));
    }

    /**
     * Same direct, unqueued call as release.
     */
    public void shutdown() {
        processCleaner.requestStop();
    }

    /**
     * Runs on the caller's thread, not the worker.
     */
    public List<String> getPendingPackages() {
        return processCleaner.getUserPackages();
    }

    /**
     * Queued behind pending tasks. Once it runs, the looper stops and Handler drops later posts.
     */
    public void quitWorker() {
        workerHandler.post(new QuitTask(this));
    }

}
