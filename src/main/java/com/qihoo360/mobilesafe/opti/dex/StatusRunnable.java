/*
 * Posted by CallbackDispatcher to pass a status code to the scan callback's onStatus on the
 * handler's thread; the scans shown only ever send 0.
 */
package com.qihoo360.mobilesafe.opti.dex;

class StatusRunnable
	implements Runnable
{

	final CallbackDispatcher dispatcher;

	private final int status;

	StatusRunnable(CallbackDispatcher dispatcher, int status)
	{
		this.dispatcher = dispatcher;
		this.status = status;
	}

	@Override
	public void run()
	{
		dispatcher.callback.onStatus(status);
	}
}
