/*
 * Single-method callback that receives a FileChannel from its caller.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.nio.channels.FileChannel;

interface ChannelCallback
{
    void onChannel(FileChannel channel);
}
