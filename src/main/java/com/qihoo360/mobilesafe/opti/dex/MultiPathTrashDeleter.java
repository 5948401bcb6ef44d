/*
 * Deletes the file paths of queued TrashItems on a background HandlerThread. enqueue adds an item
 * under the lock, starts the thread when none exists and posts one message carrying the date-check
 * options. DeleteHandler hands each message to handleDelete, which takes the head of the queue,
 * deletes or preserves its files and removes it, quitting the thread once the queue drains.
 * clearQueue drops pending messages, items and the thread at once. The queue and thread are only
 * touched while holding lock.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

class MultiPathTrashDeleter {
    private final CloudWhiteList filter;
    private HandlerThread thread;
    private Handler handler;
    /**
     * Items waiting for deletion in enqueue order; each posted message works on whatever item is
     * at the head when it runs.
     */
    private ArrayList<TrashItem> queue;
    private final String name = "MultiPathTrashDeleter";
    private Object lock;

    public MultiPathTrashDeleter(CloudWhiteList filter) {
        super();

        this.lock = new Object();

        this.filter = filter;
        this.queue = new ArrayList<TrashItem>();
    }

    public boolean isRunning() {
        synchronized (this.lock) {
            return (this.thread != null);
        }
    }

    /**
     * Called only with the lock held; getLooper waits until the new thread's looper exists, so the
     * handler can be built right after start.
     */
    private void startThread() {
        this.thread = new HandlerThread(MultiPathTrashDeleter.class.getSimpleName());
        this.thread.start();
        this.handler = new DeleteHandler(this, this.thread.getLooper());
    }

    protected void handleDelete(Message msg) {
        TrashItem item;
        synchronized (this.lock) {
            if ((this.queue == null) || (this.queue.isEmpty())) {
                return;
            }
            // The head is read but not removed here, so isRunning and getQueueSnapshot still show
            // it while its files are being deleted.
            item = this.queue.get(0);
        }

        Bundle bundle = msg.getData();
        if ((bundle == null) || (item == null)) {
            return;
        }

        boolean IsCheckDate = bundle.getBoolean("isCheckDate");
        boolean IsInDate = bundle.getBoolean("isInDate");
        long distance = bundle.getLong("timeDistant");
        // File deletion runs outside the lock so enqueue, clearQueue and getQueueSnapshot are not
        // held up by slow disk work.
        this.deleteFileList(item.filePaths, IsCheckDate, IsInDate, distance);

        synchronized (this.lock) {
            // A cancel may have emptied the queue meanwhile, and a later enqueue refilled it, so
            // only this item is removed.
            this.queue.remove(item);
            // With the thread set to null, the next enqueue starts a fresh thread and handler.
            if (this.queue.size() <= 0 && this.thread != null) {
                this.thread.quit();
                thread = null;
            }
        }
    }

    public void clearQueue() {
        synchronized (this.lock) {
            if (this.handler != null) {
                // Posted but unhandled messages are dropped; a handleDelete already running still
                // finishes its item.
                this.handler.removeMessages(0);
            }
            this.queue.clear();
            // The thread is ended and dropped, so isRunning reports false right away.
            if (this.thread != null) {
                this.thread.quit();
            }
            this.thread = null;
        }
    }

    public void enqueue(TrashItem item, boolean IsCheckDate, boolean IsInDate, long distance) {
        if (item == null) {
            return;
        }

        synchronized (this.lock) {
            this.queue.add(item);
            if (this.thread == null) {
                this.startThread();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("isCheckDate", IsCheckDate);
        bundle.putBoolean("isInDate", IsInDate);
        bundle.putLong("timeDistant", distance);
        // One message per item keeps the number of messages equal to the queue length, so each
        // message's options pair with the item that is then at the head.
        Message msg = this.handler.obtainMessage(0);
        msg.setData(bundle);
        this.handler.sendMessage(msg);
    }

    /**
     * Returns a new list so callers can iterate without the lock; the items in it are the same
     * objects as in the queue.
     */
    public synchronized ArrayList<TrashItem> getQueueSnapshot() {
        synchronized (this.lock) {
            return new ArrayList<TrashItem>(this.queue);
        }
    }

    /**
     * Returns a copy holding every input path, whether it was deleted, preserved or skipped by
     * date; null input gives an empty list.
     */
    private ArrayList<String> deleteFileList(ArrayList<String> fileList, boolean isCheckDate,
            boolean isInDate, long distance) {
        if (fileList != null) {
            long start = System.currentTimeMillis();
            ArrayList<String> result = new ArrayList<String>(fileList);
            int count = result.size();

            for (int i = 0; i < count; i++) {
                long deleteStart = System.currentTimeMillis();

                String item = result.get(i);
                File file = new File(item);
                if (isCheckDate) {
                    // Example with distance of 7 days: a file changed 10 days ago gives true, so
                    // with isInDate it is skipped and without it deleted; isInDate keeps only
                    // recent files for deletion, its opposite only older ones.
                    boolean IsDeleteFile = Math.abs(start - file.lastModified()) > distance;
                    if ((isInDate && IsDeleteFile) || (!isInDate && !IsDeleteFile)) {
                        continue;
                    }
                }

                // White-listed paths are handed to the filter to preserve instead of being
                // deleted.
                if (this.filter != null && this.filter.isWhiteListed(item)) {
                    this.filter.preserve(file);
                } else {
                    long delete_start = System.currentTimeMillis();
                    boolean delete_ok = file.delete();
                }
            }

            return result;
        } else {
            return new ArrayList<String>();
        }
    }
}
