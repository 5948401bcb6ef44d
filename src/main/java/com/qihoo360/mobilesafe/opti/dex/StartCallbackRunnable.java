/*
 * Posted by CallbackDispatcher so the scan callback's onStart runs on the handler's thread.
 */
package com.qihoo360.mobilesafe.opti.dex;

class StartCallbackRunnable
	implements Runnable
{
	final CallbackDispatcher dispatcher;

	StartCallbackRunnable(CallbackDispatcher dispatcher)
	{
		this.dispatcher = dispatcher;
	}

	@Override
	public void run()
	{
		dispatcher.callback.onStart();
	}
}
