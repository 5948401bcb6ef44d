/*
 * Holds the settings for one scan task (mode, file-type codes, optional path filters and a
 * CloudWhiteList) together with a TaskListener and a cancellation flag. Callers set the listener
 * through configure, configureWithFilters or setListener, then call begin, report progress with
 * notifyItem and close with notifyFinished. Each of those three forwards to the listener only when
 * one is set. begin clears the flag, so a cancel issued before begin is lost.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.content.Context;

import java.util.List;

public abstract class AbstractTaskConfig
{
    protected Context context;
    protected String logTag;
    protected TaskListener listener;
    protected int mode;
    protected int[] fileTypes;
    protected List<String> pathFilters;
    protected CloudWhiteList recycler;
    private boolean cancelled;
    
    public AbstractTaskConfig(final Context context) {
        cancelled = false;
        this.context = context;
    }
    
    public void setRecycler(final CloudWhiteList recycler) {
        this.recycler = recycler;
    }
    
    /**
     * Leaves pathFilters as they were, so filters from an earlier configureWithFilters call stay
     * in force.
     */
    public void configure(final int scanMode, final int[] types, final TaskListener listener) {
        mode = scanMode;
        fileTypes = types;
        this.listener = listener;
    }
    
    public void configureWithFilters(final int scanMode, final int[] types, final List<String> filters, final TaskListener listener) {
        mode = scanMode;
        fileTypes = types;
        pathFilters = filters;
        this.listener = listener;
    }
    
    public void setListener(final TaskListener listener) {
        this.listener = listener;
    }
    
    public void begin() {
        cancelled = false;
        if (listener != null) {
            listener.onStarted();
        }
    }
    
    public void notifyItem(final int current, final int total, final String item) {
        if (listener != null) {
            listener.onPathFound(current, total, item);
        }
    }
    
    public void notifyFinished(final int exitCode) {
        if (listener != null) {
            listener.onFinished(exitCode);
        }
    }
    
    public void cancel() {
        cancelled = true;
    }
    
    public boolean isCancelled() {
        return cancelled;
    }
}
