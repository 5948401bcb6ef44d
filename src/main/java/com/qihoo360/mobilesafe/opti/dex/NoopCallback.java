/*
 * Offers an onStart that does nothing; the class implements no interface.
 */
package com.qihoo360.mobilesafe.opti.dex;

public class NoopCallback
{

	public void onStart()
	{
	}
}
