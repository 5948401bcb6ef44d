/*
 * Posted by CallbackDispatcher so that one AppPackageInfo reaches the scan callback's onItem on
 * the handler's thread.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

class ItemRunnable
	implements Runnable
{

	final CallbackDispatcher dispatcher;

	private final AppPackageInfo info;

	ItemRunnable(CallbackDispatcher dispatcher, AppPackageInfo info)
	{
		this.dispatcher = dispatcher;
		this.info = info;
	}

	@Override
	public void run()
	{
		dispatcher.callback.onItem(info);
	}
}
