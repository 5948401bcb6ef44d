/*
 * Stores the value FileDigestCalculator.computeDigest returns for the given channel in the first
 * slot of a caller-supplied array. This lets the caller read the result once the callback has run.
 */
package com.qihoo360.mobilesafe.opti.dex;

import java.nio.channels.FileChannel;

class ChannelPathCallback implements ChannelCallback
{
    final FileDigestCalculator owner;
    private final String[] result;
    
    ChannelPathCallback(final FileDigestCalculator calculator, final String[] result) {
        owner = calculator;
        this.result = result;
    }
    
    @Override
    public void onChannel(final FileChannel ch) {
        result[0] = FileDigestCalculator.computeDigest(owner, ch);
    }
}
