/*
 * Runs on its own thread. It gets the package list for its mode from listPackagesByType and
 * restarts each package through ActivityManager. It returns as soon as the owner's stopped flag is
 * set, and any exception ends the loop.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.util.List;

class RestartTask
	implements Runnable
{
	final ProcessCleaner owner;

	private final int mode;

	RestartTask(ProcessCleaner owner, int mode)
	{
		this.owner = owner;
		this.mode = mode;
	}

	@Override
	public void run()
	{
		List<String> restartList = owner.listPackagesByType(mode);
		if(restartList != null)
		{
			try
			{
				for(String packageName : restartList)
				{
					if(!owner.stopped)
					{
						owner.activityManager.restartPackage(packageName);
					}
					else
					{
						return;
					}
				}
			}
			catch(Exception e)
			{
			}
		}
	}
}
