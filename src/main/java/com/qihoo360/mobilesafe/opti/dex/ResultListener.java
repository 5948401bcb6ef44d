/*
 * Single-method callback that receives each trash item a scanner finds.
 */
package com.qihoo360.mobilesafe.opti.dex;

public interface ResultListener {

    public void onResult(TrashItem item);

}
