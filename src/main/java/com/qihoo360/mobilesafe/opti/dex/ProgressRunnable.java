/*
 * Posted by CallbackDispatcher to call the scan callback's onProgress on the handler's thread. The
 * index, total and package name it passes are the ones captured at dispatch time.
 */
package com.qihoo360.mobilesafe.opti.dex;

class ProgressRunnable
	implements Runnable
{
	final CallbackDispatcher dispatcher;

	private final int total;

	private final int current;

	private final String packageName;

	ProgressRunnable(CallbackDispatcher dispatcher, int current, int total, String packageName)
	{
		this.dispatcher = dispatcher;
		this.current = current;
		this.total = total;
		this.packageName = packageName;
	}

	@Override
	public void run()
	{
		dispatcher.callback.onProgress(current, total, packageName);
	}
}
