/*
 * Wraps a byte array used as a key; an instance without its own array falls back to the bytes of
 * DEFAULT_KEY. fromPath prefixes a fixed tag to the path and builds the key from
 * CommonUtils.decodeBytes of that text.
 */
package com.qihoo360.mobilesafe.opti.dex;

import android.util.Log;

import java.util.Arrays;

public class PathKey
{
    public static final String TAG;
    public static final PathKey DEFAULT_KEY;
    private byte[] data;
    
    static {
        TAG = PathKey.class.getSimpleName();
        DEFAULT_KEY = new PathKey(new byte[] { -16, -44, 47, -102, 16, 109, 40, 79, -13, 107, 117, -120, 107, -41, 79, -112 });
    }
    
    public PathKey() {
        data = null;
    }
    
    public PathKey(final byte[] input) {
        data = null;
        this.setData(input);
    }
    
    public void setData(final byte[] input) {
        data = input;
    }
    
    public byte[] getData() {
        // Adopts the default array itself, not a copy, on any getData call, including those made
        // by equals.
        if (data == null) {
            data = PathKey.DEFAULT_KEY.getData();
        }
        return data;
    }
    
    @Override
    public String toString() {
        // Reads the field directly, so a key still on the default prints as empty text.
        return (data != null) ? AssetCopier.toText(data) : "";
    }
    
    public void clear() {
        data = null;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        final PathKey pk = (PathKey)obj;
        if (this == pk) {
            return true;
        }
        // Both sides go through getData, so two keys without their own bytes compare equal.
        final byte[] mine = this.getData();
        final byte[] theirs = pk.getData();
        return Arrays.equals(mine, theirs);
    }
    
    public static PathKey fromPath(final String input) {
        if (input == null) {
            Log.e(PathKey.TAG, "pathname is null");
        }
        final String tagged = "__360__" + input;
        final byte[] encoded = CommonUtils.decodeBytes(tagged.getBytes());
        return new PathKey(encoded);
    }
}
