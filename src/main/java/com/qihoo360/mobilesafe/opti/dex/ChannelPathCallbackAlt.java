/*
 * Behaves exactly like ChannelPathCallback: it writes computeDigest's value for the channel into
 * the first slot of the shared array, which the caller reads afterwards.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.nio.channels.FileChannel;

class ChannelPathCallbackAlt implements ChannelCallback
{
    final FileDigestCalculator owner;
    private final String[] result;
    
    ChannelPathCallbackAlt(final FileDigestCalculator calculator, final String[] result) {
        owner = calculator;
        this.result = result;
    }
    
    @Override
    public void onChannel(final FileChannel ch) {
        result[0] = FileDigestCalculator.computeDigest(owner, ch);
    }
}
