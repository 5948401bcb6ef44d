package com.qihoo360.mobilesafe.opti.dex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for the plug-in's assets, data files and digests.
 */
public class AssetCopier {
    /**
     * Lowercase hex MD5 of the data.
     */
    public static String digest(byte[] data) {
        return HexUtils.toHex(md5().digest(data));
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
