/*
 * Holds the latest scan result for ProcessCleaner. Every access is synchronized, and setItems and
 * getItems each copy the list, so callers never hold the stored ArrayList itself.
 */
package com.qihoo360.mobilesafe.opti.dex;

import com.qihoo360.mobilesafe.opti.i.processclear.AppPackageInfo;

import java.util.ArrayList;

class ProcessList
{
	private ArrayList<AppPackageInfo> items;

	final ProcessCleaner owner;

	ProcessList(ProcessCleaner owner)
	{
		this.owner = owner;
		items = new ArrayList<AppPackageInfo>(0);
	}

	synchronized void setItems(ArrayList<AppPackageInfo> items)
	{
		this.items = new ArrayList<AppPackageInfo>(items);
	}

	synchronized ArrayList<AppPackageInfo> getItems()
	{
		return new ArrayList<AppPackageInfo>(items);
	}

	synchronized void clearItems()
	{
		items.clear();
	}
}
