/*
 * Forwards scan events to a ScanCallback. When a Handler is given, it posts a small Runnable so
 * the callback runs on that handler's thread; when the handler is null, it calls the callback
 * directly on the current thread. Every dispatch does nothing when the callback is null. Posted
 * events run in posting order, so start, progress, items and status arrive in the order
 * ProcessCleaner issued them.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.os.Handler;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

public class CallbackDispatcher
{
	private final Handler handler;

	/**
	 * Package-visible so the posted runnables can call it.
	 */
	final ScanCallback callback;

	final ProcessCleaner owner;

	public CallbackDispatcher(ProcessCleaner owner, Handler handler, ScanCallback callback)
	{
		this.owner = owner;
		this.handler = handler;
		this.callback = callback;
	}

	final void dispatchStart()
	{
		if(callback != null)
		{
			if(handler != null)
			{
				handler.post(new StartCallbackRunnable(this));
			}
			else
			{
				callback.onStart();
			}
		}
	}

	final void dispatchProgress(int index, int count, String packageName)
	{
		if(callback != null)
		{
			if(handler != null)
			{
				handler.post(new ProgressRunnable(this, index, count, packageName));
			}
			else
			{
				callback.onProgress(index, count, packageName);
			}
		}
	}

	final void dispatchItem(AppPackageInfo info)
	{
		if(callback != null)
		{
			if(handler != null)
			{
				handler.post(new ItemRunnable(this, info));
			}
			else
			{
				callback.onItem(info);
			}
		}
	}

	final void dispatchStatus(int status)
	{
		if(callback != null)
		{
			if(handler != null)
			{
				handler.post(new StatusRunnable(this, status));
			}
			else
			{
				callback.onStatus(status);
			}
		}
	}
}
