package com.qihoo360.mobilesafe.opti.dex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

/**
 * The digest of a file and the digest last recorded for it in its digest file.
 */
public class FileDigestCalculator {
    private final File file;
    private final File digestFile;
    private String firstDigest;

    public FileDigestCalculator(File file, File digestFile) {
        this.file = file;
        this.digestFile = digestFile;
    }

    /** The hex MD5 of the file, or null when it can't be read. */
    public String getFirstDigest() {
        // The digest is computed once and cached. A failed read leaves it null, so the next call
        // tries again.
        if (firstDigest == null) {
            updateFirstDigest();
        }
        return firstDigest;
    }

    /** The digest recorded in the digest file, or null when there is none. */
    public String getSecondDigest() {
        try {
            FileInputStream in = new FileInputStream(digestFile);
            try {
                // Only the first line counts. An empty digest file makes get(0) throw, which
                // yields null.
                return AssetCopier.readLines(new java.io.InputStreamReader(in)).get(0);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always rereads the file and replaces the cached digest. result[0] stays null when the file
     * can't be opened, because the callback then never runs.
     */
    public void updateFirstDigest() {
        String[] result = new String[1];
        read(file, new ChannelPathCallback(this, result));
        firstDigest = result[0];
    }

    /** Records the file's digest in the digest file. */
    public void updateSecondDigest() {
        String digest = getFirstDigest();
        if (digest != null) {
            try {
                FileOutputStream out = new FileOutputStream(digestFile);
                // Written in the platform charset without a newline, so getSecondDigest reads it
                // back as a single line.
                out.write(digest.getBytes());
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Errors are swallowed, and the callback doesn't run when the file can't be opened.
     */
    private static void read(File file, ChannelCallback callback) {
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                callback.onChannel(in.getChannel());
            } finally {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    static String computeDigest(FileDigestCalculator owner, FileChannel channel) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            ByteBuffer buffer = ByteBuffer.allocate(8192);
            // Reads 8 KB at a time until read returns 0 or -1. flip exposes the bytes just read to
            // update, and clear readies the buffer for the next read.
            while (channel.read(buffer) > 0) {
                buffer.flip();
                md5.update(buffer);
                buffer.clear();
            }
            return HexUtils.toHex(md5.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
